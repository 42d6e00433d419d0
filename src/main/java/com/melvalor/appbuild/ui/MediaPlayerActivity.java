/*
 * Plays one video or audio item full screen and, when it ends, offers related items in a paged
 * grid. onCreate wires the views and player listeners and then calls doInitData; once loading
 * reports through onPostInitData, the media path is taken either from the plain extra string or
 * from the first video URL in the article's JSON, and is given to the VideoView. When the player
 * is prepared the spinner is hidden and playback starts. On completion the related items in
 * relPubs are shown in pages of six, or the screen closes if there are none. onPause and onResume
 * save and restore the play position, and the back key first hides the related panel, then needs
 * two presses within three seconds to leave.
 */
package com.melvalor.appbuild.ui;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.widget.MsgMediaController;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放器.
 */
public class MediaPlayerActivity extends BaseContentActivity implements View.OnClickListener {

    private static final String       TAG               = "MediaPlayerActivity";

    /**
     * Controller overlay for the VideoView; its shown and hidden callbacks toggle the top bar so
     * the bar appears and vanishes together with the controls.
     */
    MsgMediaController                mediaController   = null;
    /**
     * 播放窗口<br>
     * 播放器播放类型的回调业务都在该对象中
     */
    protected VideoView               videoView         = null;

    /** 顶部导航条 */
    private View                      topBar            = null;
    /** 播放之前 显示菊花转 */
    private View                      progress          = null;
    /** 返回按钮 */
    private ImageButton               backBtn           = null;
    /** 标题 */
    private TextView                  title             = null;
    /** 系统时间 */
    private TextView                  time              = null;

    /** 当前播放位置 */
    private int                       position          = -1;
    /** 返回连续点击 */
    private int                       keyBackClickCount = 0;
    /** 播放地址 */
    private String                    mediaPath;
    /** 播放标题 */
    private String                    mediaTitle;
    /** 相关推荐view pager */
    private ViewPager                 relVp             = null;
    /** 相关推荐view pager指示器 */
    private CirclePageIndicator       circlePageIndicator = null;

    /** 从稿件内容中获得 truly media path */
    private String getMediaPath(String json) throws JSONException {
        // Reads the "videos" array and takes the url of its first entry. An empty array gives an
        // empty string, while bad JSON or a missing array throws, and onPostInitData catches that.
        JSONObject jobj = new JSONObject(json);
        JSONArray videos = jobj.optJSONArray("videos");// 获得video资源节点
        String url = "";
        if (videos.length() > 0) {
            JSONObject videoJson = videos.optJSONObject(0);// 获得第一个video资源节点
            url = ResourceEntity.getInstanceFromJson(videoJson).url;
        }
        return url;
    }
    
    /**
     * 刷新绑定推荐
     */
    private void initRelPubView(){
        // The related pager is built only once: later calls find relVp set and do nothing, so the
        // same pages are reused each time playback ends.
        int size = relPubs.size();
        if(size > 0 && relVp == null){
            // Pages are rounded up. For example, 13 items give 13/6 = 2 with remainder 1, so 3
            // pages holding 6, 6 and 1 items.
            int pages = size / 6;// 每页6个稿件
            if(size % 6 != 0){
                pages += 1;
            }
            List<View> items = new ArrayList<View>();
            for(int i = 0; i < pages; i++){
                GridView gv = new GridView(this);
                int padding = getResources().getDimensionPixelSize(R.dimen.daniel_30dp);
                gv.setPadding(padding, getResources().getDimensionPixelSize(R.dimen.daniel_10dp), padding, 0);
                // Each grid's adapter copies only the items of its own page index.
                gv.setAdapter(new RelPubGridAdapter(i));
                gv.setNumColumns(3);
                gv.setGravity(Gravity.CENTER);
                // Spacing is given in dp and converted to pixels, so it scales with screen
                // density.
                gv.setHorizontalSpacing(CommonUtil.dip2px(this, 8.0F));
                gv.setVerticalSpacing(CommonUtil.dip2px(this, 8.0F));
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Opens the chosen related item through OpenContentHelper and plays a
                        // custom transition.
                        PubEntity pub = (PubEntity) parent.getItemAtPosition(position);
                        new OpenContentHelper(MediaPlayerActivity.this).open(pub);
                        overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
                    } 
                });
                items.add(gv);
            }
            
            // These views are looked up only now, at the first completion that has related items.
            relVp = (ViewPager) findViewById(R.id.rel_vp);
            relVp.setAdapter(new RelPubPagerAdapter(items));
            
            circlePageIndicator = (CirclePageIndicator) findViewById(R.id.rel_circle_vpi);
            
            circlePageIndicator.setViewPager(relVp);
            // The indicator fill is opaque white (ARGB 0xffffffff).
            circlePageIndicator.setFillColor(0xffffffff);
            
            findViewById(R.id.rel_back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Closing only hides the panel, leaving the built pager in place for the next
                    // time it is shown.
                    findViewById(R.id.rel_pub_area).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.test.R.layout.row_pub_record_item);
        // 禁用滑动退出
        setSwipeBackEnable(false);
        // All listeners are attached before doInitData, so the player is fully wired by the time a
        // path arrives.
        mediaController = new MsgMediaController(this);
        videoView = (VideoView) findViewById(R.id.videoview);
        title = (TextView) findViewById(R.id.title);
        time = (TextView) findViewById(R.id.time);
        topBar = findViewById(R.id.topbar);
        progress = findViewById(R.id.progress);
        backBtn = (ImageButton) findViewById(R.id.back);
        backBtn.setOnClickListener(this);
        mediaController.setOnControllerShownListener(new MsgMediaController.OnControllerShownListener() {

            @Override
            public void onShown() {
                // Refreshes the clock in 12-hour "hh:mm" form each time the controls appear, then
                // shows the top bar with them.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                String str = sdf.format(new Date());
                time.setText(str);
                topBar.setVisibility(View.VISIBLE);
            } 

        });
        mediaController.setOnControllerHiddenListener(new MsgMediaController.OnControllerHiddenListener() {

            @Override
            public void onHidden() {
                topBar.setVisibility(View.GONE);
            }
        });
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Audio files show a tip over the empty video area; the test looks at the end of
                // the path and matches only these lower-case suffixes.
                progress.setVisibility(View.GONE);
                // 音频文件显示提示
                if(mediaPath.endsWith(".mp3") ||
                        mediaPath.endsWith(".wav") ||
                        mediaPath.endsWith(".mid")||
                        mediaPath.endsWith(".ogg")) {
                    findViewById(R.id.audio_show_tip).setVisibility(View.VISIBLE);
                }                
                // Playback starts as soon as the media is prepared, without waiting for user
                // input.
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.showShort(getApplicationContext(), "无法播放");
                LogUtil.e(TAG, "what:" + what + " extra:" + extra);
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own error handling after the toast and log.
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            	// When there are related items, the panel is built on first use and shown;
            	// otherwise finishing playback closes the player.
            	if(relPubs.size() > 0){
            	    initRelPubView();
            	    findViewById(R.id.rel_pub_area).setVisibility(View.VISIBLE);
            	}else{
            		onBackPressed();
            	}
            }
        });
        doInitData();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defaults to true so back presses are consumed here; any other key returns what the
        // superclass decides.
        boolean result = true;
        // 按返回键.
        if (keyCode == 4) {
            // An open related panel takes the back press and is only hidden.
            if(findViewById(R.id.rel_pub_area).getVisibility() == View.VISIBLE){
                findViewById(R.id.rel_pub_area).setVisibility(View.GONE);
            }else{
                // The count is read and then incremented. The first press (0) shows a hint and
                // schedules a reset after 3000 ms on the Timer's own thread, and a second press
                // (1) within that time leaves the player.
                switch (keyBackClickCount++) {
                    case 0:
                        ToastUtils.showShort(this, "再按一次退出播放器");
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                keyBackClickCount = 0;
                            }
                        }, 3000);
                        break;
                    case 1:
                        onBackPressed();
                        break;
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        // The saved position is in milliseconds and is read back in onResume.
        position = videoView.getCurrentPosition();
    }

    @Override
    protected void onPostInitData(boolean success) {
        super.onPostInitData(success);
        if (success) {
            // A blank extra means the media comes from the article; otherwise extra itself is the
            // URL, and the title is left empty.
            if (CommonUtil.isBlank(extra) && article != null) {// 内容地址
                try {
                    mediaPath = getMediaPath(article.json);
                    mediaTitle = article.title;
                } catch (Exception e) {
                    // If parsing fails, the player reports it and closes.
                    e.printStackTrace();
                    // Any parse failure, including a missing "videos" array, ends here: a toast is
                    // shown, the player closes, and the method returns before mediaPath is used.
                    ToastUtils.showShort(getApplicationContext(), "无法播放");
                    onBackPressed();
                    return;
                }
            } else {// URL 地址
                mediaPath = extra;
                mediaTitle = "";
            }
            // Paths ending in ".mov" are refused with a toast and the player closes; any other
            // path goes to the VideoView, which starts preparing it.
            if(mediaPath.endsWith(".mov")){
                ToastUtils.showShort(getApplicationContext(), "该视频格式不受支持");
                onBackPressed();
            }else{
                videoView.setVideoPath(mediaPath);
                title.setText(mediaTitle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // -1 means nothing is saved. After a pause the view regains focus and seeks to the saved
        // spot, then the marker is reset so the next resume seeks only after another pause.
        if (position != -1) {
            videoView.requestFocus();
            videoView.seekTo(position);
            position = -1;
        }
    }
    
    class RelPubGridAdapter extends BaseAdapter{
        
        private List<PubEntity> rels = new ArrayList<PubEntity>();
        private DisplayImageOptions options = null;

        public RelPubGridAdapter(int page){
             // Takes indices page*6 to page*6+5, cut off at the end of the list; for example, page
             // 2 of 13 items covers only index 12.
             for(int i = page * 6; i < page * 6 + 6 && i < relPubs.size(); i++){
                 rels.add(relPubs.get(i));
             }
             // Thumbnails use disk caching and RGB_565 decoding, with no placeholders set.
             options = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        } 

        @Override
        public int getCount() {
            return rels.size();
        }

        @Override
        public Object getItem(int position) {
            return rels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if(view == null){
                view = getLayoutInflater().inflate(R.layout.row_rel_pub_item, parent, false);
                // Row height is a fifth of the screen width, e.g. 216 px on a 1080 px wide screen,
                // and it is set once when the row is inflated.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels / 5));
            }
            PubEntity pub = rels.get(position);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, img, options);
            TextView title = (TextView) view.findViewById(R.id.descr);
            // The video badge is set both ways because rows are recycled and may still show an
            // earlier item's state.
            if(pub.article.ctype.systitle.equals("shipin")){
                view.findViewById(R.id.video_flag).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.video_flag).setVisibility(View.GONE);
            }
            title.setText(pub.article.title);
            return view;
        }
        
    }
    
    class RelPubPagerAdapter extends PagerAdapter{
        
        /**
         * Holds the page views built in initRelPubView; they are kept here and reattached rather
         * than rebuilt.
         */
        private List<View> items = null;
        
        public RelPubPagerAdapter(List<View> items){
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so comparing identity is enough.
            return view == object;
        }

        /**
         * Removes the page view from the pager but keeps it in items for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(items.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A View can have only one parent, so a page still attached elsewhere is detached
            // before it is added at index 0.
            if(items.get(position).getParent() == null){
                ((ViewPager) container).addView(items.get(position), 0);
            }else{
                ((ViewGroup) items.get(position).getParent()).removeView(items.get(position));
                ((ViewPager) container).addView(items.get(position), 0);
            }
            return items.get(position);
        }
        
    }
}
