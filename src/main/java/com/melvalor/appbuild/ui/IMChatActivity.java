/*
 * Runs a one-to-one or group chat screen: it loads the newest 20 stored messages of the
 * conversation from the local chat_history table and shows them in a list with separate layouts
 * for sent and received rows. The user can send text with inline emoticons, voice clips recorded
 * by holding a button, and photos from the camera or gallery. Each of these goes through doSend,
 * which fills in addresses, time and sender details, appends the message to the list at once and
 * hands it to a background task for delivery. Incoming messages arrive as local broadcasts; those
 * for this conversation are appended and marked read in the database, or held until onResume while
 * the screen is paused. The send button's tag holds a small state that the text watcher, list
 * touches and panel buttons switch between, and scrolling to the top pages older history in
 * through LoadMoreChat.
 */
package com.melvalor.appbuild.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.adapter.EmotionGridAdapter;
import com.melvalor.appbuild.adapter.EmotionPagerAdapter;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.manager.PlaySoundManager;
import com.melvalor.appbuild.manager.PlaySoundManager.PlaySoundFinishedListener;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.appbuild.utils.EmotionUtil;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ChatMessage;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DBHelper;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.view.RelativeLayoutHasResizeListener;
import com.melvalor.xuanwen.view.RelativeLayoutHasResizeListener.OnResizeListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class IMChatActivity extends BaseActivity implements OnClickListener
{

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera shot.
     */
    private static final int RESULT_GALLERY = 100;

    private static final int RESULT_CAMERA = 200;

    private String master = "";//自己ID

    private String friend = "";//联系人ID

    private String friendNickname = "";//联系人名字

    /**
     * Conversation kind read from the intent; it is compared with the names of Smack's
     * Message.Type chat and groupchat to build the recipient address and to decide whether
     * nicknames are shown.
     */
    private String chatType = "";

    /**
     * Stays "normal" when the intent gives none; it is part of every history query and of the
     * match on incoming messages, so conversations with different usage types are kept apart.
     */
    private String chatUsageType = "normal";

    /**
     * Set before LoadMoreChat starts and cleared in its onPostExecute, so repeated idle scrolls at
     * the top run at most one load at a time.
     */
    private boolean isLoadingMore = false;// 是否正在加载更多

    private ListView list = null;

    private EditText chat = null;

    private ImageButton send = null;

    private ImageButton emotion = null;
    
    private ImageButton photo = null;
    
    private ImageButton media = null;
    
    private View extraContainer = null;
    
    private View emotionContainer = null;// 表情容器
    
    private ViewPager emotionVp = null;// 表情
    
    private CirclePageIndicator circlePageIndicator = null;
    
    private View mediaContainer = null;// 多媒体容器
    
    private TextView addPic = null;// 添加图片
    
    private TextView addVideo = null;// 添加视频
    
    private View soundContainer = null;// 录音容器
    
    private TextView soundTip = null;// 录音提示
    
    private ImageButton sendSound = null;// 录音按钮
    
    private TextView friendNameTextView = null;// 显示需要交谈的好友名字

    private TextView chatConnStateTip = null;// 聊天连接状态提示
    
    private View headerProgress = null;// 进度条
    
    
    /**
     * Avatar options: one placeholder drawable is used while loading, on failure and for an empty
     * URI, and the view is reset first so a recycled row does not keep another sender's picture.
     */
    private DisplayImageOptions options = null;
    
    /**
     * Attachment images decode as RGB_565, two bytes per pixel instead of four, and are cached in
     * memory and on disk.
     */
    private DisplayImageOptions optionsImg = null;// 附件图片
    
    /**
     * One player shared with the adapter's PlaySoundManager; it is stopped before recording and on
     * pause, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    
    /**
     * Maps an emoticon's bracketed code text to its image file name with extension; filled once by
     * initEmotion and read when rendering messages and when deleting emoticons from the input box.
     */
    private HashMap<String, String> emotionKV = new HashMap<String, String>();// 保存表情信息
    
    private MediaRecorder mediaRecorder = null;// 录音
    
    private boolean isRecording = false;// 是否正在录音
    
    /**
     * Remembered by startRecordSound so stopRecordSound can check for the file and send it.
     */
    private String curSoundPath = "";// 当前录音文件路径
    
    private long recordStartTime = 0;// 开始录音时间
    
    /**
     * Set just before launching the camera; onActivityResult reads it for camera results instead
     * of looking at the returned intent.
     */
    private String curPhotoPath = "";// 当前拍摄照片路径
    
    /**
     * Messages for this conversation that arrived while isShowing was false; onResume may mark
     * them read and then empties the list.
     */
    private List<ChatMessage> chatMsgOnPause = new ArrayList<ChatMessage>();
    
    private NewMsgReceiver newMsgReceiver = null;
    
    private LocalBroadcastManager localBroadcastManager = null;
    
    private ChatConnStateReceiver chatConnStateReceiver = null;
    
    /**
     * Backing list of the adapter, oldest first: new messages are appended and older pages are put
     * in front.
     */
    private List<ChatMessage> chatMsgs = new ArrayList<ChatMessage>();// 当前聊天记录
    
    private ChatMsgAdapter adapter = null;
    
    /**
     * Static, so it is shared by all instances; onResume sets it, onPause clears it, and
     * NewMsgReceiver uses it to choose between marking a message read at once or holding it.
     */
    public static boolean isShowing = false;// 界面是否展示

    /**
     * Stored as the send button's tag: TEXT means the box has text and a tap sends it,
     * SOUND_STATE_OUT means the box is empty and a tap opens the voice panel, SOUND_STATE_IN means
     * the voice panel is open and a tap closes it.
     */
    private enum SEND_STATE
    {
        TEXT, SOUND_STATE_IN, SOUND_STATE_OUT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before setContentView: it reads the intent, fills chatMsgs and may finish the
        // activity when no friend id was given.
        init();

        setContentView(com.test.R.layout.activity_newslist);
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageForEmptyUri(com.test.R.drawable.ic_topic_normal).showImageOnFail(com.test.R.drawable.ic_topic_normal).showImageOnLoading(com.test.R.drawable.ic_topic_normal).resetViewBeforeLoading(true).build();
        optionsImg = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
        mediaPlayer = new MediaPlayer();
        list = (ListView)findViewById(R.id.chat_list);
        chat = (EditText)findViewById(R.id.chat_content);
        send = (ImageButton)findViewById(R.id.send);
        friendNameTextView = (TextView)findViewById(R.id.friend_name);
        chatConnStateTip = (TextView)findViewById(R.id.chat_state_tip);
        emotion = (ImageButton)findViewById(R.id.emotion);
        photo = (ImageButton)findViewById(R.id.photo);
        media = (ImageButton)findViewById(R.id.media);
        extraContainer = findViewById(R.id.emotion_media_container);
        mediaContainer = findViewById(R.id.media_container);
        emotionContainer = findViewById(R.id.emotion_container);
        emotionVp = (ViewPager)findViewById(R.id.emotion_vp);
        circlePageIndicator = (CirclePageIndicator)findViewById(R.id.circle_vpi);
        addPic = (TextView)findViewById(R.id.add_img);
        addVideo = (TextView)findViewById(R.id.add_video);
        soundContainer = findViewById(R.id.sound_container);
        soundTip = (TextView)findViewById(R.id.sound_tip);
        sendSound = (ImageButton)findViewById(R.id.send_sound);
        // Starts in the empty-input state, matching the empty EditText.
        send.setTag(SEND_STATE.SOUND_STATE_OUT);
        send.setOnClickListener(this);
        emotion.setOnClickListener(this);
        photo.setOnClickListener(this);
        media.setOnClickListener(this);
        // Touching the input closes any emoticon, media or voice panel; returning false lets the
        // EditText still handle the touch and show the keyboard.
        chat.setOnTouchListener(new OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                extraContainer.setVisibility(View.GONE);
                return false;
            }
        });
        chat.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(s != null)
                {
                    // An empty box turns the button into the voice-panel toggle and any text turns
                    // it into send, and onClick dispatches on exactly this tag.
                    if(s.toString().equals(""))
                    {
                        send.setImageResource(com.test.R.drawable.ic_webapp_msg);
                        send.setTag(SEND_STATE.SOUND_STATE_OUT);
                    }
                    else
                    {
                        send.setImageResource(com.test.R.drawable.ic_weather_selected);
                        send.setTag(SEND_STATE.TEXT);
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Hold-to-talk: a press posts a delayed start and a release or cancel stops; the handler
        // is created here on the UI thread, so every recorder call runs there even when triggered
        // by the timer thread.
        sendSound.setOnTouchListener(new OnTouchListener()
        {
            private static final int WHAT_START = 1;// 开始录音
            
            private static final int WHAT_STOP = 2;// 结束录音
            
            private static final int WHAT_TIME = 3;// 提示信息
            
            // Created per recording; it ticks once a second on its own thread and only talks to
            // the UI through the handler and runOnUiThread.
            private Timer timer = null;
            
            private Handler handler = new Handler()
            {
                @Override
                public void handleMessage(android.os.Message msg)
                {
                    switch(msg.what)
                    {
                    case WHAT_START:
                        // isActionUp is already true again when the finger lifted within the 300
                        // ms delay; then no recording starts, and the WHAT_STOP sent on release
                        // found no recorder and did nothing.
                        if(!isActionUp)
                        {
                            // Playback is stopped first so a clip being played and the new
                            // recording do not overlap.
                            if(mediaPlayer != null && mediaPlayer.isPlaying())
                            {
                                mediaPlayer.stop();
                            }
                            timer = new Timer();
                            // Fires at once and then every 1000 ms, so count runs 0, 1, 2 and so
                            // on; on the tick where count reaches 60, about a minute in, the timer
                            // cancels itself and sends WHAT_STOP, which caps clips near 60
                            // seconds.
                            timer.schedule(new TimerTask()
                            {
                                int count = 0;
                                
                                @Override
                                public void run()
                                {
                                    if(count >= 60)
                                    {
                                        timer.cancel();
                                        handler.sendEmptyMessage(WHAT_STOP);
                                        runOnUiThread(new Runnable()
                                        {
                                            
                                            @Override
                                            public void run()
                                            {
                                                soundTip.setText("按住说话");
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Formats count seconds as minutes and seconds, e.g. count
                                        // 59 is 59000 ms, shown as 00:59; the text goes through
                                        // the handler because this runs on the timer thread.
                                        String timeStr = new SimpleDateFormat("mm:ss").format(1000 * count);
                                        android.os.Message msg = new android.os.Message();
                                        msg.what = WHAT_TIME;
                                        msg.obj = timeStr;
                                        handler.sendMessage(msg);
                                        count++;
                                    }
                                }
                            }, 0, 1000);
                            startRecordSound();
                        }
                        break;
                    case WHAT_STOP:
                        stopRecordSound();
                        break;
                    case WHAT_TIME:
                        soundTip.setText((String)msg.obj);
                        break;
                    default:
                        break;
                    }
                }
            };
            
            // Starts true so a WHAT_START with no press behind it does nothing.
            private boolean isActionUp = true;// 是否松开按钮
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    isActionUp = false;
                    soundTip.setText("正在准备...");
                    // The 300 ms delay ignores quick taps: recording begins only if the finger is
                    // still down when WHAT_START is handled.
                    handler.sendEmptyMessageDelayed(WHAT_START, 300);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isActionUp = true;
                    // timer is null when WHAT_START never ran; cancelling it stops further time
                    // ticks.
                    if(timer != null)
                    {
                        timer.cancel();
                    }
                    soundTip.setText("按住说话");
                    // Sent even when nothing is recording; stopRecordSound does nothing while
                    // mediaRecorder is null.
                    handler.sendEmptyMessage(WHAT_STOP);
                    break;
                }
                return false;
            }
        });

        // ///////////////////////////列表逻辑/////////////////////////////////
        headerProgress = LayoutInflater.from(this).inflate(com.test.R.layout.view_video_list_three_big_content_part, null);
        // Hidden progress row at list position 0 that LoadMoreChat shows during a load; as a
        // header it shifts every message's list position by one.
        headerProgress.setVisibility(View.GONE);
        list.addHeaderView(headerProgress);
        adapter = new ChatMsgAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch(scrollState)
                {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    if(view.getLastVisiblePosition() == (view.getCount() - 1))
                    {
                    }
                    // 滚动到顶部时加载更早的聊天记录
                    if(view.getFirstVisiblePosition() == 0)
                    {
                        // Reaching the top while idle loads an older page; the flag blocks a
                        // second LoadMoreChat while one is still running.
                        if(!isLoadingMore)
                        {
                            isLoadingMore = true;
                            new LoadMoreChat().execute();
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
        // Tapping the message list hides the keyboard and all panels and turns an open voice
        // toggle back to the empty-input state; returning false keeps scrolling working.
        list.setOnTouchListener(new OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(send.getTag().equals(SEND_STATE.SOUND_STATE_IN))
                {
                    send.setTag(SEND_STATE.SOUND_STATE_OUT);
                    send.setImageResource(com.test.R.drawable.ic_webapp_msg);
                }
                CommonUtil.hideSoftInput(IMChatActivity.this);
                extraContainer.setVisibility(View.GONE);
                return false;
            }
        });
        // ///////////////////////////列表逻辑/////////////////////////////////
        
        initEmotion();
        // Sets the disconnected banner from the connection state at open time; later changes
        // arrive through ChatConnStateReceiver.
        configChatConnState();

        ((RelativeLayoutHasResizeListener)findViewById(R.id.root_layout)).setOnResizeListener(new OnResizeListener()
        {
            
            @Override
            public void OnResize(int w, int h, int oldw, int oldh)
            {
                // Fires when the root layout changes size, such as when the soft keyboard opens or
                // closes, keeping the newest message in view.
                scrollToBottom();
            }
        });

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        newMsgReceiver = new NewMsgReceiver();
        // Both receivers are local broadcasts and stay registered until onDestroy, so messages
        // keep arriving while the screen is paused.
        localBroadcastManager.registerReceiver(newMsgReceiver, new IntentFilter("CHAT_NEW_MESSAGE"));
        chatConnStateReceiver = new ChatConnStateReceiver();
        localBroadcastManager.registerReceiver(chatConnStateReceiver, new IntentFilter("CHAT_CONN_STATE_CHANGE"));
        
    }

    /**
     * 初始化
     */
    private void init()
    {
        // When onNewIntent brings the same friend nothing is reloaded; a different friend replaces
        // friend, nickname and both types and reloads history.
        Bundle b = this.getIntent().getExtras();
        if(b != null)
        {
            if(!CommonUtil.isBlank(friend) && friend.equals(b.getString("which_friend")))
            {
                return;
            }
            friend = b.getString("which_friend");
            friendNickname = b.getString("friend_nickname");
            chatType = b.getString("chat_type");
            chatUsageType = b.getString("chat_usage_type");
            // A missing usage type falls back to "normal", the same value the field starts with.
            if(CommonUtil.isBlank(chatUsageType))
            {
                chatUsageType = "normal";
            }
        }
        UserEntity user = UserManager.getInstance(getApplicationContext()).getUser();
        if(user != null)
        {
            // master is the logged-in username: it fills the owner column username and one side of
            // every from/to match below.
            master = user.username;
        }
        if(!CommonUtil.isBlank(friend))
        {
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The inner query takes the 20 highest _id rows, the newest inserted, for this owner,
            // type and usage type in either direction; the outer query reorders them by msg_time
            // so the list reads oldest first.
            Cursor cursor = db.rawQuery("SELECT * FROM (SELECT * FROM chat_history WHERE username=? AND msg_type=? AND msg_usage_type=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?)) ORDER BY _id DESC LIMIT 0,20) ORDER BY msg_time", new String[]{String.valueOf(master), String.valueOf(chatType), String.valueOf(chatUsageType), String.valueOf(master), String.valueOf(friend), String.valueOf(friend), String.valueOf(master)});
            // Cleared because onNewIntent can call init again for a different friend.
            chatMsgs.clear();
            while(cursor.moveToNext())
            {
                ChatMessage msg = new ChatMessage();
                String from = cursor.getString(cursor.getColumnIndex("msg_from"));
                String to = cursor.getString(cursor.getColumnIndex("msg_to"));
                String content = cursor.getString(cursor.getColumnIndex("msg_content"));
                String time = cursor.getString(cursor.getColumnIndex("msg_time"));
                String nickName = cursor.getString(cursor.getColumnIndex("msg_nickname"));
                String userName = cursor.getString(cursor.getColumnIndex("msg_username"));
                String avatar = cursor.getString(cursor.getColumnIndex("msg_avatar"));
                String url = cursor.getString(cursor.getColumnIndex("msg_media_url"));
                String extra = cursor.getString(cursor.getColumnIndex("msg_media_extra"));
                String contentType = cursor.getString(cursor.getColumnIndex("msg_content_type"));
                msg.setNickname(nickName);
                msg.setUserName(userName);
                msg.setAvatar(avatar);
                msg.setFrom(from);
                msg.setTo(to);
                msg.setContent(content);
                msg.setTime(time);
                msg.setUrl(url);
                msg.setExtra(extra);
                msg.setContentType(contentType);
                chatMsgs.add(msg);
            }
            // Opening the conversation marks all of its unread rows read, not only the 20 that
            // were loaded.
            db.execSQL("UPDATE chat_history SET msg_state='read' WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_state='unread' AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", new Object[]{String.valueOf(master), String.valueOf(chatType), String.valueOf(chatUsageType), String.valueOf(master), String.valueOf(friend), String.valueOf(friend), String.valueOf(master)});
            cursor.close();
            db.close();
        }
        else
        {
            // Without a friend id there is no conversation to show, so the activity closes.
            ToastUtils.showShort(getApplicationContext(), "好友不存在");
            finish();
        }
    }

    /**
     * 开始录音
     */
    private void startRecordSound()
    {
        // A new recorder per clip; stopRecordSound releases it and sets the field back to null.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // createAttachmentFile returns null when external storage is unavailable; then no output
        // file is set and the recorder is never started.
        File f = createAttachmentFile("_" + System.currentTimeMillis() + "_AMR.amr");
        if(f != null && f.exists())
        {
            curSoundPath = f.getPath();
            mediaRecorder.setOutputFile(curSoundPath);
            try
            {
                mediaRecorder.prepare();
                mediaRecorder.start();
                // Left at 0 when prepare or start throws, so the failed clip is released without
                // being sent.
                recordStartTime = System.currentTimeMillis();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 结束录音
     */
    private void stopRecordSound()
    {
        // mediaRecorder is non-null only between startRecordSound and here. stop() is called only
        // when start() succeeded, since it throws on a recorder that never started.
        if(mediaRecorder != null)
        {
            boolean started = recordStartTime != 0;
            if(started)
            {
                mediaRecorder.stop();
            }
            // reset then release frees the recorder; nulling the field turns later WHAT_STOP
            // messages into no-ops.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // The length is whole seconds, truncated: a 2.9-second recording is stored as "2".
            String cost = "" + ((System.currentTimeMillis() - recordStartTime) / 1000);
            recordStartTime = 0;
            // Only a recording that started and left its output file is sent.
            File sound = new File(curSoundPath);
            if(started && sound.exists())
            {
                ChatMessage msg = new ChatMessage();
                // Content carries the file name, url the local path and extra the length in
                // seconds, which the adapter reads to size the bubble and print the duration.
                msg.setContent(sound.getName());
                msg.setUrl(sound.getPath());
                msg.setExtra(cost);
                msg.setContentType("audio");
                doSend(msg);
            }
        }
    }

    /**
     * 发送图片
     * 
     * @param imgPath
     */
    private void doSendPic(String imgPath)
    {
        if(!CommonUtil.isBlank(imgPath))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size without allocating pixels, so BitmapUtil
            // can pick a sample size for a 480x800 target before the real, downsampled decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 480, 800);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
            try
            {
                // The scaled copy is written as JPEG at quality 70 and replaces imgPath; if any
                // step throws, such as a null bitmap from a failed decode or a null file with no
                // storage, imgPath keeps the original file and that one is sent.
                File scaledPic = createAttachmentFile("_" + System.currentTimeMillis() + "_480x800.jpg");
                FileOutputStream out = new FileOutputStream(scaledPic);
                bitmap.compress(CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
                bitmap.recycle();
                imgPath = scaledPic.getPath();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            File img = new File(imgPath);
            // Sends only when the chosen file exists; the message stores the file name as content
            // and the path as url.
            if(img.exists())
            {
                ChatMessage msg = new ChatMessage();
                msg.setContent(img.getName());
                msg.setUrl(img.getPath());
                msg.setContentType("pic");
                doSend(msg);
            }
        }
    }

    /**
     * 发送文本
     */
    private void sendText()
    {
        // Trimmed first, so input of only spaces sends nothing and stays in the box.
        String text = chat.getText().toString().trim();
        if(!CommonUtil.isBlank(text))
        {
            ChatMessage msg = new ChatMessage();
            msg.setContent(text);
            msg.setContentType("txt");
            doSend(msg);
            // Clearing the box fires the TextWatcher, which turns the send button back into the
            // voice-panel toggle.
            chat.setText(null);
        }
    }

    /**
     * 发送逻辑
     * 
     * @param msg
     */
    private void doSend(ChatMessage msg)
    {
        if(msg != null)
        {
            String appId = AppDataManager.getInstance(getApplicationContext()).getAppEntity().id;
            UserEntity me = UserManager.getInstance(getApplicationContext()).getUser();
            if(me != null)
            {
                // With no logged-in user or no app id the message is dropped without feedback;
                // neither the list nor the server sees it.
                if(!CommonUtil.isBlank(appId))
                {
                    msg.setFrom(appId + "|" + master.replace("@", "[at]") + "@" + MsgChatManager.SERVER_HOST);
                    if(chatType.equals(Message.Type.chat.toString()))
                    {
                        msg.setTo(appId + "|" + friend.replace("@", "[at]") + "@" + MsgChatManager.SERVER_HOST);
                    }
                    else if(chatType.equals(Message.Type.groupchat.toString()))
                    {
                        msg.setTo(friend + "@conference." + MsgChatManager.SERVER_HOST);
                    }
                    // Same pattern that getView parses to decide whether a timestamp is shown.
                    msg.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    msg.setAvatar(me.profile.head.head100);
                    msg.setNickname(me.firstname);
                    msg.setUserName(me.username);
                    msg.setType(chatType);
                    msg.setUsageType(chatUsageType);
                    // Own messages count as read from the start.
                    msg.setMsgState("read");
                    
                    // Delivery runs in the background while the message is shown at once; the
                    // task's result is only logged, so a message whose send failed stays in the
                    // list.
                    new SendMsgTask().execute(msg);
                    chatMsgs.add(msg);
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            }
        }
    }

    /**
     * 在聊天系统中创建附件
     * 
     * @param fName
     *            文件名
     * @return
     */
    private File createAttachmentFile(String fName)
    {
        File result = null;
        if(!CommonUtil.sdCardIsAvailable())
        {
            ToastUtils.showShort(getApplicationContext(), "SD卡当前不可用");
        }
        else
        {
            // A blank name becomes _ followed by the current millis and _TMP.
            fName = CommonUtil.isBlank(fName) ? "_" + System.currentTimeMillis() + "_TMP" : fName;
            String appLabel = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
            // Files live under external storage in msgcopy, then the app label, chat and master,
            // so each logged-in user gets a separate folder.
            String picPath = Environment.getExternalStorageDirectory() + File.separator + "msgcopy" + File.separator + appLabel + File.separator + "chat" + File.separator + master + File.separator + fName;
            File scaledPic = new File(picPath);
            File pDir = scaledPic.getParentFile();
            // The directory result is not checked; a failure shows up as an exception from
            // createNewFile below, which leaves result null.
            if(pDir.exists() || pDir.mkdirs())
            {
            }
            try
            {
                // An existing file is deleted and recreated, so the caller gets an empty file; on
                // any IO error null is returned.
                if(!scaledPic.exists())
                {
                    scaledPic.createNewFile();
                }
                else
                {
                    scaledPic.delete();
                    scaledPic.createNewFile();
                }
                result = scaledPic;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 滚动到底部
     */
    private void scrollToBottom()
    {
        if(list != null)
        {
            // Posted so it runs after pending layout, including a row just added by
            // notifyDataSetChanged.
            list.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    list.setSelection(list.getBottom());
                }
            });
            
        }
    }

    /**
     * 根据连接状态显示或隐藏断线提示
     */
    private void configChatConnState()
    {
        XMPPConnection conn = MsgChatManager.getInstance(getApplicationContext()).getConnection();
        // A missing or dropped connection shows a red tap-to-reconnect banner.
        if(conn == null || !conn.isConnected())
        {
            chatConnStateTip.setBackgroundColor(Color.parseColor("#dd1111"));
            chatConnStateTip.setText("已断开连接，点击重连");
            chatConnStateTip.setVisibility(View.VISIBLE);
            chatConnStateTip.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // Starting MsgChatService is the reconnect path; the banner hides right away
                    // and is shown again if a later state broadcast finds the connection still
                    // down.
                    startService(new Intent(getApplicationContext(),MsgChatService.class));
                    v.setVisibility(View.GONE);
                }
            });
        }
        // A separate check rather than an else, so a connected state ends with the banner hidden.
        if(conn != null && conn.isConnected())
        {
            chatConnStateTip.setVisibility(View.GONE);
        }
    }

    /**
     * 接收新消息的广播接收器
     * 
     */
    private class NewMsgReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction().equals("CHAT_NEW_MESSAGE"))
            {
                // Rebuilds the message from the broadcast extras, whose names match the
                // chat_history columns.
                ChatMessage msg = new ChatMessage();
                msg.setContent(intent.getStringExtra("msg_content"));
                msg.setFrom(intent.getStringExtra("msg_from"));
                msg.setTo(intent.getStringExtra("msg_to"));
                msg.setTime(intent.getStringExtra("msg_time"));
                msg.setType(intent.getStringExtra("msg_type"));
                msg.setUsageType(intent.getStringExtra("msg_usage_type"));
                msg.setAvatar(intent.getStringExtra("msg_avatar"));
                msg.setNickname(intent.getStringExtra("msg_nickname"));
                msg.setUserName(intent.getStringExtra("msg_username"));
                msg.setUrl(intent.getStringExtra("msg_media_url"));
                msg.setExtra(intent.getStringExtra("msg_media_extra"));
                msg.setContentType(intent.getStringExtra("msg_content_type"));
                if(!isFinishing() && adapter != null)
                {
                    // Only messages from this friend with the same chat type and usage type join
                    // this list; others are ignored here.
                    if(msg.getFrom().equals(friend) && msg.getType().equals(chatType) && msg.getUsageType().equals(chatUsageType))
                    {
                        chatMsgs.add(msg);
                        adapter.notifyDataSetChanged();
                        scrollToBottom();
                        // While visible the message is marked read at once; while paused it is
                        // held for onResume.
                        if(isShowing)
                        {
                            read(msg);
                        }
                        else
                        {
                            chatMsgOnPause.add(msg);
                        }
                    }
                }
            }
        }

    }

    /**
     * 接收连接状态改变的广播
     * 
     */
    private class ChatConnStateReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction().equals("CHAT_CONN_STATE_CHANGE"))
            {
                // Re-reads the live connection rather than the broadcast's state extra to set the
                // banner.
                configChatConnState();
                int connState = intent.getIntExtra("state", 0);
                switch(connState)
                {
                default:
                    break;
                }
            }
        }
        
    }
    
    /**
     * 聊天记录适配器
     * 
     */
    private class ChatMsgAdapter extends BaseAdapter
    {
        /**
         * Wraps the activity's shared MediaPlayer to play voice clips and report when one
         * finishes.
         */
        private PlaySoundManager playSoundManager = null;
        
        /**
         * Url of the clip now playing, or empty; getView animates the wave of the row whose url
         * matches.
         */
        private String curPlayUrl = "";
        
        public ChatMsgAdapter()
        {
            playSoundManager = new PlaySoundManager(getApplicationContext(), mediaPlayer);
        }
        
        /**
         * Two view types make the ListView recycle sent rows only into sent rows and received rows
         * only into received rows, so the holder cast from getTag matches the row.
         */
        private final static int VIEW_TYPE_REV = 0;
        
        private final static int VIEW_TYPE_SEND = 1;
        
        private final static int VIEW_TYPE_COUNT = 2;
        
        @Override
        public int getItemViewType(int position)
        {
            // A row counts as sent when its from field equals master. getFrom strips the
            // appId|user@host form that doSend stores down to the bare username.
            return ((ChatMessage)getItem(position)).getFrom().equals(master) ? VIEW_TYPE_SEND : VIEW_TYPE_REV;
        }
        
        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getCount()
        {
            return chatMsgs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return chatMsgs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Only the holder for this row's view type gets set; the other stays null and is not
            // touched below.
            ViewHolderRev holderRev = null;
            ViewHolderSend holderSend = null;
            if(convertView == null)
            {
                switch(getItemViewType(position))
                {
                case VIEW_TYPE_REV:
                    convertView = getLayoutInflater().inflate(com.test.R.layout.view_video_list, null);
                    holderRev = new ViewHolderRev();
                    holderRev.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                    holderRev.time = (TextView)convertView.findViewById(R.id.time);
                    holderRev.nickname = (TextView)convertView.findViewById(R.id.nickname);
                    holderRev.content = (TextView)convertView.findViewById(R.id.content);
                    holderRev.soundTime = (TextView)convertView.findViewById(R.id.sound_time);
                    holderRev.soundWave = (ImageView)convertView.findViewById(R.id.sound_wave_show);
                    holderRev.attachImg = (ImageView)convertView.findViewById(R.id.attach_img);
                    holderRev.textContainer = convertView.findViewById(R.id.text_container);
                    holderRev.attachImgContainer = convertView.findViewById(R.id.attach_img_container);
                    convertView.setTag(holderRev);
                    break;
                case VIEW_TYPE_SEND:
                    convertView = getLayoutInflater().inflate(com.test.R.layout.view_video_list_one, null);
                    holderSend = new ViewHolderSend();
                    holderSend.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                    holderSend.time = (TextView)convertView.findViewById(R.id.time);
                    holderSend.nickname = (TextView)convertView.findViewById(R.id.nickname);
                    holderSend.content = (TextView)convertView.findViewById(R.id.content);
                    holderSend.soundTime = (TextView)convertView.findViewById(R.id.sound_time);
                    holderSend.soundWave = (ImageView)convertView.findViewById(R.id.sound_wave_show);
                    holderSend.attachImg = (ImageView)convertView.findViewById(R.id.attach_img);
                    holderSend.textContainer = convertView.findViewById(R.id.text_container);
                    holderSend.attachImgContainer = convertView.findViewById(R.id.attach_img_container);
                    convertView.setTag(holderSend);
                    break;
                }
            }
            else
            {
                switch(getItemViewType(position))
                {
                case VIEW_TYPE_REV:
                    holderRev = (ViewHolderRev)convertView.getTag();
                    break;
                case VIEW_TYPE_SEND:
                    holderSend = (ViewHolderSend)convertView.getTag();
                    break;
                }
            }
            final ChatMessage msg = (ChatMessage)getItem(position);
            SpannableString emotionStr = null;
            // Text rows turn bracketed emoticon codes into images; picture rows leave emotionStr
            // null.
            if(msg.getContentType().equals("txt"))
            {
                emotionStr = getExpressionString(msg.getContent());
            }
            else if(msg.getContentType().equals("audio"))
            {
                // Audio rows show blank text instead, three spaces per second of length, so a
                // longer clip makes a wider bubble: extra 5 gives 15 spaces and a blank extra
                // gives 3. A non-blank extra must be digits, since Integer.valueOf throws
                // otherwise and nothing here catches it.
                int gap = CommonUtil.isBlank(msg.getExtra()) ? 1 : Integer.valueOf(msg.getExtra());
                StringBuilder fakeContent = new StringBuilder();
                for(int i = 0;i < gap;i++)
                {
                    fakeContent.append("   ");
                }
                emotionStr = getExpressionString(fakeContent.toString());
            }
            // A new formatter per call; its pattern matches the time that doSend writes.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            switch(getItemViewType(position))
            {
            case VIEW_TYPE_SEND:
                if(chatType.equals(Message.Type.groupchat.toString()))
                {
                    holderSend.nickname.setVisibility(View.VISIBLE);
                    holderSend.nickname.setText(msg.getNickname());
                }
                else
                {
                    holderSend.nickname.setVisibility(View.GONE);
                }
                holderSend.time.setText(msg.getTime());
                holderSend.time.setVisibility(View.GONE);
                // A timestamp shows on the first row and when this message is more than one whole
                // minute after the previous one: the millisecond gap is divided by 60000 and
                // truncated, so 90 s gives 1 and stays hidden while 120 s gives 2 and shows.
                // Unparsable times leave it hidden.
                if(position == 0)
                {
                    holderSend.time.setVisibility(View.VISIBLE);
                }
                else
                {
                    int prePos = position-1;
                    try
                    {
                        Date preDate = dateFormat.parse(((ChatMessage)getItem(prePos)).getTime());
                        Date curDate = dateFormat.parse(msg.getTime());
                        if((curDate.getTime()-preDate.getTime()) / 60000 > 1)
                        {
                            holderSend.time.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                holderSend.content.setText(emotionStr);
                // Each content type switches between the text container and the image container,
                // since a recycled row may have shown another type.
                if(msg.getContentType().equals("audio"))
                {
                    holderSend.attachImgContainer.setVisibility(View.GONE);
                    holderSend.textContainer.setVisibility(View.VISIBLE);
                    holderSend.content.setOnClickListener(new OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Marks this clip as playing and redraws so its row gets the animated
                            // wave; the finished callback clears the mark and redraws again.
                            curPlayUrl = msg.getUrl();
                            notifyDataSetChanged();
                            playSoundManager.play(msg.getUrl(), new PlaySoundFinishedListener()
                            {
                                
                                @Override
                                public void onSoundFinished()
                                {
                                    curPlayUrl = "";
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    holderSend.soundTime.setVisibility(View.VISIBLE);
                    holderSend.soundTime.setText(msg.getExtra()+"''");
                    holderSend.soundWave.setVisibility(View.VISIBLE);
                    // The animation is loaded fresh and started only for the playing row; every
                    // other audio row gets a still image.
                    if(curPlayUrl.equals(msg.getUrl()))
                    {
                        AnimationDrawable soundWaveAnim = (AnimationDrawable)getResources().getDrawable(com.test.R.drawable.e16);
                        holderSend.soundWave.setBackgroundDrawable(soundWaveAnim);
                        soundWaveAnim.start();
                    }
                    else
                    {
                        holderSend.soundWave.setBackgroundResource(com.test.R.drawable.indicator_bg_top);
                    }
                }
                else if(msg.getContentType().equals("pic"))
                {
                    holderSend.attachImgContainer.setVisibility(View.VISIBLE);
                    holderSend.textContainer.setVisibility(View.GONE);
                    String url = msg.getUrl();
                    if(!url.startsWith("http"))
                    {
                        url = "file://" + url;
                    }
                    holderSend.attachImg.setOnClickListener(new OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            Bundle ex = new Bundle();
                            ex.putString("url", msg.getUrl());
                            openActivity(IMChatGalleryActivity.class, ex);
                        }
                    });
                    ImageLoader.getInstance().displayImage(url, holderSend.attachImg,optionsImg);
                }
                else
                {
                    holderSend.attachImgContainer.setVisibility(View.GONE);
                    holderSend.textContainer.setVisibility(View.VISIBLE);
                    // Clearing the listener keeps a recycled text row from playing a clip bound to
                    // it earlier.
                    holderSend.content.setOnClickListener(null);
                    holderSend.soundWave.setVisibility(View.GONE);
                    holderSend.soundTime.setVisibility(View.GONE);
                    holderSend.soundTime.setText("");
                }
                ImageLoader.getInstance().displayImage(msg.getAvatar(), holderSend.avatar, options);
                break;
            // Received rows are bound like sent ones, with their own wave drawables, plus a tap on
            // the avatar that opens the sender's profile.
            case VIEW_TYPE_REV:
                if(chatType.equals(Message.Type.groupchat.toString()))
                {
                    holderRev.nickname.setVisibility(View.VISIBLE);
                    holderRev.nickname.setText(msg.getNickname());
                }
                else
                {
                    holderRev.nickname.setVisibility(View.GONE);
                }
                holderRev.time.setText(msg.getTime());
                holderRev.time.setVisibility(View.GONE);
                if(position == 0)
                {
                    holderRev.time.setVisibility(View.VISIBLE);
                }
                else
                {
                    int prePos = position-1;
                    try
                    {
                        Date preDate = dateFormat.parse(((ChatMessage)getItem(prePos)).getTime());
                        Date curDate = dateFormat.parse(msg.getTime());
                        if((curDate.getTime()-preDate.getTime()) / 60000 > 1)
                        {
                            holderRev.time.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                holderRev.content.setText(emotionStr);
                if(msg.getContentType().equals("audio"))
                {
                    holderRev.attachImgContainer.setVisibility(View.GONE);
                    holderRev.textContainer.setVisibility(View.VISIBLE);
                    holderRev.content.setOnClickListener(new OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            curPlayUrl = msg.getUrl();
                            notifyDataSetChanged();
                            playSoundManager.play(msg.getUrl(), new PlaySoundFinishedListener()
                            {
                                
                                @Override
                                public void onSoundFinished()
                                {
                                    curPlayUrl = "";
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    holderRev.soundTime.setVisibility(View.VISIBLE);
                    holderRev.soundTime.setText(msg.getExtra()+"''");
                    holderRev.soundWave.setVisibility(View.VISIBLE);
                    if(curPlayUrl.equals(msg.getUrl()))
                    {
                        AnimationDrawable soundWaveAnim = (AnimationDrawable)getResources().getDrawable(com.test.R.drawable.e15);
                        holderRev.soundWave.setBackgroundDrawable(soundWaveAnim);
                        soundWaveAnim.start();
                    }
                    else
                    {
                        holderRev.soundWave.setBackgroundResource(com.test.R.drawable.ic_webapp_selected);
                    }
                }
                else if(msg.getContentType().equals("pic"))
                {
                    holderRev.attachImgContainer.setVisibility(View.VISIBLE);
                    holderRev.textContainer.setVisibility(View.GONE);
                    String url = msg.getUrl();
                    if(!url.startsWith("http"))
                    {
                        url = "file://" + url;
                    }
                    holderRev.attachImg.setOnClickListener(new OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            Bundle ex = new Bundle();
                            ex.putString("url", msg.getUrl());
                            openActivity(IMChatGalleryActivity.class, ex);
                        }
                    });
                    ImageLoader.getInstance().displayImage(url, holderRev.attachImg,optionsImg);
                }
                else
                {
                    holderRev.attachImgContainer.setVisibility(View.GONE);
                    holderRev.textContainer.setVisibility(View.VISIBLE);
                    holderRev.content.setOnClickListener(null);
                    holderRev.soundWave.setVisibility(View.GONE);
                    holderRev.soundTime.setVisibility(View.GONE);
                    holderRev.soundTime.setText("");
                }
                // Opens the sender's profile by username and nickname; only received rows get this
                // listener.
                holderRev.avatar.setOnClickListener(new OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        Bundle ex = new Bundle();
                        ex.putString("username", msg.getUserName());
                        ex.putString("nickname", msg.getNickname());
                        openActivity(UserInfoPreviewActivity.class, ex);
                        overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
                    }
                });
                ImageLoader.getInstance().displayImage(msg.getAvatar(), holderRev.avatar, options);
                break;
            }
            return convertView;
        }

        /**
         * 表情转换
         * @param str
         * @return
         */
        private SpannableString getExpressionString(String str)
        {
            // Emoticon codes are one to three letters or CJK ideographs in square brackets,
            // matched case-insensitively; an exception leaves the text without images rather than
            // failing the row.
            SpannableString springString = new SpannableString(str);
            Pattern pattern = Pattern.compile("\\[[\\u4e00-\\u9fa5a-z]{1,3}\\]", Pattern.CASE_INSENSITIVE);
            try
            {
                dealExpression(springString, pattern, 0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return springString;
        }

        /**
         * Sets one ImageSpan and then recurses from the end of that match, skipping earlier
         * matches, so each known code gets a span; codes missing from emotionKV or without a
         * drawable stay plain text. Trace for hi[ab]x[cd] with both codes known: [ab] at 2 to 6
         * gets a span, the call from 6 skips [ab] and spans [cd] at 7 to 11, then stops because 11
         * is the length.
         */
        private void dealExpression(SpannableString springString, Pattern patten, int start) throws Exception
        {
            Matcher matcher = patten.matcher(springString);
            while(matcher.find())
            {
                String key = matcher.group();
                if(matcher.start() < start)
                {
                    continue;
                }
                String emotionName = emotionKV.get(key);// 表情名字
                if(CommonUtil.isBlank(emotionName))
                {
                    continue;
                }
                // The drawable resource name is the stored file name without its extension.
                int resId = getResources().getIdentifier(emotionName.substring(0, emotionName.lastIndexOf(".")), "drawable", getPackageName());
                if(resId == 0)
                {
                    continue;
                }
                Drawable drawable = getResources().getDrawable(resId);
                // Emoticons are drawn at 80 percent of their intrinsic size.
                drawable.setBounds(0, 0, (int)(0.8 * drawable.getIntrinsicWidth()), (int)(0.8 * drawable.getIntrinsicHeight()));
                ImageSpan imageSpan = new ImageSpan(drawable);
                int end = matcher.start() + key.length();
                springString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                if(end < springString.length())
                {
                    // The break after recursing ends this level, because the deeper call has
                    // already handled everything after end.
                    dealExpression(springString, patten, end);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * 历史列表接收数据后显示的缓冲区，这样数据多的时候GUI更流畅
     */
    static class ViewHolderRev
    {
        ImageView avatar;
        
        TextView time;
        
        TextView nickname;
        
        TextView content;
        
        TextView soundTime;// 音频时间
        
        ImageView soundWave;// 声波
        
        ImageView attachImg;// 自定义图片
        
        View textContainer;// 消息容器 
        
        View attachImgContainer;// 图片容器
    }
    
    /**
     * 历史列表接收数据后显示的缓冲区，这样数据多的时候GUI更流畅
     */
    static class ViewHolderSend
    {
        ImageView avatar;
        
        TextView time;
        
        TextView nickname;
        
        TextView content;
        
        TextView soundTime;// 音频时间
        
        ImageView soundWave;// 声波
        
        ImageView attachImg;// 自定义图片
        
        View textContainer;// 消息容器 
        
        View attachImgContainer;// 图片容器
    }

    private class SendMsgTask extends AsyncTask<Object, Void, ResultData>
    {
        
        @Override
        protected ResultData doInBackground(Object... param)
        {
            // The single parameter is the ChatMessage from doSend; sendMsg runs here, off the UI
            // thread.
            ChatMessage msg = (ChatMessage)param[0];
            ResultData data = MsgChatManager.getInstance(getApplicationContext()).sendMsg(msg);
            return data;
        }
        
        @Override
        protected void onPostExecute(ResultData result)
        {
            // A result that arrives while the activity is finishing is dropped; otherwise the
            // outcome is only logged.
            if(!isFinishing())
            {
                if(ResultManager.isOk(result))
                {
                    LogUtil.i("send", "ok");
                }
                else
                {
                    LogUtil.i("send", "error");
                }
            }
        }
    }
    
    /**
     * Marks one received message read in chat_history, matched on all its fields for the current
     * owner, and zeroes chat_recent's unread count for the conversation row whose content and time
     * equal this message, in either direction; a database handle is opened and closed per call.
     */
    private void read(ChatMessage msg)
    {
        if(msg != null)
        {
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("UPDATE chat_history SET msg_state='read' WHERE msg_from=? AND msg_to=? AND msg_content=? AND msg_time=? AND msg_type=? AND msg_usage_type=? AND username=?", new Object[]{String.valueOf(msg.getFrom()), String.valueOf(msg.getTo()), msg.getContent(), String.valueOf(msg.getTime()), String.valueOf(msg.getType()), String.valueOf(msg.getUsageType()), String.valueOf(master)});
            db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", new Object[]{String.valueOf(master), String.valueOf(msg.getType()), String.valueOf(msg.getUsageType()), msg.getContent(), String.valueOf(msg.getTime()), String.valueOf(msg.getFrom()), String.valueOf(msg.getTo()), String.valueOf(msg.getTo()), String.valueOf(msg.getFrom())});
            db.close();
        }
    }
    
    private class LoadMoreChat extends AsyncTask<Void, Void, ResultData>
    {

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the query and shows the header spinner.
            headerProgress.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected ResultData doInBackground(Void... params)
        {
            // The number of messages already shown is the row offset, so the query skips the
            // newest rows that are already in the list.
            int offset = adapter.getCount();
            int next = offset + 20;
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Like init's query: newest first by _id past the offset, then reordered by msg_time
            // so the page reads oldest first and can be put in front.
            Cursor cursor = db.rawQuery("SELECT * FROM (SELECT * FROM chat_history WHERE username=? AND msg_type=? AND msg_usage_type=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?)) ORDER BY _id DESC LIMIT "+offset+","+next+") ORDER BY msg_time", new String[]{String.valueOf(master), String.valueOf(chatType), String.valueOf(chatUsageType), String.valueOf(master), String.valueOf(friend), String.valueOf(friend), String.valueOf(master)});
            List<ChatMessage> msgs = new ArrayList<ChatMessage>();
            while(cursor.moveToNext())
            {
                ChatMessage msg = new ChatMessage();
                String from = cursor.getString(cursor.getColumnIndex("msg_from"));
                String to = cursor.getString(cursor.getColumnIndex("msg_to"));
                String content = cursor.getString(cursor.getColumnIndex("msg_content"));
                String time = cursor.getString(cursor.getColumnIndex("msg_time"));
                String nickName = cursor.getString(cursor.getColumnIndex("msg_nickname"));
                String userName = cursor.getString(cursor.getColumnIndex("msg_username"));
                String avatar = cursor.getString(cursor.getColumnIndex("msg_avatar"));
                String url = cursor.getString(cursor.getColumnIndex("msg_media_url"));
                String extra = cursor.getString(cursor.getColumnIndex("msg_media_extra"));
                String contentType = cursor.getString(cursor.getColumnIndex("msg_content_type"));
                msg.setUserName(userName);
                msg.setNickname(nickName);
                msg.setAvatar(avatar);
                msg.setFrom(from);
                msg.setTo(to);
                msg.setContent(content);
                msg.setTime(time);
                msg.setUrl(url);
                msg.setExtra(extra);
                msg.setContentType(contentType);
                msgs.add(msg);
            }
            cursor.close();
            db.close();
            // Wrapped as success data so onPostExecute reads the list through getData.
            return ResultManager.createSuccessData(msgs);
        }
        
        @Override
        protected void onPostExecute(ResultData data)
        {
            // Cleared first so a later scroll to the top can start another load even when nothing
            // came back.
            isLoadingMore = false;
            if(!isFinishing())
            {
                if(headerProgress != null)
                {
                    headerProgress.setVisibility(View.GONE);
                }
                @SuppressWarnings("unchecked")
                List<ChatMessage> lst = (List<ChatMessage>)data.getData();
                if(lst.size() > 0)
                {
                    // Older messages go in front of the ones already shown.
                    chatMsgs.addAll(0,lst);
                    adapter.notifyDataSetChanged();
                    int pre = lst.size();
                    // With the header at list position 0, position pre is the newest loaded row,
                    // e.g. 20 loaded rows put item 19 at the top, close to where the user was
                    // reading instead of the very top.
                    list.setSelection(pre);
                }
            }
        }
        
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
    }
    
    @Override
    protected void onDestroy()
    {
        // Both receivers were registered together in onCreate, so they are removed together.
        if(newMsgReceiver != null && localBroadcastManager != null && chatConnStateReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(newMsgReceiver);
            localBroadcastManager.unregisterReceiver(chatConnStateReceiver);
        }
        // The player is stopped if needed, then reset and released; nulling it keeps later checks
        // from touching a released player.
        if(mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
                
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes init read the new extras; init reloads only when the friend differs, and
        // the adapter is refreshed either way.
        setIntent(intent);
        init();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // From here NewMsgReceiver holds messages for onResume instead of marking them read, and
        // playback stops so audio does not go on off screen.
        isShowing = false;
        if(mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        isShowing = true;
        // The title falls back from the contact's saved title to the nickname from the intent,
        // then to the raw friend id.
        String title = ContactManager.getInstance(getApplicationContext()).getContactTitleWithUsername(friend);
        if(CommonUtil.isBlank(title))
        {
            title = friendNickname;
            if(CommonUtil.isBlank(title))
            {
                title = friend;
            }
        }
        friendNameTextView.setText(title);
        boolean needReadMore = true;
        for(ChatMessage msg : chatMsgOnPause)
        {
            // Held messages are marked read only if every one is from friend. A single
            // message from someone else leaves them all unread; the held list is cleared either way.
            if(!msg.getFrom().equals(friend))
            {
                needReadMore = false;
                break;
            }
        }
        if(needReadMore)
        {
            for(ChatMessage msg : chatMsgOnPause)
            {
                read(msg);
            }
        }
        chatMsgOnPause.clear();
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.send:
            // What a tap does follows the button's tag; see SEND_STATE.
            if(send.getTag().equals(SEND_STATE.TEXT))
            {
                sendText();
            }
            else if(send.getTag().equals(SEND_STATE.SOUND_STATE_OUT))
            {
                // Opens the voice panel alone, hiding the keyboard, emoticons and media, and turns
                // the button into the close toggle.
                CommonUtil.hideSoftInput(IMChatActivity.this);
                extraContainer.setVisibility(View.VISIBLE);
                mediaContainer.setVisibility(View.GONE);
                emotionContainer.setVisibility(View.GONE);
                soundContainer.setVisibility(View.VISIBLE);
                scrollToBottom();
                send.setTag(SEND_STATE.SOUND_STATE_IN);
                send.setImageResource(com.test.R.drawable.ic_w4);
            }
            else if(send.getTag().equals(SEND_STATE.SOUND_STATE_IN))
            {
                // Closes the panel and returns to the empty-input state.
                extraContainer.setVisibility(View.GONE);
                chat.setVisibility(View.VISIBLE);
                send.setTag(SEND_STATE.SOUND_STATE_OUT);
                send.setImageResource(com.test.R.drawable.ic_webapp_msg);
            }
            break;
        case R.id.emotion:
            // Shows the emoticon panel alone and sets the button to SOUND_STATE_OUT with its
            // toggle image.
            CommonUtil.hideSoftInput(IMChatActivity.this);
            extraContainer.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.GONE);
            emotionContainer.setVisibility(View.VISIBLE);
            soundContainer.setVisibility(View.GONE);
            scrollToBottom();
            chat.setVisibility(View.VISIBLE);
            send.setTag(SEND_STATE.SOUND_STATE_OUT);
            send.setImageResource(com.test.R.drawable.ic_webapp_msg);
            break;
        case R.id.photo:
            // Two-choice dialog, camera or gallery; both results come back through
            // onActivityResult.
            DialogManager.createDialog(IMChatActivity.this, new DialogClickListener()
            {
                @Override
                public void onClick()
                {
                    // 拍照
                    String photoName = "_" + System.currentTimeMillis() + "_PIC.jpg";
                    // An empty target file is made first so the camera app writes the photo there
                    // through EXTRA_OUTPUT; its path is kept in curPhotoPath for the result.
                    File photo = createAttachmentFile(photoName);
                    if(photo != null && photo.exists())
                    {
                        curPhotoPath = photo.getPath();
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                        startActivityForResult(cameraIntent, RESULT_CAMERA);
                    }
                }
            }, "拍照", new DialogClickListener()
            {
                @Override
                public void onClick()
                {
                    // Picks from the external image store; the returned content URI is turned into
                    // a file path in onActivityResult.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, RESULT_GALLERY);
                }
            }, "从相册选取照片", "请选择", null);
            break;
        case R.id.media:
            // Shows the media panel alone, with the same button reset as the emoticon panel.
            CommonUtil.hideSoftInput(IMChatActivity.this);
            extraContainer.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
            emotionContainer.setVisibility(View.GONE);
            soundContainer.setVisibility(View.GONE);
            scrollToBottom();
            chat.setVisibility(View.VISIBLE);
            send.setTag(SEND_STATE.SOUND_STATE_OUT);
            send.setImageResource(com.test.R.drawable.ic_webapp_msg);
            break;
        }
    }
    
    /**
     * 初始化表情
     */
    private void initEmotion()
    {
        // The emoticon database is copied into place before it is opened by path; each row's
        // e_descr, the bracketed code, maps to e_name, the image file name.
        EmotionUtil.copyDatabaseFile(getApplicationContext());

        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("emotion.db"), null);// 打开数据库
        Cursor cursor = sqLiteDatabase.rawQuery("select * from emotion", null);
        
        int emotionCount = cursor.getCount();// 总表情个数
        // Pages of 20, rounded up: 45 emoticons give 45 / 20 = 2 full pages plus 1 for the
        // remaining 5, so 3 pages.
        int emotionPageCount = emotionCount / 20;
        if(emotionCount % 20 != 0)
        {
            emotionPageCount += 1;
        }

        while(cursor.moveToNext())
        {
            String desc = cursor.getString(cursor.getColumnIndex("e_descr"));
            String name = cursor.getString(cursor.getColumnIndex("e_name"));
            emotionKV.put(desc, name);
        }
        cursor.close();
        
        List<View> emotionViews = new ArrayList<View>();
        for(int i = 0;i < emotionPageCount;i++)
        {
            View view = getLayoutInflater().inflate(R.layout.view_emotion_grid, null);
            // Each page's adapter receives 20 and (i + 1) * 20, e.g. 40 for the second page.
            final EmotionGridAdapter adapter = new EmotionGridAdapter(getApplicationContext(), 20, (i + 1) * 20);// 20个一页
            GridView grid = (GridView)view.findViewById(R.id.emotion_grid);
            grid.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The cell at position getCount() - 1 is the delete key.
                    if(position == adapter.getCount() - 1)
                    {
                        // 删除键：光标前是完整表情则整体删除，否则删除一个字符
                        int curCursorPos = chat.getSelectionStart();
                        Editable editable = chat.getText();
                        String temp = editable.toString();
                        if(!CommonUtil.isBlank(temp) && curCursorPos > 0)
                        {
                            if(String.valueOf(temp.charAt(curCursorPos - 1)).equals("]"))
                            {
                                // Example: in hi[ab] with the cursor at 6 and [ab] known, the char
                                // before the cursor is ], the last [ is at 2, and 2 to 6 is
                                // removed, leaving hi. A ] that does not end a known code deletes
                                // nothing.
                                int left = temp.lastIndexOf("[", curCursorPos);
                                if(left != -1)
                                {
                                    String deleteText = temp.substring(left, curCursorPos);
                                    String isExistEmotion = emotionKV.get(deleteText);
                                    if(isExistEmotion != null)
                                    {
                                        if(editable.length() != 0)
                                        {
                                            editable.delete(left, curCursorPos);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if(editable.length() != 0 && curCursorPos != 0)
                                {
                                    editable.delete(curCursorPos - 1, curCursorPos);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A cell's item text holds the image name as its second space-separated
                        // word; adding .png gives the e_name used to look up the emoticon's code.
                        String emotionName = ((String)adapter.getItem(position)).split(" ")[1] + ".png";
                        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("emotion.db"), null);// 打开数据库
                        Cursor cursor = sqLiteDatabase.rawQuery("select e_descr from emotion where e_name='" + emotionName + "'", null);
                        if(cursor.moveToFirst())
                        {
                            // The span carries the code as its source text and covers exactly that
                            // text, so the box holds the bracketed code, which sendText sends,
                            // while showing the image.
                            int resIcon = getResources().getIdentifier(emotionName.substring(0, emotionName.lastIndexOf(".")), "drawable", getPackageName());
                            Drawable drawable = getResources().getDrawable(resIcon);
                            drawable.setBounds(0, 0, (int)(0.8 * drawable.getIntrinsicWidth()), (int)(0.8 * drawable.getIntrinsicHeight()));
                            String emotionDesc = cursor.getString(0);
                            ImageSpan imageSpan = new ImageSpan(drawable, emotionDesc);
                            SpannableString spannableString = new SpannableString(emotionDesc);
                            spannableString.setSpan(imageSpan, 0, emotionDesc.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            int cursorPostion = chat.getSelectionStart();
                            Editable editable = chat.getText();
                            // Inserts at the cursor when it lies inside the text; a cursor at the
                            // end, or -1 with no selection, appends instead.
                            if(cursorPostion >= 0 && cursorPostion < editable.length())
                            {
                                editable.insert(cursorPostion, spannableString);
                            }
                            else
                            {
                                editable.append(spannableString);
                            }
                        }
                        cursor.close();
                    }
                }
            });
            grid.setAdapter(adapter);
            emotionViews.add(view);
        }
        EmotionPagerAdapter emotionPagerAdapter = new EmotionPagerAdapter(emotionViews);
        // The indicator draws one circle per emoticon page.
        emotionVp.setAdapter(emotionPagerAdapter);
        circlePageIndicator.setViewPager(emotionVp);
        circlePageIndicator.setFillColor(Color.WHITE);
        circlePageIndicator.setStrokeColor(Color.DKGRAY);
    }
    
    /**
     * 拍照或选图返回后发送图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or picker results send nothing.
        if(resultCode == Activity.RESULT_OK)
        {
            String picPath = "";// 当前拍摄或选择图片路径
            switch(requestCode)
            {
            case RESULT_CAMERA:
                // The camera result uses the path saved before launching, not the returned intent.
                picPath = curPhotoPath;
                break;
            case RESULT_GALLERY:
                if(data != null)
                {
                    Uri selectedImage = data.getData();
                    if(selectedImage != null)
                    {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // Resolves the picked content URI to a file path through MediaStore's DATA
                        // column; if that fails, picPath stays empty and doSendPic ignores it.
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if(cursor != null)
                        {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if(cursor.moveToFirst() && columnIndex != -1)
                            {
                                picPath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                    }
                }
                break;
            }
            doSendPic(picPath);
        }
    }
}
