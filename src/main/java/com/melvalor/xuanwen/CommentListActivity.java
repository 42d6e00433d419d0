/*
 * Shows the comments for one item and lets a signed-in user write and send a new comment with
 * attachments and emoticons. Comments load on a background thread through ArticleManager, and the
 * result is posted to a main-thread Handler. That Handler passes the raw JSON to a bundled HTML
 * template in the web view and also fills a list adapter. Attachments come back through
 * onActivityResult and wait in the uploads list. On send, each file is uploaded and registered
 * first, then the comment is posted, the files are linked to it, and the stored comment is fetched
 * back. Emoticon pages are built from an SQLite database that is copied out of the assets on first
 * use.
 */
package com.melvalor.xuanwen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.UserInfoPreviewActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.CommentEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.test.UploadFileManager;
import com.melvalor.xuanwen.test.UserActionRecord;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.BitmapUtil.ScalingLogic;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity {

	private static final String TAG = "CommentListActivity";
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. They travel
	 * apart from the Handler's what codes, so RESULT_PIC and TASK_UPDATE_PROGRESS can both be 400
	 * without clashing.
	 */
	private static final int RESULT_PIC = 400;
	private static final int RESULT_PHOTO = 500;
	private static final int RESULT_RECORD = 600;
	private static final int RESULT_VIDEO = 700;
	private static final int RESULT_GPS = 800;
	private static final int RESULT_CAMERA_VIDEO = 900;
	
	/**
	 * Values for Message.what, sent from worker threads and dispatched by the handler below.
	 */
	private static final int TASK_LOAD_COMMENT = 100;
	private static final int TASK_SEND_COMMENT = 200;
	private static final int TASK_DELETE_COMMENT = 300;
	private static final int TASK_UPDATE_PROGRESS = 400;
	
	/**
	 * Emoticons per grid page. The page count is rounded up, so 45 database rows give 2 full pages
	 * plus one partial page, 3 in all.
	 */
	private static final int EMOTION_NUM = 21;
	
	private PullToRefreshListView 	lv						= null;
	private EditText				comment_content			= null;
	
	private ProgressDialog 			progressDialog			= null;
	
	private LinearLayout			upload					= null;
	
	/**
	 * Web view that renders the comment thread from the bundled template. It is set by initWebview
	 * at the end of onCreate; until then onBackPressed takes the plain back path.
	 */
	private PullToRefreshWebView	comment_list_webview 	= null;
	
	/**
	 * The item id used both to fetch comments and to post a new one. title and pubId are only used
	 * for the action record after a successful send.
	 */
	private String					id						= "";
	private String 					title					= "";
	private String					pubId					= "";
	/**
	 * Read from the extras with getBoolean, so it becomes false when the key is missing from a
	 * non-null bundle. That hides the input area and blocks sending.
	 */
	private boolean 				enable_comment			= true;
	/**
	 * Flags for which panel is open. Each toggle handler clears the other flag, so at most one is
	 * true after a click. Back presses and list touches close both panels.
	 */
	private boolean					is_in_extra 			= false;
	private boolean					is_in_emotion			= false;
	private boolean 				is_loaded				= false;
	private boolean					can_refresh				= true;  //是否可以刷新
	
	private CommentAdapter			adapter					= null;
	/**
	 * Only its single-tap callback does anything. It is fed touches from the comment box only for
	 * temporary users.
	 */
	private GestureDetector			detector				= null;	
	
	/**
	 * Attachments chosen by the user and not yet sent. The delete buttons remove entries, and the
	 * list is cleared only after a successful send.
	 */
	private List<WrapUploadFileEntity> 	uploads 			= new ArrayList<WrapUploadFileEntity>();
	/**
	 * Comments parsed from the last successful load. The list adapter and the row click handler
	 * both index into this list.
	 */
	private List<CommentEntity>			comments 			= new ArrayList<CommentEntity>();
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread. Worker
	 * threads send results here, and each handled case expects a ResultData in msg.obj. For
	 * TASK_UPDATE_PROGRESS only the message text is used, as the progress dialog label.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ResultData r = (ResultData) msg.obj;
			switch(msg.what){
			case TASK_LOAD_COMMENT:
				showCommentList(r);
				break;
			case TASK_SEND_COMMENT: 
				afterSendComment(r);
				break;
			case TASK_UPDATE_PROGRESS:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.setMessage(r.getMessage());
				}
				break;
			}
		}
	};
	
	/**
	 * Counters used in the temp file names. getNext* increments one and builds the matching path.
	 * getCurrent* rebuilds the path for the current value, so a capture result is found by reusing
	 * the last counter.
	 */
	private int imgFileNum =0;	//图片
	private int recordFileNum =0;	//音频
	private int videoFileNum =0;	//所录制的视频
	private int videoFileThumbnail =0;	//视频缩略图
	/*
	 * 获取文件
	 */
	private File getCurrentImgFile() {
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Camera"+File.separator+"XWtemp"+imgFileNum+".jpg";
		File f=new File(path); 
		return f;  
	}
	/**
	 * Advances the counter before building the path, so the first file is XWtemp1.jpg, never
	 * XWtemp0.jpg.
	 */
	private File getNextImgFile() {
		imgFileNum++;
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Camera"+File.separator+"XWtemp"+imgFileNum+".jpg";
		File f=new File(path); 
		return f;
	}
	private File getCurrentRecordFile() {
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Sound"+File.separator+"XWtemp"+recordFileNum+".amr";
		File f=new File(path); 
		return f;  
	}
	private File getNextRecordFile() {
		recordFileNum++;
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Sound"+File.separator+"XWtemp"+recordFileNum+".amr";
		File f=new File(path); 
		return f;
	}
	/**获取录像视频*/
	private File getCurrentVideoFile() {
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Video"+File.separator+"XWtemp"+videoFileNum+".3gp";
		File f=new File(path); 
		return f;  
	}
	private File getNextVideoFile() {
		videoFileNum++;
		String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Video"+File.separator+"XWtemp"+videoFileNum+".3gp";
		File f=new File(path); 
		return f;
	}
	/**
	 * Saves the given bytes as the next numbered PNG under Xuanwen/Thumbnail. Returns null when
	 * external storage is unavailable. Otherwise it returns the File even if creating directories
	 * or writing failed, because those errors are only logged.
	 */
	private File getVideoThumbnailFile(byte[] b){
		if(CommonUtil.sdCardIsAvailable()){
			videoFileThumbnail++;
			String path=Environment.getExternalStorageDirectory()+ File.separator+"Xuanwen"+File.separator+"Thumbnail"+File.separator+"XWtemp"+videoFileThumbnail+".png";
			File f=new File(path); 
			File parent = f.getParentFile();
            // A failed mkdirs is only logged, so the later file creation and write may fail and be
            // logged too.
            if(!parent.exists() && !parent.mkdirs()){
            	try {
					throw new IOException("Path to file could not be created.");
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage());
				}
            }            
            try {
                // An existing file with the same number is replaced by an empty one before the
                // bytes are written.
                if (!f.exists()) {
                    f.createNewFile();
                }else{
                	f.delete();
                	f.createNewFile();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
            FileOutputStream out = null;  
           BufferedOutputStream bout = null;  
            try {  
            	out = new FileOutputStream(f); 
            	bout = new BufferedOutputStream(out);
            	bout.write(b);
            } catch(Exception e) {  
            	LogUtil.e(TAG, e.getMessage());
            }finally{
            	// The buffered stream is closed first so its buffer is flushed into the underlying
            	// stream before that stream is closed.
            	if(bout!=null){
					try {
						bout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(out!=null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }
			return f;
		} else {
			return null;
		}
	}
	
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.test.R.layout.activity_editarticlegroup);
		
		// Reads id, enable_comment, title and pub_id from the launching intent. Without extras,
		// back navigation is triggered, but the rest of onCreate still runs.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			this.id = bundle.getString("id");
			this.enable_comment = bundle.getBoolean("enable_comment");
			this.title = bundle.getString("title");
			this.pubId = bundle.getString("pub_id");
		}else
		this.onBackPressed();
		
		if(!this.enable_comment){
			this.findViewById(R.id.comment_area).setVisibility(View.GONE);
			this.findViewById(R.id.bottom_shadow).setVisibility(View.GONE);
		}
		
		lv = (PullToRefreshListView) findViewById(R.id.list);
		
		adapter = new CommentAdapter();
		
		// Pull-to-refresh on the list runs loadComment on a new thread. The result reaches the UI
		// through the handler, which also ends the refresh animation.
		lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						loadComment();
					}
				}).start();
			}
		});
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int j, long l) {
				// The pull-to-refresh list puts its refresh header at position 0, so click
				// positions are shifted by one: position 1 maps to comments[0].
				int i = j - 1;
				final CommentEntity comment = comments.get(i);
				Bundle bundle = new Bundle();
				bundle.putString("comment", comment.json);
				openActivity(CommentViewActivity.class, bundle);
				overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			}
		});
		// Touching the list hides the keyboard and both panels. It returns false so the list still
		// gets the touch for scrolling and item clicks.
		lv.getRefreshableView().setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtil.hideSoftInput(CommentListActivity.this);
				findViewById(R.id.comment_extra).setVisibility(View.GONE);
				findViewById(R.id.emotion).setVisibility(View.GONE);
				

				is_in_emotion = false;
				is_in_extra = false;
				
				return false;
			}
		});
		lv.setAdapter(adapter);		
		progressDialog = new ProgressDialog(this);
		
		detector = new GestureDetector(this, new OnGestureListener(){

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				DialogManager.createTempUserDialog(CommentListActivity.this);
				return true;
			}
			
		});
		
		this.upload = (LinearLayout) this.findViewById(R.id.upload_files);
		
		// Tapping the input area only prompts temporary users; it does nothing for others.
		this.findViewById(R.id.comment_area).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserManager um = UserManager.getInstance(getApplicationContext());
				if(um.isTempUser()){
					DialogManager.createTempUserDialog(CommentListActivity.this);
				}
			}
		});
		
		// The shared layout's confirm button and its separator are not used on this screen.
		this.findViewById(R.id.ok_btn).setVisibility(View.GONE);
		this.findViewById(R.id.separation_line).setVisibility(View.GONE);
		
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		
		title.setText("评论");
		
		comment_content = (EditText) this.findViewById(R.id.comment_content);
		
		// Every touch on the comment box hides both panels. For temporary users the touch goes to
		// the detector, whose single-tap callback shows the temporary-user dialog, and the
		// detector's return value decides whether the box still handles it. Other users get false,
		// so normal editing proceeds.
		comment_content.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.comment_extra).setVisibility(View.GONE);
				findViewById(R.id.emotion).setVisibility(View.GONE);
				
				UserManager um = UserManager.getInstance(getApplicationContext());
				return um.isTempUser() ? detector.onTouchEvent(event) : false;
			}
		});
		
		comment_content.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});		
		
		// Send flow. Temporary users get the dialog; when comments are disabled a toast is shown.
		// Otherwise the progress dialog is shown and all network work runs on a worker thread,
		// which reports back with a TASK_SEND_COMMENT message.
		this.findViewById(R.id.send_comment).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserManager um = UserManager.getInstance(getApplicationContext());
				if(um.isTempUser()){
					DialogManager.createTempUserDialog(CommentListActivity.this);
				}else
				if(enable_comment){
					final String content = comment_content.getText().toString();
					// Nothing is sent when the text is blank and there are no attachments. Blank
					// text with an attachment is still sent.
					if(CommonUtil.isBlank(content) && uploads.size() <= 0) return ;
					progressDialog.setMessage("正在发送...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							ArticleManager am = ArticleManager.getInstance(getApplicationContext());
							// Starts as a success, so a text-only comment skips straight to
							// addComment.
							ResultData r = ResultManager.createSuccessData(null);
							if(uploads.size() > 0){
								Message m = new Message();
								m.what = TASK_UPDATE_PROGRESS;
								m.obj = ResultManager.createFailData("正在上传附件...");
								handler.sendMessage(m);
								// Each attachment is uploaded and then registered with
								// addCommentResource. The first failure breaks the loop and leaves
								// r failed, which skips posting the comment entirely.
								for(WrapUploadFileEntity upload : uploads){
									r = UploadFileManager.getInstance(getApplicationContext()).uploadFile(upload.upload_file);
									if(ResultManager.isOk(r)){
										r = am.addCommentResource(upload);
										if(!ResultManager.isOk(r)){
											break;
										}
									}else break;
								}
							}
							if(ResultManager.isOk(r)){
								Message m = new Message();
								m.what = TASK_UPDATE_PROGRESS;
								m.obj = ResultManager.createFailData("正在发送...");
								handler.sendMessage(m);
								// The success data is JSON text whose "id" field names the new
								// comment. Each attachment is then linked to that id.
								r = am.addComment(id, content);
								if(ResultManager.isOk(r)){
									try {
										JSONObject json = new JSONObject((String) r.getData());
										String com_id = json.optString("id");
										for(WrapUploadFileEntity upload : uploads){
											r = am.updateCommentResource(com_id, upload.id);
										}
										// r now holds only the last link result. If it is ok, r is
										// replaced by the comment fetched back by id, and that is
										// what afterSendComment parses and hands to the page.
										if(ResultManager.isOk(r)){
											r = am.getCommentOneById(com_id);
										}
									} catch (JSONException e) {
										LogUtil.e(TAG, e.getMessage());
									}		
									//送积分
									UserManager um = UserManager.getInstance(getApplicationContext());
									// Points are requested only for non-temporary users when the
									// point-management web app is present and the "comment" rule
									// is enabled. The request runs on its own thread so the result
									// message is not delayed.
									if(!um.isTempUser()){
										if(WebAppManager.getInstance(getApplicationContext()).hasWebapp("pointmanage")){
											UserPointEntity pEntity = UserPointHelper.getPointByName(getApplicationContext(), "comment");
											if(pEntity != null && pEntity.status && pEntity.openStatus){
												new Thread(new Runnable() {
													
													@Override
													public void run() {
														UserPointHelper.postUserPoint(getApplicationContext(), "comment");
													}
												}).start();
											}
										}
									}
								}
							}
							// Sent on every path, success or failure, so the progress dialog is
							// always dismissed by afterSendComment.
							Message m = new Message();
							m.what = TASK_SEND_COMMENT;
							m.obj = r;
							handler.sendMessage(m);
						}
					}).start();
				}else{
					ToastUtils.showShort(getApplicationContext(), "评论已关闭");
				}
			}
		});
		
		// Toggles the attachment panel. Opening it closes the emoticon panel and hides the
		// keyboard, and the emoticon toggle below does the reverse. Temporary users only get the
		// dialog.
		this.findViewById(R.id.add_extra).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserManager um = UserManager.getInstance(CommentListActivity.this);
				if(um.isTempUser()){
					DialogManager.createTempUserDialog(CommentListActivity.this);
				}else{
					if(is_in_extra){
						is_in_extra = false;
						findViewById(R.id.comment_extra).setVisibility(View.GONE);
					}else{
						is_in_extra = true;
						is_in_emotion = false;
						findViewById(R.id.emotion).setVisibility(View.GONE);
						findViewById(R.id.comment_extra).setVisibility(View.VISIBLE);
						CommonUtil.hideSoftInput(CommentListActivity.this);
					}
				}
			}
		});
		
		this.findViewById(R.id.add_extra1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserManager um = UserManager.getInstance(CommentListActivity.this);
				if(um.isTempUser()){
					DialogManager.createTempUserDialog(CommentListActivity.this);
				}else{
					if(is_in_emotion){
						is_in_emotion = false;
						findViewById(R.id.emotion).setVisibility(View.GONE);
					}else{
						is_in_emotion = true;
						is_in_extra = false;
						findViewById(R.id.emotion).setVisibility(View.VISIBLE);
						findViewById(R.id.comment_extra).setVisibility(View.GONE);
						CommonUtil.hideSoftInput(CommentListActivity.this);
					}
				}
			}
		});
		/*添加图片*/
		this.findViewById(R.id.pic).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPic();
			}
		});
		this.findViewById(R.id.photo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPhoto();
			}
		});
		/*录制音频*/
		this.findViewById(R.id.record).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addRecord();
			}
		});
		this.findViewById(R.id.video).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addVideo();
			}
		});
		this.findViewById(R.id.gps).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		initEmotion();
		
		initWebview();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Opens the gallery picker for images; the choice returns under RESULT_PHOTO as a content Uri.
	 */
	private void addPhoto(){
		Intent i = new Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, RESULT_PHOTO);
	}
	/**
	 * Offers two choices: camera capture or gallery pick.
	 */
	private void addPic(){
		DialogManager.createDialog(CommentListActivity.this, new DialogClickListener() {
			
			@Override
			public void onClick() {
				// Capture path: it reserves the next numbered jpg, creates it empty, and passes
				// its Uri as EXTRA_OUTPUT so the camera writes there. onActivityResult finds it
				// again through getCurrentImgFile, so the image counter must not change between
				// these two steps.
				if(CommonUtil.sdCardIsAvailable()){
					File f = getNextImgFile();
					File parent = f.getParentFile();
		            if(!parent.exists() && !parent.mkdirs()){
		            	try {
							throw new IOException("Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
		            }            
		            try {
		                if (!f.exists()) {
		                    f.createNewFile();
		                }else{
		                	f.delete();
		                	f.createNewFile();
		                }
		            } catch (Exception e) {
		                LogUtil.e(TAG, e.getMessage());
		            }
					Uri u = Uri.fromFile(f);
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, RESULT_PIC);
				}else{
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "拍照", new DialogClickListener() {

			@Override
			public void onClick() {
				addPhoto();
			}
		}, "从相册选取图片", null, null);
	}
	/**
	 * Starts a sound recorder with a fresh numbered .amr path as EXTRA_OUTPUT. The result handler,
	 * however, uses the Uri the recorder returns in its data, not this path.
	 */
	private void addRecord(){
		if(CommonUtil.sdCardIsAvailable()){
			File f = getNextRecordFile();
			File parent = f.getParentFile();
            if(!parent.exists() && !parent.mkdirs()){
            	try {
					throw new IOException("Path to file could not be created.");
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage());
				}
            }            
            Uri u = Uri.fromFile(f);
			Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			// Starting the activity throws when no app handles the recorder action; that case
			// becomes a toast instead of a crash.
			try{
			startActivityForResult(intent, RESULT_RECORD);
				}catch(Exception e){
					ToastUtils.showShort(getApplicationContext(),"打开录音机错误");
				}
		}else{
			ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
		}
	}
	/**
	 * Offers video recording to the next numbered .3gp file, read back under RESULT_CAMERA_VIDEO
	 * with getCurrentVideoFile, or a gallery pick, returned as a content Uri under RESULT_VIDEO.
	 */
	private void addVideo(){
		DialogManager.createDialog(CommentListActivity.this, new DialogClickListener() {
			
			@Override
			public void onClick() {
				if(CommonUtil.sdCardIsAvailable()){
					File f = getNextVideoFile();
					File parent = f.getParentFile();
		            if(!parent.exists() && !parent.mkdirs()){
		            	try {
							throw new IOException("Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
		            }            
		            try {
		                if (!f.exists()) {
		                    f.createNewFile();
		                }else{
		                	f.delete();
		                	f.createNewFile();
		                }
		            } catch (Exception e) {
		                LogUtil.e(TAG, e.getMessage());
		            }
					Uri u = Uri.fromFile(f);
					Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					/*录制视频的品质的设置*/
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
					startActivityForResult(intent, RESULT_CAMERA_VIDEO);
				}else{
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "录制", new DialogClickListener() {

			@Override
			public void onClick() {
				Intent i = new Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI);
	    		i.setType("video/*");
				startActivityForResult(i, RESULT_VIDEO);
			}
		}, "从相册选取视频", null, null);
		
	}
	
	/**
	 * Runs on the UI thread with the send result. On success it clears the text, the queued
	 * attachments, their preview rows and any open panel, then pushes the new comment to the page.
	 * On failure it toasts the message. In both cases it dismisses the progress dialog.
	 */
	private void afterSendComment(ResultData r){
		if(ResultManager.isOk(r)){
			this.comment_content.setText(null);
			uploads.clear();
			this.upload.removeAllViews();
			this.findViewById(R.id.upload_area).setVisibility(View.GONE);
			if(is_in_emotion || is_in_extra){
				this.findViewById(R.id.comment_extra).setVisibility(View.GONE);
				this.findViewById(R.id.emotion).setVisibility(View.GONE);
				
				is_in_emotion = false;
				is_in_extra = false;
			}
			try {
				// Building the JSONObject throws on malformed text, which skips the page call
				// below.
				CommentEntity.getInstanceFromJson(new JSONObject((String) r.getData()));
				comment_content.setText(null);
				if(comment_list_webview!=null){
					// The raw JSON text, with percent signs escaped so loadUrl does not decode
					// them, is placed directly into a script call, so it must be a valid
					// JavaScript expression.
					comment_list_webview.getRefreshableView().loadUrl("javascript:LoadComment("+((String) r.getData()).replace("%", "%25")+")");
				}
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
			}
			
			// A user action record is sent only when the launching intent supplied a non-blank
			// pub_id.
			if(!CommonUtil.isBlank(pubId))
				UserActionRecord.sendRecord(pubId, title, "comment", getApplicationContext());
		}else{
			ToastUtils.showShort(getApplicationContext(), r.getMessage());
		}
		if(this.progressDialog.isShowing())
			this.progressDialog.dismiss();
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the MediaStore DATA column. It returns ""
	 * for a null Uri or an empty cursor. A File built from "" does not exist, so onActivityResult
	 * then queues nothing.
	 */
	private String getUriPath(Uri uri){
		String path = "";
		if(uri!=null){
			String[] projection = { MediaStore.Images.Media.DATA };     
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if(cursor.moveToFirst()){
				int column_index = cursor.getColumnIndex(projection[0]);     
				path = cursor.getString(column_index);
				cursor.close();
			}
		}
		
		return path;
	}
	/**
	 * Size check in MiB with an inclusive limit. For example, 10,485,760 bytes / 1024 / 1024 =
	 * 10.0, which counts as too large and shows a toast.
	 */
	private boolean isTooLarge(File file){
		File f = file;
		double fileSize = (double) f.length() / 1024 / 1024;
		if(fileSize >= 10) ToastUtils.showShort(this, "文件过大");
		return fileSize >= 10;
	}
	   
	
	/**
	 * Only RESULT_OK results are handled. Each one builds a fresh preview row and a
	 * WrapUploadFileEntity, fills it according to the request code, and queues it when the file
	 * exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			final View bView = getLayoutInflater().inflate(com.test.R.layout.view_news_list, null);
			ImageView iv = (ImageView) bView.findViewById(R.id.show);
			WrapUploadFileEntity wuf = new WrapUploadFileEntity();
			switch(requestCode){
			// Gallery image: the chosen file is passed with a new numbered jpg to
			// rotateBitmapFile, and the file it returns is what gets uploaded. The 50dp preview is
			// drawn from the original file.
			case RESULT_PHOTO:
				if(data!=null && data.getData()!=null){
					Uri uri = data.getData();
					File f = new File(this.getUriPath(uri));
				    wuf.upload_file.ftype = "image";
				    File f1 = getNextImgFile();
				    File parent = f1.getParentFile();
		            if(!parent.exists() && !parent.mkdirs()){
		            	try {
							throw new IOException("Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
		            }            
		            try {
		                if (!f1.exists()) {
		                    f1.createNewFile();
		                }else{
		                	f1.delete();
		                	f1.createNewFile();
		                }
		            } catch (Exception e) {
		                LogUtil.e(TAG, e.getMessage());
		            }
				    wuf.upload_file.upload_file = BitmapUtil.rotateBitmapFile(f, f1);
					wuf.type = WrapUploadFileEntity.TYPE_IMAGE;
					iv.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(f.getPath(), CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), ScalingLogic.FIT));
				}
				break;
			// Camera image: source and target are the same temp file the camera wrote to, found
			// again through the unchanged counter.
			case RESULT_PIC:
				wuf.upload_file.ftype = "image";
				wuf.upload_file.upload_file = BitmapUtil.rotateBitmapFile(getCurrentImgFile(), getCurrentImgFile());
				wuf.type = WrapUploadFileEntity.TYPE_IMAGE;
				iv.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(wuf.upload_file.upload_file.getPath(), CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), ScalingLogic.FIT));
				break;
			// Recorder and gallery results give content Uris, which are resolved to paths; the
			// file is then used as is.
			case RESULT_RECORD:
				if(data!=null && data.getData()!=null){
				Uri uri = data.getData();
				File f = new File(this.getUriPath(uri));
				    wuf.upload_file.ftype = "media";
				    wuf.upload_file.upload_file = f;
					wuf.type = WrapUploadFileEntity.TYPE_AUDIO;
					iv.setImageResource(com.test.R.drawable.ic_info);
				}
				break;
			case RESULT_CAMERA_VIDEO:
				wuf.upload_file.ftype = "media";
				wuf.upload_file.upload_file = getCurrentVideoFile();
				wuf.type = WrapUploadFileEntity.TYPE_VIDEO;
				iv.setImageResource(R.drawable.ic_play_indicator);
				break;
			case RESULT_VIDEO:
				if(data!=null && data.getData()!=null){
					Uri uri = data.getData();
					File f = new File(this.getUriPath(uri));
					wuf.upload_file.ftype = "media";
					wuf.upload_file.upload_file = f;
					wuf.type = WrapUploadFileEntity.TYPE_VIDEO;
					iv.setImageResource(R.drawable.ic_play_indicator);
				}
				break;
			}
			// Attachments whose file is missing are dropped silently. Too-large ones are dropped
			// after the toast.
			if(wuf.upload_file.upload_file.exists()){
				if(this.isTooLarge(wuf.upload_file.upload_file)) return ;
				uploads.add(wuf);
				if(wuf.type.equals(WrapUploadFileEntity.TYPE_VIDEO)){
					// Video attachments get a thumbnail frame for the preview. The same frame is
					// saved as a full-quality PNG and kept as thumbnail_file, which is null when
					// external storage is unavailable.
					Bitmap map = ThumbnailUtils.createVideoThumbnail(wuf.upload_file.upload_file.getPath(),MediaStore.Video.Thumbnails.MINI_KIND);
					if(map!=null){
						iv.setImageBitmap(BitmapUtil.createScaledBitmap(map, CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), ScalingLogic.FIT));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				        map.compress(Bitmap.CompressFormat.PNG, 100, baos);   
				        byte[] b = baos.toByteArray();  
				        File f1 = getVideoThumbnailFile(b);
				        wuf.thumbnail_file = f1;
					}
				}
				// The delete button carries both its row view and its entity as tags under two
				// resource-id keys. The click listener can then remove exactly this row from the
				// layout and this entity from uploads.
				bView.findViewById(R.id.delete).setTag(R.id.topbar, bView);
				bView.findViewById(R.id.delete).setTag(com.test.R.dimen.default_line_indicator_line_width, wuf);
				bView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						upload.removeView((View) v.getTag(R.id.topbar));
						uploads.remove(v.getTag(com.test.R.dimen.default_line_indicator_line_width));
						// The upload area is hidden again once the last preview row is removed.
						if(upload.getChildCount() == 0){
							findViewById(R.id.upload_area).setVisibility(View.GONE);
						}
					}
				});
				upload.addView(bView);
				this.findViewById(R.id.upload_area).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * First closes any open panel. Otherwise, once the web view exists, it asks the page's
	 * GoBack(); the page answers through external.isExit, which finishes the screen only when it
	 * returns 1. The plain back path runs only before initWebview.
	 */
	@Override
	public void onBackPressed() {
		if(is_in_emotion || is_in_extra){
			this.findViewById(R.id.comment_extra).setVisibility(View.GONE);
			this.findViewById(R.id.emotion).setVisibility(View.GONE);
			
			is_in_emotion = false;
			is_in_extra = false;
		}else
		if(comment_list_webview!=null){
			this.comment_list_webview.getRefreshableView().loadUrl(
					"javascript:if(GoBack()){window.external.isExit(1);}else{window.external.isExit(0);}");
		}else{
			super.onBackPressed();
			overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
		}
	}

	
	/**
	 * Adapter for the list rows, backed by comments. getItem returns null, so the click handler
	 * reads comments directly instead.
	 */
	private class CommentAdapter extends BaseAdapter{
		public int getCount() {
			return comments.size();
		}
		public Object getItem(int i) {
			return null;
		}
		public long getItemId(int i) {
			return i;
		}
		/**
		 * Rows are recycled through the Viewholder tag. Content text goes through
		 * getExpressionString so bracketed codes become images.
		 */
		public View getView(int i, View v, ViewGroup p) {
			Viewholder vh = null;
			if(v==null){
				v = getLayoutInflater().inflate(com.test.R.layout.view_list_header_viewpager, null);
				vh = new Viewholder();
				vh.time = (TextView) v.findViewById(R.id.time);
				vh.name = (TextView) v.findViewById(R.id.name);
				vh.content = (TextView) v.findViewById(R.id.content);
				vh.head = (ImageView) v.findViewById(R.id.head);
				v.setTag(vh);
			}else vh = (Viewholder) v.getTag();
			vh.time.setText(CommonUtil.getShowValue(comments.get(i).getCtime()));
			vh.name.setText(comments.get(i).master.firstname);
			vh.content.setText(getExpressionString(comments.get(i).content));
			if(!CommonUtil.isBlank(comments.get(i).master.profile.head.head50)){
			}
			return v;
		}
	}
	/**
	 * For sources under the emoticon image path, it maps the file's base name to a drawable named
	 * "e" plus that name through reflection on R.drawable. For example, ".../images/12.gif" gives
	 * "e12". Other sources and missing fields give null.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter(){

		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;
			if(source!=null && source.contains("cdn.example/static/ke/plugins/emoticons/images/")){
				String name = "e"+source.substring(source.lastIndexOf("/")+1, source.lastIndexOf("."));
				try {
					int id = Integer.parseInt(R.drawable.class.getDeclaredField(name).get(null).toString());
					d = getResources().getDrawable(id);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				}
			}
			
			return d;
		}
		
	};
	
	/**
	 * Copies emotion.db from the assets into the app's database directory, but only when no copy
	 * exists yet, so an existing copy is kept.
	 */
	private void copyDatabaseFile(){
		File path = this.getDatabasePath("emotion.db");
		String db_path = path.getParent();
		File parent =new File( db_path);
		if(!parent.exists())
			try{
				parent.mkdir();
			}catch (Exception e){
				e.printStackTrace();
			}
		File db=new File(parent, "emotion.db");
		if(!db.exists()) {
			 try {   
		     if(db.exists()) db.delete();   
		     db.createNewFile();   
		     InputStream is = this.getAssets().open("emotion.db");
		     // The buffer is sized from available() and filled by one read call.
		     byte[] buffer = new byte[is.available()];
		     is.read(buffer);
		     is.close();
		     
		     FileOutputStream fos = new FileOutputStream(db);
		     fos.write(buffer);
		     fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed copy deletes the partial file so the next call tries again.
				db.delete();
			}   
		}
	}
	
	/**
	 * Builds the emoticon pager. It counts the database rows, makes ceil(total / EMOTION_NUM)
	 * pages of grids, and gives each page a delete-key handler and an item-click handler.
	 */
	private void initEmotion(){
		copyDatabaseFile();
		
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(this.getDatabasePath("emotion.db"), null);
		Cursor c = db.rawQuery("select * from emotion", null);
		int total = c.getCount();
		int num = total / EMOTION_NUM + ( total % EMOTION_NUM == 0 ? 0 : 1);
		c.close();
		
		List<View> emotions = new ArrayList<View>();
		
		for(int i = 0; i < num; i++){
			View v = getLayoutInflater().inflate(R.layout.view_emotion_grid, null);
			v.findViewById(R.id.delete_word).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletes the single character before the cursor. There is nothing to do at
					// position 0 or in empty text.
					int n = comment_content.getSelectionStart();
					Editable e = comment_content.getText();
					if(e.length() != 0 && n > 0)
						e.delete(n-1, n);
				}
			});
			// Page i covers drawables e(i*21+1) to e((i+1)*21). For example, page 1 gets index 42
			// and holds e22 to e42.
			final EmotionAdapter ea = new EmotionAdapter((i + 1) * EMOTION_NUM);
			GridView gv = (GridView) v.findViewById(R.id.emotion_grid);
			gv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int i,
						long l) {
					// The item string is "resourceId eN". The second part plus ".png" selects the
					// row whose e_descr text is inserted into the comment.
					String r = (String) ea.getItem(i);
					Integer e = Integer.valueOf(r.split(" ")[0]);
					String name = "http://cdn.example/static/ke/plugins/emoticons/images/"+r.split(" ")[1].substring(1)+".gif";
					SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("emotion.db"), null);
					Cursor c = db.rawQuery("select e_descr from emotion where e_name='"+r.split(" ")[1]+".png'", null);
					if(c.moveToFirst()){
						String s = c.getString(0);
						int n = comment_content.getSelectionStart();
						Editable e1 = comment_content.getText();
						// The text is inserted at the cursor. When the cursor is at the end, or
						// there is no selection (-1), it is appended instead.
						if(n >= 0&&n < e1.length()){
							e1.insert(n, s);
						}else{
							e1.append(s);
						}
					}
					c.close();
				}
			});
			gv.setAdapter(ea);
			emotions.add(v);
		}
		
		ViewPager vp = (ViewPager) this.findViewById(R.id.emotion);
		EmotionPagerAdapter ep = new EmotionPagerAdapter(emotions);
		vp.setAdapter(ep);
	}
	
	/**
	 * Grid adapter for one emoticon page. index is one past the last emoticon number on the page.
	 */
	private class EmotionAdapter extends BaseAdapter{

		private List<Integer> res = new ArrayList<Integer>();
		private int index = 0;
		
		/**
		 * Loads drawables by reflection from "e" plus (index - EMOTION_NUM + 1) upward and stops
		 * at the first missing field. The last page can therefore be shorter than EMOTION_NUM.
		 */
		public EmotionAdapter(int index) {
			this.index = index;
			for(int i = index - EMOTION_NUM; i < index; i++){
				try {
					res.add(Integer.parseInt(R.drawable.class.getDeclaredField("e" + (i + 1)).get(null).toString()));
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
					break;
				}
			}
		}
		
		public int getCount() {
			return this.res.size();
		}

		/**
		 * Rebuilds the emoticon number from the position. With index 42, position 0 gives 42 + 0 -
		 * 21 + 1 = 22, so the item is "resId e22", matching res[0].
		 */
		public Object getItem(int position) {
			return String.valueOf(res.get(position)) + " e" + (index + position - EMOTION_NUM + 1);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Square 40dp image cells, reused when the grid supplies a recycled view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			if(convertView == null){
				iv = new ImageView(getApplicationContext());
				int width = CommonUtil.dip2px(getApplicationContext(), 40);
				iv.setLayoutParams(new AbsListView.LayoutParams(width, width));
				iv.setAdjustViewBounds(false);  
				iv.setScaleType(ScaleType.CENTER_CROP);  
				iv.setPadding(8, 8, 8, 8);
			}else{
				iv = (ImageView) convertView;
			}
			iv.setImageResource(res.get(position));
			
			return iv;
		}
		
	}
	
	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups.
	 */
	static class Viewholder{	
		TextView time;	
		TextView name;	
		TextView content;	
		ImageView head;	
	}
	
	/**
	 * Pager over a fixed list of page views. Each view is both the page and the key object
	 * returned by instantiateItem.
	 */
	private class EmotionPagerAdapter extends PagerAdapter{

		private List<View> views = null;
		
		public EmotionPagerAdapter(List<View> views) {
			this.views = views;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(this.views.get(position));
		}

		@Override
		public int getCount() {
			return this.views.size();
		}

		/**
		 * A view can have only one parent, so a page still attached elsewhere is detached before
		 * it is added to the pager.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if(views.get(position).getParent() == null)
				((ViewPager) container).addView(views.get(position), 0);
			else{
				((ViewGroup) views.get(position).getParent()).removeView(views.get(position));
				((ViewPager) container).addView(views.get(position), 0);
			}
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself.
			return arg0 == arg1;
		}
		
	}
	
	/**
	 * Hands the URL to OpenContentHelper.openMedia; both the video and the audio bridge calls use
	 * this.
	 */
	private void openVideo(String url){
		OpenContentHelper oph = new OpenContentHelper(this);
		oph.openMedia(url);
	}
	
	/**
	 * Sets up the template view. The template calls external.onPageFinished when its scripts are
	 * ready, and that starts the first comment load, so data is pushed only after
	 * LoadArticleComment exists. Bridge methods are called off the UI thread, so each one posts to
	 * the handler before touching views.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview(){
		comment_list_webview = (PullToRefreshWebView) this.findViewById(R.id.comment_list);
		// Pull-to-refresh on the web view reloads comments on a worker thread, just like the list.
		comment_list_webview.setOnRefreshListener(new OnRefreshListener<WebView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						loadComment();
					}
				}).start();
			}
		});
		comment_list_webview.getRefreshableView().setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished");
			}
		});
		comment_list_webview.getRefreshableView().setWebChromeClient(new WebChromeClient(){
			 
		});
		comment_list_webview.getRefreshableView().addJavascriptInterface(new Object(){
			/*是否可以刷新*/
			@JavascriptInterface
			public void canRefresh(final String flag){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Only the exact string "true" enables pull-to-refresh and swipe-back; any
						// other value disables both.
						if(flag.equals("true")){
							comment_list_webview.setMode(Mode.PULL_FROM_START);;
							setSwipeBackEnable(true);
						}else{
							comment_list_webview.setMode(Mode.DISABLED);
							setSwipeBackEnable(false);
						}
					}
				});
			}
			
			@JavascriptInterface
			public void isExit(final int c){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// 1 is the page's answer that it has nothing left to go back to, so the
						// screen finishes with its exit animation.
						if(c == 1){
							defaultFinish();
							overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
						}
					}
				});
			}
			
			@JavascriptInterface
			public void onPageFinished(){
				LogUtil.i(TAG, "css js finished");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The post moves to the UI thread, and from there a new thread is started
						// so the network fetch stays off it.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								loadComment();
							}
						}).start();
					}
				});
			}
			
			@JavascriptInterface
			public void changeArticle(final int id){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						LogUtil.i(TAG, "" + id);
					}
				});
			}
			
			@JavascriptInterface
			public void showPic(final int index){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
			
			@JavascriptInterface
			public void showImgset(){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
			
			@JavascriptInterface
			public void playVideo(final String url){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
			
			/*view video*/
			@JavascriptInterface
			public void showVideo(final String url){
				LogUtil.i(TAG, url);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}
			
			/*view audio*/
			@JavascriptInterface
			public void showAudio(final String url){
				LogUtil.i(TAG, url);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}
			
			// Opens the profile preview for the username the page sends.
			@JavascriptInterface
			public void show_user(final String username){
				LogUtil.i(TAG, username);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("username", username);
						openActivity(UserInfoPreviewActivity.class,bundle);
						overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
					}
				});
			}
		}, "external");
		// JavaScript must be enabled before the template loads, or its scripts and the bridge
		// calls would not run.
		comment_list_webview.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		comment_list_webview.getRefreshableView().loadUrl("file:///android_asset/comment_template/templates/cool_comment.html");
	}
	
	/**
	 * Blocking fetch of the comments for id; in this screen it is called only from new threads.
	 * The result is always posted as TASK_LOAD_COMMENT, whether it succeeded or failed.
	 */
	private void loadComment(){
		ResultData r = ArticleManager.getInstance(getApplicationContext()).getCommentById(id);
		Message m = new Message();
		m.what = TASK_LOAD_COMMENT;
		m.obj = r;
		handler.sendMessage(m);
	}
	
	/**
	 * Runs on the UI thread. Both refresh widgets are completed on every path, including failure
	 * and a JSON error, so their spinners always stop.
	 */
	private void showCommentList(ResultData r){
		JSONArray json = null;
		if(ResultManager.isOk(r)){
			try {
				json = new JSONArray((String) r.getData());
				// The parsed comments also fill the list whose rows open one comment.
				comments.clear();
				for(int i = 0; i < json.length(); i++)
					comments.add(CommentEntity.getInstanceFromJson(json.getJSONObject(i)));
				adapter.notifyDataSetChanged();
				if(comment_list_webview!=null){
					// The raw text, with percent signs escaped so loadUrl does not decode them, is
					// what goes into the script call.
					comment_list_webview.getRefreshableView().loadUrl("javascript:LoadArticleComment("+((String) r.getData()).replace("%", "%25")+")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			ToastUtils.showShort(getApplicationContext(), r.getMessage());
		comment_list_webview.onRefreshComplete();
		lv.onRefreshComplete();
	}
	
	/**
	 * Turns bracketed emoticon codes into image spans. The pattern matches "[" followed by one or
	 * more non-"]" characters and then "]", so "hi [ok] [no]" yields "[ok]" and "[no]". Errors are
	 * only logged, and the string keeps whatever spans were applied before them.
	 */
	private SpannableString getExpressionString(String content){
		SpannableString spannableString = new SpannableString(content);   
	    Pattern sinaPatten = Pattern.compile( "\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
	    try {
	    	dealExpression(spannableString,sinaPatten,0);
	    } catch (Exception e) {
	    	LogUtil.e(TAG, e.getMessage());
	    }
	    return spannableString;   
	}
	/**
	 * Replaces one code per call and then recurses from just after it. Each call builds a new
	 * matcher that rescans from the beginning, so matches that start before start are skipped.
	 * Codes with no matching description or drawable are passed over. For "a[x]b[y]", [x] is
	 * spanned over 1 to 4, then the recursive call with start 4 skips [x] and spans [y].
	 */
	private void dealExpression(SpannableString spannableString,Pattern patten, int start) throws Exception {  
		Matcher matcher = patten.matcher(spannableString); 
		while (matcher.find()) { 
			String valueKey = matcher.group();
			if (matcher.start() < start) {
				continue;
			} 
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/com.melvalor.appid_16/databases/emotion.db", null);
			Cursor c = db.rawQuery("select e_name from emotion where e_descr=?", new String[]{ valueKey });
			String emoti = "";
			if(c.moveToFirst()){
				emoti = c.getString(0);
			}
			c.close();
			if(CommonUtil.isBlank(emoti)) continue;
			// e_name holds a file name; the drawable is looked up by that name without its
			// extension, and id 0 means there is no such drawable.
			int resId = this.getResources().getIdentifier(emoti.substring(0, emoti.lastIndexOf(".")), "drawable", this.getPackageName());    
			if (resId == 0) {     
				continue;   
			}else{   
				Drawable d = this.getResources().getDrawable(resId);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());   
				ImageSpan imageSpan = new ImageSpan(d); 
				int end = matcher.start() + valueKey.length();
				spannableString.setSpan(imageSpan, matcher.start(), end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// There is no recursion when the code ends the string. After the recursive call
				// the loop breaks, because the rest of the string has already been handled there.
				if (end < spannableString.length()) {   // 如果整个字除过表情后还有字又进行一次递归
					dealExpression(spannableString, patten, end);
				} 
				break;
			}
		}
	} 
	
}
