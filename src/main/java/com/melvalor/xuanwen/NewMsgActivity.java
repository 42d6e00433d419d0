/*
 * Runs a screen for composing a new item (title, text and image, audio or video attachments),
 * assigning it to a group and creating it on the server, optionally publishing it under a leaf id
 * passed in the intent. At startup it may first check the user's points, then loads groups on a
 * worker thread; every worker posts its ResultData to the main-thread handler under a task code,
 * and the handler updates the UI or finishes. Attachments come back from camera, gallery and
 * recorder intents in onActivityResult, which adds each one to the uploads list and a preview row.
 * submit then runs a background chain: thumbnail upload, each attachment's upload and
 * registration, article creation, resource linking, and for a leaf id the publish and point
 * posting. Camera output paths are kept in saved state so they survive recreation of the activity
 * while the camera runs.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UploadFileManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMsgActivity extends BaseActivity {

	private static final String TAG = "NewMsgActivity";

	/**
	 * Broadcast action sent after a successful publish under a leaf id; the intent carries that
	 * leaf id as "leaf_id".
	 */
	public static final String NEW_PUB_CREATED = "new_pub_created";
	private EditText content = null;
	private EditText title = null;
	private TextView group_name = null;
	private LinearLayout upload = null;

	/**
	 * Loading indicator; it is visible from initView until the group load result arrives.
	 */
	private View progress = null;

	private ProgressDialog progressDialog = null;

	/**
	 * Currently selected group; submit refuses to run while it is null, and its id becomes the
	 * "group" parameter of the new article.
	 */
	private ArticleGroupEntity group = null;

	/**
	 * Id parsed from the create response, then used to link uploaded resources and, for a leaf id,
	 * to create the publication.
	 */
	private String article_id = "";

	/**
	 * Task codes passed as Message.what; each worker thread posts one of these to the handler with
	 * a ResultData in obj.
	 */
	private final static int TASK_UPDATE_PROGRESS = 300;
	private static final int TASK_SUBMIT_MSG = 200;
	private static final int TASK_LOAD_GROUP = 100;

	private static final int TASK_LOAD_USER_POINT = 1000;
	private static final int TASK_UPDATE_TOAST = 1001;

	/**
	 * Maximum number of characters of raw text kept as the article's short description.
	 */
	public static final int DESCR_COUNT = 50;

	/**
	 * Static, so it is shared by every instance of this activity; submit sets it before starting
	 * the worker and only TASK_SUBMIT_MSG clears it, which blocks a second submission while one is
	 * running.
	 */
	private static boolean is_sending = false;

	/**
	 * Publish target read from the "leaf_id" extra; when blank, the item is only created in the
	 * chosen group and nothing is published.
	 */
	private String leafId = "";

	/**
	 * Attachments in the order they were added; the same order drives the thumbnail pick, the
	 * upload loop and the HTML built by getFormatContent.
	 */
	private List<WrapUploadFileEntity> uploads = new ArrayList<WrapUploadFileEntity>();

	private List<ArticleGroupEntity> groups = null;

	/**
	 * Created during field initialisation on the UI thread, so its messages run on the main looper
	 * and may touch views and finish the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			ResultData result = (ResultData) msg.obj;
			switch (msg.what) {
			// On a failed group load the screen cannot work without groups, so it shows the error
			// and closes; on success the default group title is shown.
			case TASK_LOAD_GROUP:
				if (ResultManager.isOk(result)) {
					if (group != null) {
						group_name.setText(group.title);
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
					defaultFinish();
					overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
				}
				progress.setVisibility(View.GONE);
				break;
			case TASK_SUBMIT_MSG:
				// The dialog and the sending flag are reset before the result is checked, so a
				// failed submission leaves the screen open and lets the user retry.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				is_sending = false;
				String message = null;
				if (ResultManager.isOk(result)) {
					// With a leaf id, listeners get the leaf id and the message built in submit
					// (including any points change); without one, they get the group id and a
					// fixed success text.
					if (!CommonUtil.isBlank(leafId)) {
						Intent intent = new Intent();
						intent.putExtra("leaf_id", leafId);
						intent.setAction(NEW_PUB_CREATED);
						sendBroadcast(intent);
						message = result.getMessage();
					} else {
						Intent intent = new Intent();
						intent.putExtra("group_id", group.id);
						intent.setAction("create_article_complete");
						sendBroadcast(intent);
						message = "新建成功";
					}
					ToastUtils.showShort(getApplicationContext(), message);
					defaultFinish();
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				break;
			case TASK_UPDATE_PROGRESS:
				// Progress text is carried in ResultData only as a message holder; updates that
				// arrive after the dialog is gone are dropped.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(result.getMessage());
				}
				break;
			case TASK_LOAD_USER_POINT:
				// Enough points chains on to the group load; otherwise the screen shows why and
				// closes before any group is loaded.
				if (ResultManager.isOk(result)) {
					initArticleGroup();
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
					defaultFinish();
					overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
				}
				break;
			case TASK_UPDATE_TOAST:
				ToastUtils.showShort(getApplicationContext(), result.getMessage());
				break;
			}
		}
	};

	/**
	 * Lists the loaded groups in the group picker popup; it is empty until groups are loaded.
	 */
	private class MyGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			// Reads groups directly, so it relies on getCount having returned a non-zero size,
			// meaning groups is already loaded.
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every position and convertView is not used.
			View view = getLayoutInflater().inflate(R.layout.view_topbar, null);
			TextView tv = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.name);
			tv.setText((groups.get(position)).title);
			return view;
		}

	}

	/**
	 * Per-instance counters used to number temp file names; they restart at zero with each new
	 * activity instance.
	 */
	private int imgFileNum = 0;
	private int recordFileNum = 0;
	private int videoFileNum = 0;

	private int fileThumbnail = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * read the returned file.
	 */
	private static final int RESULT_CAMERA_VIDEO = 900;

	private static final int RESULT_PHOTO = 500;
	protected static final int RESULT_PIC = 400;
	private static final int RESULT_RECORD = 600;
	private static final int RESULT_VIDEO = 700;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera app may cause this activity to be recreated, so the output paths stored
		// before launch are restored here for onActivityResult.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
			mCurrentVideoPath = savedInstanceState.getString("mCurrentVideoPath");
		}
		setSwipeBackEnable(false);
		setContentView(R.layout.activity_sinaweibo);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Read before initView and initData because initData's point check only applies when a
			// leaf id is present.
			leafId = extras.getString("leaf_id");
		}
		initView();
		initData();
	}

	/**
	 * Opens the gallery picker; the chosen item's content Uri comes back under RESULT_PHOTO.
	 */
	private void addPhoto() {
		Intent intent1 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent1.setType("image/*");
		startActivityForResult(intent1, RESULT_PHOTO);
	}

	private void addPic() {
		DialogManager.createDialog(this, new DialogManager.DialogClickListener() {

			@Override
			public void onClick() {
				if (CommonUtil.sdCardIsAvailable()) {
					try {
						// The name is made from a second-resolution timestamp, so two shots in the
						// same second map to the same path; the existing file is deleted and
						// recreated empty.
						String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
						String label = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
						String path = Environment.getExternalStorageDirectory() + File.separator + "msgcopy" + File.separator + label + File.separator + timeStamp + ".jpg";
						File dest = new File(path);
						File parent = dest.getParentFile();
						// A failed mkdirs is ignored here; createNewFile below then throws, which
						// the catch only prints, and the camera is not launched.
						if (!parent.exists()) {
							if (!parent.mkdirs()) {
							}
						}
						if (!dest.exists()) {
							dest.createNewFile();
						} else {
							dest.delete();
							dest.createNewFile();
						}
						// Stored before launching so the RESULT_PIC branch knows where the camera
						// wrote; the camera writes to this file through EXTRA_OUTPUT.
						mCurrentPhotoPath = dest.getAbsolutePath();
						Uri uri = Uri.fromFile(dest);
						Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent2.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent2, RESULT_PIC);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "拍照", new DialogManager.DialogClickListener() {

			@Override
			public void onClick() {

				addPhoto();
			}
		}, "从相册选取图片", null, null);
	}

	/**
	 * Launches a sound recorder with an output Uri; the returned data Uri, not this file, is what
	 * onActivityResult reads.
	 */
	private void addRecord() {
		if (CommonUtil.sdCardIsAvailable()) {
			// Increments recordFileNum first, so the first recording in an instance targets
			// XWtemp1.amr.
			File dest = getNextRecordFile();
			File parent = dest.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					try {
						throw new IOException("Path to file could not be created.");
					} catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
			Uri uri = Uri.fromFile(dest);
			Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// A missing recorder app makes startActivityForResult throw; the catch turns that into
			// a toast instead of a crash.
			try {
				startActivityForResult(intent, RESULT_RECORD);
			} catch (Exception e) {
				ToastUtils.showShort(getApplicationContext(), "打开录音机错误");
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
		}
	}

	/**
	 * Paths of the files handed to the camera for the last photo or video; saved in
	 * onSaveInstanceState and read in onActivityResult.
	 */
	String mCurrentPhotoPath;
	String mCurrentVideoPath;

	private void addVideo() {
		DialogManager.createDialog(this, new DialogManager.DialogClickListener() {

			@Override
			public void onClick() {
				if (CommonUtil.sdCardIsAvailable()) {
					try {
						String timeStamp = "VIDEO_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
						String label = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
						String path = Environment.getExternalStorageDirectory() + File.separator + "msgcopy" + File.separator + label + File.separator + timeStamp + ".mp4";
						File dest = new File(path);
						File parent = dest.getParentFile();
						if (!parent.exists()) {
							if (!parent.mkdirs()) {
							}
						}
						if (!dest.exists()) {
							dest.createNewFile();
						} else {
							dest.delete();
							dest.createNewFile();
						}

						// Recorded before launch so the RESULT_CAMERA_VIDEO branch can open the
						// file the camera wrote.
						mCurrentVideoPath = dest.getAbsolutePath();
						Uri uri = Uri.fromFile(dest);
						Intent intent2 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						intent2.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
						intent2.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent2, RESULT_CAMERA_VIDEO);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "录制", new DialogManager.DialogClickListener() {

			@Override
			public void onClick() {
				// Gallery pick for videos; the result arrives under RESULT_VIDEO and its path is
				// resolved through getUriPath.
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(intent, RESULT_VIDEO);
			}
		}, "从相册选取视频", null, null);
	}

	/**
	 * Builds the path for the current image counter without advancing it, unlike getNextImgFile.
	 */
	private File getCurrentImgFile() {
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Camera" + File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(path);
	}

	/**
	 * Resolves a content Uri to a file path via the DATA column; a null Uri or an empty cursor
	 * yields "", and new File("") does not exist, so onActivityResult then adds nothing.
	 */
	private String getUriPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String img_path = "";
		if (uri != null) {
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndex(proj[0]);
				img_path = cursor.getString(column_index);
				cursor.close();
				return img_path;
			}
		}
		return img_path;
	}

	private File getCurrentVideoFile() {
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Video" + File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(path);
	}

	private File getCurrentRecordFile() {
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Sound" + File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(path);
	}

	/**
	 * Pre-increments the counter, so successive calls give XWtemp1.jpg, XWtemp2.jpg, and so on.
	 */
	private File getNextImgFile() {
		imgFileNum++;
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Camera" + File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(path);
	}

	private File getNextRecordFile() {
		recordFileNum++;
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Sound" + File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(path);
	}

	private File getNextVideoFile() {
		videoFileNum++;
		String path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Video" + File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(path);
	}

	/**
	 * Returns a fresh empty file under the same folder the camera uses, or null when it cannot be
	 * created; used as the target for the rotated copy of a gallery image so the original file is
	 * left untouched.
	 */
	private File getTempFile() {
		try {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
			String label = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
			String path = Environment.getExternalStorageDirectory() + File.separator + "msgcopy" + File.separator + label + File.separator + timeStamp + ".jpg";
			File dest = new File(path);
			File parent = dest.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
				}
			}
			if (!dest.exists()) {
				dest.createNewFile();
			} else {
				dest.delete();
				dest.createNewFile();
			}
			return dest;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the given PNG bytes to the next numbered thumbnail file and returns it; without an SD
	 * card it writes nothing and returns null.
	 */
	private File getThumbnailFile(byte[] bytes) {
		File dest = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		if (CommonUtil.sdCardIsAvailable()) {
			// Pre-increment, so the second thumbnail of an instance is XWtemp2.png; an older file
			// with that name from an earlier session is deleted and replaced.
			fileThumbnail++;
			dest = new File(Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Thumbnail" + File.separator + "XWtemp" + fileThumbnail + ".png");
			File parent = dest.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					try {
						throw new IOException("Path to file could not be created.");
					} catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
			try {
				if (!dest.exists()) {
					dest.createNewFile();
				} else {
					dest.delete();
					dest.createNewFile();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}

			// Errors while writing are only logged, so the returned file may exist but be empty or
			// partial.
			try {
				fos = new FileOutputStream(dest);
				bos = new BufferedOutputStream(fos);
				bos.write(bytes);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return dest;
	}

	/**
	 * Builds the article body: the text is HTML-escaped into a paragraph, then one block per
	 * attachment follows in list order, and all of it is wrapped in a content div.
	 */
	private String getFormatContent(String text) {
		// Escaping keeps typed markup as text; for example "a<b" becomes "<p>a&lt;b</p>".
		String content = "<p>" + TextUtils.htmlEncode(text) + "</p>";
		for (WrapUploadFileEntity upload : uploads) {
			if (upload.type.equals(WrapUploadFileEntity.TYPE_AUDIO)) {
				content = content + "\n" + String.format("<div class='audio'></div>", upload.upload_file.mediaDetail.url);
			} else if (upload.type.equals(WrapUploadFileEntity.TYPE_IMAGE)) {
				// Relies on submit having uploaded each file first, since mediaDetail.url is read
				// from the upload result.
				content = content + "\n" + String.format("<div class='img_wrap'><img class='pic' src='%s'/></div>", upload.upload_file.mediaDetail.url);
			} else if (upload.type.equals(WrapUploadFileEntity.TYPE_VIDEO)) {
				content = content + "\n" + String.format("<div class='img_wrap'><img class='video' src='%s'></div>", upload.upload_file.mediaDetail.url);
			}
		}
		content = "<div id='content'>" + content + "</div>";
		return content;
	}

	/**
	 * Loads groups off the UI thread and defaults the selection to the first one; the handler then
	 * shows its title. A successful but empty list leaves no group selected.
	 */
	private void initArticleGroup() {
		new Thread(new Runnable() {
			public void run() {
				ResultData result = ArticleManager.getInstance(getApplicationContext()).getAllGroup();
				if (ResultManager.isOk(result)) {
					groups = (ArrayList<ArticleGroupEntity>) result.getData();
					if (!groups.isEmpty()) {
						group = groups.get(0);
					}
				}
				// The message is sent whether or not loading succeeded, so the handler always
				// hides the progress view or closes the screen.
				Message msg = new Message();
				msg.what = TASK_LOAD_GROUP;
				msg.obj = result;
				handler.sendMessage(msg);
			};
		}).start();
	}

	/**
	 * Decides whether a point check must run before groups are loaded; it runs only when
	 * publishing under a leaf id, the point webapp exists, and the "create_pub" rule is active,
	 * opened and of type "reduce".
	 */
	private void initData() {
		final WebAppManager webAppManager = WebAppManager.getInstance(getApplicationContext());
		boolean hasPoint = webAppManager.hasWebapp("pointmanage");
		final UserPointEntity userPointEntity = UserPointHelper.getPointByName(getApplicationContext(), "create_pub");
		boolean needPoint = false;
		if (userPointEntity != null && userPointEntity.status && userPointEntity.openStatus && userPointEntity.pointType.equals("reduce")) {
			needPoint = true;
		}

		if (!CommonUtil.isBlank(leafId) && hasPoint && needPoint) {
			new Thread(new Runnable() {

				public void run() {
					// Refreshes the balance from the server before comparing; for example a cost
					// of 10 against a refreshed balance of 8 becomes a failure, and the handler
					// closes the screen.
					ResultData result = UserPointHelper.refreshUserPoint(getApplicationContext());
					if (ResultManager.isOk(result)) {
						int localTotalPoint = UserPointHelper.getPoint(getApplicationContext());
						if (userPointEntity.point > localTotalPoint) {
							result = ResultManager.createFailData("您的积分不足");
						}
					} else {
						// Any failed refresh is replaced by one fixed failure message, so the
						// server's own error text is not shown.
						result = ResultManager.createFailData("网络不给力");
					}
					Message msg = new Message();
					msg.what = TASK_LOAD_USER_POINT;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}).start();
		} else {
			initArticleGroup();
		}
	}

	private void initView() {
		// The back arrow goes through onBackPressed, so it also asks for confirmation before
		// leaving.
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
		TextView tv = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.title);
		tv.setText("新建收藏");
		content = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.content);
		title = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.name);
		group_name = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.group);
		upload = (LinearLayout) findViewById(com.melvalor.kaoke.a287.R.id.upload_files);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		// Shown immediately because group loading starts right after initView; TASK_LOAD_GROUP
		// hides it.
		progress.setVisibility(View.VISIBLE);
		progressDialog = new ProgressDialog(this);
		// Tapping the group label opens a dropdown of loaded groups; choosing one replaces the
		// current selection and its label.
		group_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ViewGroup popupView = (ViewGroup) getLayoutInflater().inflate(R.layout.view_common_comment, null);
				popupView.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setVisibility(View.GONE);
				final PopupWindow popupWindow = new PopupWindow(popupView);

				ListView lv = (ListView) popupView.findViewById(com.melvalor.kaoke.a287.R.id.lv);
				lv.setAdapter(new MyGroupAdapter());
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						group = groups.get(position);
						group_name.setText(group.title);
					}
				});

				// The popup matches the label's width and is 150dp tall; focusable plus
				// outside-touchable lets a tap outside dismiss it.
				popupWindow.setWidth(arg0.getWidth());
				popupWindow.setHeight(CommonUtil.dip2px(getApplicationContext(), 150));
				popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAsDropDown(arg0);
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addRecord();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addVideo();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addPic();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addPhoto();
			}
		});
	}

	/**
	 * Measures size in whole megabytes by integer division, so 10,485,759 bytes gives 9 and
	 * passes, while 10,485,760 bytes gives 10 and is rejected with a toast.
	 */
	private boolean isTooLarge(File file) {
		long length = file.length() / 1024 / 1024;
		if (length >= 10) {
			ToastUtils.showShort(this, "文件过大");
		}
		return length >= 10 ? true : false;
	}

	/**
	 * Validates input on the UI thread, then runs the whole create chain on one worker thread;
	 * each stage runs only if every earlier stage succeeded, and the last result reached is what
	 * the handler shows.
	 */
	private void submit() {
		final String titleContent = title.getText().toString().trim();
		final String contentText = content.getText().toString();
		// Text or at least one attachment is required; a title alone is not enough.
		if (uploads.size() == 0 && CommonUtil.isBlank(contentText)) {
			ToastUtils.showShort(getApplicationContext(), "内容不能为空");
		} else if (uploads.size() > 0 || !CommonUtil.isBlank(titleContent) || !CommonUtil.isBlank(contentText)) {
			// A group must be selected, which only happens after groups have loaded.
			if (group == null) {
				ToastUtils.showShort(getApplicationContext(), "请选择分组");
			} else if (!is_sending) {
				is_sending = true;
				progressDialog.setMessage("正在新建...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				new Thread(new Runnable() {

					public void run() {
						boolean isSuccess = true;
						// Runs first because its id goes into the article's "thumbnail" parameter;
						// with no image or video attachment it succeeds with an empty id.
						ResultData result = uploadThumbnail();
						String thumbnailId = "";
						if (ResultManager.isOk(result)) {
							thumbnailId = (String) result.getData();
						} else {
							isSuccess = false;
						}

						if (isSuccess && uploads.size() > 0) {
							int index = 0;
							// Each attachment is uploaded and then registered as a resource; the
							// first failure stops the loop, and that failing result becomes the
							// message the handler shows.
							for (WrapUploadFileEntity upload : uploads) {
								index++;
								Message msg = new Message();
								msg.what = TASK_UPDATE_PROGRESS;
								msg.obj = ResultManager.createFailData("正在上传附件            " + index + "/" + uploads.size());
								handler.sendMessage(msg);
								result = UploadFileManager.getInstance(getApplicationContext()).uploadFile(upload.upload_file);
								if (ResultManager.isOk(result)) {
									result = ArticleManager.getInstance(getApplicationContext()).addArticleResouce(upload);
									if (!ResultManager.isOk(result)) {
										isSuccess = false;
										break;
									}
								} else {
									isSuccess = false;
									break;
								}
							}
						}

						if (isSuccess) {
							String title = NewMsgActivity.this.title.getText().toString();
							String content = NewMsgActivity.this.content.getText().toString();
							// The description is cut from the raw text before HTML formatting; for
							// 120 characters only the first 50 are kept, and shorter text is used
							// whole.
							String descr = content.length() > DESCR_COUNT ? content.substring(0, DESCR_COUNT) : content;
							content = getFormatContent(content);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("group", group.id);
							params.put("title", title);
							params.put("content", content);
							params.put("thumbnail", thumbnailId);
							params.put("descr", descr);
							params.put("ctype", "1");
							Message msg = new Message();
							msg.what = TASK_UPDATE_PROGRESS;
							msg.obj = ResultManager.createFailData("正在保存...");
							handler.sendMessage(msg);
							result = ArticleManager.getInstance(getApplicationContext()).createChild(params);
							if (ResultManager.isOk(result)) {
								try {
									// The new article's id comes from the create response; a JSON
									// error is only logged, leaving article_id unchanged while
									// isSuccess stays true.
									JSONObject json = new JSONObject((String) result.getData());
									article_id = json.optString("id");
									// Links every uploaded resource to the new article by id and
									// type; the results of these calls are not checked.
									for (WrapUploadFileEntity upload : uploads) {
										ArticleManager.getInstance(getApplicationContext()).updateArticleResource(article_id, upload.id, upload.type);
									}
								} catch (JSONException e) {
									LogUtil.e(TAG, e.getMessage());
								}
							} else {
								isSuccess = false;
							}
						}

						// Publishing under the leaf uses article_id from the create step, so it
						// runs only after a successful create.
						if (!CommonUtil.isBlank(leafId) && isSuccess) {
							result = AppDataManager.getInstance(getApplicationContext()).createPub(article_id, leafId);
							if (ResultManager.isOk(result)) {
								FilterManager filterManager = FilterManager.getInstance(getApplicationContext());
								// The structural id update does not replace result; the success
								// message is set on the publish result.
								if (filterManager.hasFilter()) {
									int structuralid = filterManager.getFilterId();
									try {
										String pubId = PubEntity.getInstanceFromJson(new JSONObject((String) result.getData())).pubId;
										// PUTs the filter id to the publication returned by
										// createPub; any failure is only printed, so the publish
										// still counts as a success.
										String url = String.format("http://api.newsapp.example/iapi/app/structuralid/publication/%s/", pubId);
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("structuralid", structuralid + "");
										APIHttp.put(url, params, getApplicationContext());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								result.setMessage("投稿成功");
								WebAppManager webAppManager = WebAppManager.getInstance(getApplicationContext());
								boolean hasPointApp = webAppManager.hasWebapp("pointmanage");
								UserPointEntity userPointEntity = UserPointHelper.getPointByName(getApplicationContext(), "create_pub");

								// Points are posted for any active, opened "create_pub" rule; the
								// message suffix reflects the rule type, for example a reduce rule
								// worth 5 ends the success text with ":-5".
								if (hasPointApp && userPointEntity != null && userPointEntity.status && userPointEntity.openStatus) {
									ResultData countResult = UserPointHelper.postUserPoint(getApplicationContext(), "create_pub");
									if (ResultManager.isOk(countResult)) {
										if (userPointEntity.pointType.equals("reduce")) {
											result.setMessage("投稿成功:-" + userPointEntity.point);
										} else if (userPointEntity.pointType.equals("add")) {
											result.setMessage("投稿成功:+" + userPointEntity.point);
										}
									}
								}
							}
						}

						// Always posted, so the handler dismisses the dialog and clears the
						// sending flag even when a stage failed.
						Message msg = new Message();
						msg.what = TASK_SUBMIT_MSG;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}).start();
			} else {
				ToastUtils.showShort(getApplicationContext(), "正在新建请稍后操作");
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), "请添加附件或填写内容");
		}
	}

	/**
	 * Uploads a single thumbnail as the "imgFile" part: the file of the first image attachment, or
	 * the generated thumbnail of the first video attachment, and then stops looking.
	 */
	private ResultData uploadThumbnail() {
		ResultData result = ResultManager.createSuccessData("");
		if (uploads.size() > 0) {
			for (WrapUploadFileEntity upload : uploads) {
				if (upload.type.equals(WrapUploadFileEntity.TYPE_IMAGE) || upload.type.equals(WrapUploadFileEntity.TYPE_VIDEO)) {
					String url = "http://api.newsapp.example/iapi/article/thumbnail/";
					MultipartEntity multipartEntity = new MultipartEntity();
					try {
						File thumbnail_file = null;
						if (upload.type.equals(WrapUploadFileEntity.TYPE_IMAGE)) {
							thumbnail_file = upload.upload_file.upload_file;
						} else {
							if (upload.thumbnail_file != null && upload.thumbnail_file.exists()) {
								thumbnail_file = upload.thumbnail_file;
							}
						}
						// When no usable file exists, the multipart body is posted with no file
						// part.
						if (thumbnail_file != null && thumbnail_file.exists()) {
							FileBody file = new FileBody(thumbnail_file);
							multipartEntity.addPart("imgFile", file);
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
					Message msg = new Message();
					msg.what = TASK_UPDATE_PROGRESS;
					msg.obj = ResultManager.createFailData("正在上传缩略图...");
					handler.sendMessage(msg);
					result = APIHttp.postFile(url, multipartEntity, this);
					// On success the returned data is replaced by the parsed "id"; if parsing
					// fails the raw response text stays as the data.
					if (ResultManager.isOk(result)) {
						try {
							JSONObject json = new JSONObject((String) result.getData());
							result.setData(json.optString("id"));
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera returns RESULT_CANCELED and adds nothing.
		if (resultCode == RESULT_OK) {
			// Builds one preview row per returned item; the row is added only if the resulting
			// file exists and is under the size limit.
			final View view = getLayoutInflater().inflate(R.layout.view_news_list, null);
			ImageView image = (ImageView) view.findViewById(com.melvalor.kaoke.a287.R.id.show);
			final WrapUploadFileEntity upload = new WrapUploadFileEntity();
			switch (requestCode) {
			case RESULT_PIC:
				upload.upload_file.ftype = "image";
				File img_file = new File(mCurrentPhotoPath);
				LogUtil.i(TAG, img_file.getPath());
				// Rotates the camera photo in place by passing the same file as source and target.
				upload.upload_file.upload_file = BitmapUtil.rotateBitmapFile(img_file, img_file);
				upload.type = WrapUploadFileEntity.TYPE_IMAGE;
				image.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(upload.upload_file.upload_file.getPath(), CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT));
				break;
			case RESULT_PHOTO:
				if (data != null && data.getData() != null) {
					File file = new File(getUriPath(data.getData()));
					upload.upload_file.ftype = "image";
					// Gallery images are rotated into a temp copy, while the preview is still
					// drawn from the original file.
					upload.upload_file.upload_file = BitmapUtil.rotateBitmapFile(file, getTempFile());
					upload.type = WrapUploadFileEntity.TYPE_IMAGE;
					image.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(file.getPath(), CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT));
				}
				break;
			case RESULT_RECORD:
				if (data != null && data.getData() != null) {
					File file = new File(getUriPath(data.getData()));
					upload.upload_file.ftype = "media";
					upload.upload_file.upload_file = file;
					upload.type = WrapUploadFileEntity.TYPE_AUDIO;
					image.setImageResource(R.drawable.ic_info);
				}
				break;
			case RESULT_VIDEO:
				if (data != null && data.getData() != null) {
					File file = new File(getUriPath(data.getData()));
					upload.upload_file.ftype = "media";
					upload.upload_file.upload_file = file;
					upload.type = WrapUploadFileEntity.TYPE_VIDEO;
					image.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_play_indicator);
				}
				break;
			case RESULT_CAMERA_VIDEO:
				upload.upload_file.ftype = "media";
				File video_file = new File(mCurrentVideoPath);
				upload.upload_file.upload_file = video_file;
				upload.type = WrapUploadFileEntity.TYPE_VIDEO;
				image.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_play_indicator);
				break;
			}
			// A branch that did not set a file, such as a missing data Uri, leaves upload_file as
			// created by WrapUploadFileEntity.
			if (upload.upload_file.upload_file.exists() && !isTooLarge(upload.upload_file.upload_file)) {
				uploads.add(upload);
				if (upload.type.equals(WrapUploadFileEntity.TYPE_VIDEO)) {
					// Video thumbnails come from the video file itself: the scaled copy fills the
					// 50dp preview, and the full-size bitmap is saved as PNG for uploadThumbnail.
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(upload.upload_file.upload_file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);// 注意此处指定了缩略图的类型
					if (bitmap != null) {
						Bitmap bit = BitmapUtil.createScaledBitmap(bitmap, CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT);
						image.setImageBitmap(bit);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] bytes = baos.toByteArray();
						upload.thumbnail_file = getThumbnailFile(bytes);
					}
				} else if (upload.type.equals(WrapUploadFileEntity.TYPE_IMAGE)) {
					// For images the saved thumbnail is a copy scaled to fit 80x50dp, while
					// uploadThumbnail posts the image file itself.
					Bitmap bitmap = BitmapUtil.createScaledBitmapFromFile(upload.upload_file.upload_file.getPath(), CommonUtil.dip2px(this, 80), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT);
					if (bitmap != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] bytes = baos.toByteArray();
						upload.thumbnail_file = getThumbnailFile(bytes);
					}
				}
				// The delete button carries both its row view and its entity as tags, so one click
				// removes the row from the layout and the same object from uploads.
				view.findViewById(com.melvalor.kaoke.a287.R.id.delete).setTag(com.melvalor.kaoke.a287.R.id.topbar, view);
				view.findViewById(com.melvalor.kaoke.a287.R.id.delete).setTag(R.dimen.default_line_indicator_line_width, upload);
				view.findViewById(com.melvalor.kaoke.a287.R.id.delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NewMsgActivity.this.upload.removeView((View) view.getTag(com.melvalor.kaoke.a287.R.id.topbar));
						uploads.remove(view.getTag(R.dimen.default_line_indicator_line_width));
						// The attachment area is hidden again once its last row is removed.
						if (NewMsgActivity.this.upload.getChildCount() == 0) {
							findViewById(com.melvalor.kaoke.a287.R.id.upload_area).setVisibility(View.GONE);
						}
					}
				});
				NewMsgActivity.this.upload.addView(view);
				findViewById(com.melvalor.kaoke.a287.R.id.upload_area).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps the camera output paths so they can be restored in onCreate if the activity is
	 * recreated while the camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
		outState.putString("mCurrentVideoPath", mCurrentVideoPath);
	}

	/**
	 * Does not call super; leaving always goes through a confirmation dialog, and only its confirm
	 * action finishes with the exit animation.
	 */
	@Override
	public void onBackPressed() {
		DialogManager.createDialog(NewMsgActivity.this, new DialogManager.DialogClickListener() {

			@Override
			public void onClick() {
				defaultFinish();
				overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);

			}
		}, "确定退出新建?");
	}
}
