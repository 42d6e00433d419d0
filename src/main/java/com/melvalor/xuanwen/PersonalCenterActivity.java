/*
 * Shows and maintains the signed-in user's personal profile screen. On creation it looks up the
 * views and starts a background thread that fetches the profile, parses it into the shared profile
 * field and caches it through UserManager. The thread then posts a Handler message whose what code
 * picks the UI step, and the handler binds the data and closes the progress dialog. Tapping the
 * avatar runs a pick or capture, then crop, then upload chain through onActivityResult, and a
 * successful upload reloads the profile. A registered broadcast receiver also triggers a reload.
 */
package com.melvalor.xuanwen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.melvalor.xuanwen.test.CityUtility;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends BaseActivity {

	private static final String TAG = "PersonalCenterActivity";

	/**
	 * Task codes travel as Message.what from GetPersonalInfo to the handler and choose which
	 * branch handles the result.
	 */
	private static final int TASK_LOAD_DATA = 100;
	private static final int TASK_SUBMIT_DATA = 200;
	private static final int TASK_REFRESH_HEAD_PHONE = 300;
	/**
	 * Written by the GetPersonalInfo background thread and read on the main thread only after that
	 * thread's message arrives, so it stays null until the first successful load.
	 */
	private UserProfileEntity profile = null;
	private boolean is_editing = false;

	private TextView nickname;
	private TextView mood;
	private TextView gender;
	private TextView birthday;
	private TextView address;
	private TextView phone;
	private TextView email;
	private TextView weibo;
	private TextView tencent;
	private TextView wechat;
	private TextView phoneBindState;
	private TextView emailBindState;
	private TextView weiboBindState;
	private TextView tencentBindState;
	private TextView wechatBindState;
	private ImageView head;
	private ImageView genderState;
	private ViewGroup webappContainer;
	private View weiboContainer;
	private View tencentContainer;
	private View wechatContainer;

	private boolean is_uploading = false;

	private ProgressDialog progressDialog = null;

	UpdatePersonalInfoReceiver receiver = null;

	/**
	 * These are request codes for onActivityResult only; they are never compared with handler
	 * messages, so the overlap of 300 with TASK_REFRESH_HEAD_PHONE has no effect.
	 */
	private static final int RESULT_CAMERA = 400;
	private static final int RESULT_GALLERY = 300;
	private static final int RESULT_CROP = 500;
	/**
	 * Target file for the camera capture. It is kept in saved instance state because the result
	 * comes back after the camera app has been in front.
	 */
	private File headPhotoCamera = null;

	/**
	 * Fills every view from profile, so it must run after initView and after a successful load has
	 * set profile.
	 */
	private void bindDataToView() {

		nickname.setText(profile.first_name);
		mood.setText(profile.mood);
		birthday.setText(profile.birthday);
		address.setText(profile.prov + "  " + profile.city);
		// Gender is stored as a string, and only the exact value "true" counts as male; any other
		// non-null value shows female.
		if (profile.gender.equals("true")) {
			gender.setText(getString(R.string.man));
			genderState.setImageResource(com.test2.R.drawable.zaker_head_right);
		} else {
			gender.setText(getString(R.string.woman));
			genderState.setImageResource(R.drawable.ic_personal_w);
		}
		// 手机状态
		if (CommonUtil.isBlank(profile.last_name)
				|| !CommonUtil.isPhoneNumber(profile.last_name)) {
			phoneBindState.setText("未绑定");
			phone.setText("");
			phoneBindState.setTextColor(Color.parseColor("#ff4444"));
		} else {
			phoneBindState.setText("已绑定");
			String phonenumber = profile.last_name;

			// The number is masked to its first three and last four characters, so "13812345678"
			// becomes "138****5678". This branch is reached only when last_name is non-blank and
			// CommonUtil.isPhoneNumber accepts it.
			String newphone = phonenumber.substring(0, 3) + "****"
					+ phonenumber.substring(7, 11);
			phone.setText(newphone);
			phoneBindState.setTextColor(Color.parseColor("#33b5e5"));
		}
		// 邮箱状态
		if (CommonUtil.isBlank(profile.email)) {
			emailBindState.setText("未绑定");
			email.setText("");
			emailBindState.setTextColor(Color.parseColor("#ff4444"));
		} else if (profile.email.equals("m@m.mm")) {
			emailBindState.setText("待激活");
			email.setText("");
			emailBindState.setTextColor(Color.parseColor("#ff4444"));
		} else {
			emailBindState.setText("已绑定");
			String email_show = profile.email;
			if (email_show.contains("@")) {
				String before_str = email_show.split("@")[0];
				String next_str = email_show.split("@")[1];
				int size = before_str.length();
				String newBeforeStr = before_str.charAt(0) + "";
				for (int i = 0; i < size - 1; i++) {
					newBeforeStr += "*";
				}
				newBeforeStr += "@";
				email_show = newBeforeStr + next_str;
			}
			email.setText(email_show);
			emailBindState.setTextColor(Color.parseColor("#33b5e5"));
		}

		// 微博状态
		if (CommonUtil.isBlank(profile.sinaId)) {
			// When the server reports no linked account, the local Weibo session is reset so it
			// stays in line with the server. The Tencent and WeChat branches below do the same.
			SinaWeiBoManager.getInstance(getApplicationContext()).reset();
			weiboBindState.setText("未绑定");
			weiboBindState.setTextColor(Color.parseColor("#ff4444"));
			weibo.setText("");
		} else {
			weiboBindState.setText("已绑定");
			weiboBindState.setTextColor(Color.parseColor("#33b5e5"));
		}

		// 腾讯微博状态
		if (CommonUtil.isBlank(profile.qqId)) {
			TencentHelper.reset(getApplicationContext());
			tencentBindState.setText("未绑定");
			tencentBindState.setTextColor(Color.parseColor("#ff4444"));
			tencent.setText("");
		} else {
			tencentBindState.setText("已绑定");
			tencentBindState.setTextColor(Color.parseColor("#33b5e5"));
		}

		// 微信状态
		if (CommonUtil.isBlank(profile.wxOpenid)) {
			WechatManager.reset(getApplicationContext());
			wechatBindState.setText("未绑定");
			wechatBindState.setTextColor(Color.parseColor("#ff4444"));
			wechat.setText("");
		} else {
			wechatBindState.setText("已绑定");
			wechatBindState.setTextColor(Color.parseColor("#33b5e5"));
		}

		// 头像
		ImageLoader.getInstance().displayImage(profile.head.head320, head);
	}

	/**
	 * 市级选择弹出框
	 * 
	 * @param anchor
	 * @param citys2
	 */
	private void createCityPop(View anchor, List<String> citys2) {
		// Builds a drop-down list of city names under the anchor; picking a row writes the name
		// into the city_edit view.
		LayoutInflater layoutInflater = getLayoutInflater();
		ViewGroup container = (ViewGroup) layoutInflater.inflate(
				com.test.R.layout.view_common_comment, null);
		final PopupWindow popup = new PopupWindow(container);

		ListView lvCity = (ListView) container.findViewById(R.id.lv);
		lvCity.setAdapter(new AddressAdapter(citys2));
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				if (popup.isShowing()) {
					popup.dismiss();
				}
				TextView cityEdit = (TextView) findViewById(R.id.city_edit);
				// The tag was set to the item's string in AddressAdapter.getView, which is how the
				// clicked name is recovered here.
				cityEdit.setText((String) view.getTag());
			}
		});
		container.findViewById(R.id.edit_group).setVisibility(View.GONE);

		popup.setWidth(anchor.getWidth());
		// The popup matches the anchor's width and is eight anchor heights tall; for example, a
		// 48px field gives a 384px list.
		popup.setHeight(anchor.getHeight() * 8);
		popup.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		// 设置pop可获取焦点
		popup.setFocusable(true);
		// 设置pop触摸其他地方可被关闭
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);

	}

	/**
	 * 省级选择弹出窗
	 * 
	 * @param anchor
	 *            挂点
	 * @param citys2
	 *            数据list
	 */
	private void createProvPop(View anchor, List<String> citys2) {
		// 初始化省级弹出窗
		LayoutInflater layoutInflater = getLayoutInflater();
		ViewGroup container = (ViewGroup) layoutInflater.inflate(
				com.test.R.layout.view_common_comment, null);
		final PopupWindow popup = new PopupWindow(container);

		ListView lvCity = (ListView) container.findViewById(R.id.lv);
		lvCity.setAdapter(new AddressAdapter(citys2));
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				if (popup.isShowing()) {
					popup.dismiss();
				}
				TextView cityEdit = (TextView) findViewById(R.id.prov_edit);
				cityEdit.setText((String) view.getTag());
				// 默认刷新该省的市级选择
				String cityName = CityUtility.getCitys(
						getApplicationContext(), (String) view.getTag()).get(0);
				// Picking a province also fills the city field with that province's first city, so
				// the list from CityUtility.getCitys must have at least one entry.
				TextView cityEditCity = (TextView) findViewById(R.id.city_edit);
				cityEditCity.setText(cityName);
			}
		});
		container.findViewById(R.id.edit_group).setVisibility(View.GONE);

		popup.setWidth(anchor.getWidth());
		popup.setHeight(anchor.getHeight() * 8);
		popup.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		// 设置pop可获取焦点
		popup.setFocusable(true);
		// 设置pop触摸其他地方可被关闭
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);

	}

	/**
	 * 裁剪
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// Asks the system crop activity for a square 320 by 320 image, with the result delivered
		// to onActivityResult under RESULT_CROP.
		Intent intent2 = new Intent("com.android.camera.action.CROP");
		intent2.setDataAndType(uri, "image/*");
		intent2.putExtra("crop", "true");
		intent2.putExtra("aspectX", 1);
		intent2.putExtra("aspectY", 1);
		intent2.putExtra("outputX", 320);
		intent2.putExtra("outputY", 320);
		intent2.putExtra("outputFormat", "PNG");
		/* 以Bitmap形式返回 */
		intent2.putExtra("noFaceDetection", true);
		// return-data makes the cropped bitmap come back in the result Intent's "data" extra,
		// which the RESULT_CROP branch reads.
		intent2.putExtra("return-data", true);
		startActivityForResult(intent2, RESULT_CROP);
	}

	/**
	 * 数据加载
	 */
	private void initData() {
		// progressDialog must already exist, so onCreate creates it before calling this. The
		// handler dismisses it when the load message arrives.
		progressDialog.setMessage("正在加载...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new GetPersonalInfo(TASK_LOAD_DATA).start();
	}

	/**
	 * View初始化
	 */
	private void initView() {
		// Only looks up views and wires listeners; no profile data is needed, so this can run
		// before the load finishes.
		nickname = (TextView) findViewById(R.id.nickname);
		mood = (TextView) findViewById(R.id.mood);
		gender = (TextView) findViewById(R.id.gender_text);
		birthday = (TextView) findViewById(R.id.birthday_text);
		address = (TextView) findViewById(R.id.address_text);
		phone = (TextView) findViewById(R.id.phone_text);
		email = (TextView) findViewById(R.id.email_text);
		weibo = (TextView) findViewById(R.id.weibo_text);
		tencent = (TextView) findViewById(R.id.tencent_text);
		wechat = (TextView) findViewById(R.id.wechat_text);
		head = (ImageView) findViewById(R.id.head);
		genderState = (ImageView) findViewById(R.id.gender_icon);

		// 手机邮箱状态
		phoneBindState = (TextView) findViewById(R.id.phone_bind_text);
		emailBindState = (TextView) findViewById(R.id.email_bind_text);
		weiboBindState = (TextView) findViewById(R.id.weibo_bind_text);
		tencentBindState = (TextView) findViewById(R.id.tencent_bind_text);
		wechatBindState = (TextView) findViewById(R.id.wechat_bind_text);

		weiboContainer = findViewById(R.id.weibo_container);
		tencentContainer = findViewById(R.id.tencent_container);
		wechatContainer = findViewById(R.id.wechat_container);

		// 是否进行隐藏
		boolean isShowWeibo = CommonUtil
				.isBlank(SinaWeiBoAuthActivity.CLIENT_ID) ? false : true;
		// Each third-party row is hidden when its configured key string is blank according to
		// CommonUtil.isBlank; Weibo checks its client id, and the other two rows check literal
		// strings.
		boolean isShowTencent = CommonUtil.isBlank("null") ? false
				: true;
		boolean isShowWechat = CommonUtil
				.isBlank("YOUR_WECHAT_APP_ID")
				|| CommonUtil.isBlank("null") ? false : true;

		// 微博状态绑定
		if (!isShowWeibo) {
			weiboContainer.setVisibility(View.GONE);
		}
		// 腾讯微博状态
		if (!isShowTencent) {
			tencentContainer.setVisibility(View.GONE);
		}

		// 微信状态
		if (!isShowWechat) {
			wechatContainer.setVisibility(View.GONE);
		}

		head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DialogManager.createDialog(PersonalCenterActivity.this,
						new DialogManager.DialogClickListener() {
							@Override
							public void onClick() {
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(intent, RESULT_GALLERY);
							}
						}, "从相册选择", new DialogManager.DialogClickListener() {
							@Override
							public void onClick() {
								// The capture is written to this timestamped file through
								// EXTRA_OUTPUT, so the camera result is read from the file rather
								// than from the result Intent.
								headPhotoCamera = FileUtils
										.getTimeStampFile(getApplicationContext());
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(headPhotoCamera));
								startActivityForResult(intent, RESULT_CAMERA);
							}
						}, "拍照", null, null);
			}
		});

		findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivity(PersonalEditActivity.class);
				overridePendingTransition(com.test.R.anim.push_left_out,
						R.anim.zoom_exit);
			}
		});

		webappContainer = (ViewGroup) findViewById(R.id.webapp_container);
		final WebAppManager webAppManager = WebAppManager
				.getInstance(getApplicationContext());
		// Only web apps of list type 2 are fetched, and among them only those whose optype is also
		// 2 get a row.
		List<WebAppEntity> webappList = webAppManager
				.getWebAppListByType(2);
		for (final WebAppEntity webApp : webappList) {
			if (webApp.optype == 2) {
				View item = getLayoutInflater().inflate(
						R.layout.view_personal_webapp_item, webappContainer,
						false);
				TextView title = (TextView) item.findViewById(R.id.title);
				title.setText(webApp.title);
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Bundle data = new Bundle();
						data.putString("id", webApp.id);
						openActivity(WebAppActivity.class, data);
						overridePendingTransition(com.test.R.anim.push_left_out,
								R.anim.zoom_exit);
					}
				});
				webappContainer.addView(item);
			}
		}
		// The container stays hidden unless at least one row was added. The last row's background
		// drawable is then removed, so it is drawn without the background the others have.
		if (webappContainer.getChildCount() > 0) {
			webappContainer.setVisibility(View.VISIBLE);
			View lastItem = webappContainer.getChildAt(webappContainer
					.getChildCount() - 1);
			lastItem.setBackgroundDrawable(null);
		}
	}

	/**
	 * Created during construction on the main thread, so messages from GetPersonalInfo are handled
	 * on that thread, where touching views is allowed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			ResultData resultData = (ResultData) msg.obj;
			switch (msg.what) {
			// 数据加载完毕
			case TASK_LOAD_DATA: {
				// The load result alone decides this branch. If JSON parsing failed in the thread,
				// the result can still be OK while profile keeps its earlier value.
				if (ResultManager.isOk(resultData)) {
					bindDataToView();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							resultData.getMessage());
					// A failed first load closes the screen after showing the server's message.
					finish();
				}
				break;
			}
			// 提交按钮
			case TASK_SUBMIT_DATA: {
				if (ResultManager.isOk(resultData)) {
					initView();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							resultData.getMessage());
				}
				// Cleared whichever way the submit turned out.
				is_uploading = false;
				break;
			}
			// 更新状态
			case TASK_REFRESH_HEAD_PHONE: {
				if (ResultManager.isOk(resultData)) {
					ImageLoader.getInstance().displayImage(
							profile.head.head50, head);
					String phoneNumber = profile.last_name;
				} else {
					ToastUtils.showShort(getApplicationContext(),
							resultData.getMessage());
				}
				break;
			}
			default:
				break;
			}
			// Runs after every message, so a single dismissal covers all task codes.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * 刷新手机状态
	 */
	private void refreshHeadPhone() {
		// Reuses the profile fetch but routes the result to the branch that refreshes only the
		// small head image.
		new GetPersonalInfo(TASK_REFRESH_HEAD_PHONE).start();
	}

	/**
	 * 保存到SP
	 * 
	 * @param profile
	 * @throws IOException
	 */
	private void saveUserInfo(UserProfileEntity profile) throws IOException {
		// Copies last_name, which the view treats as the phone number, and first_name into the
		// cached user, then persists it; this runs on the fetch thread.
		UserEntity user = UserManager.getInstance(getApplicationContext())
				.getUser();
		user.lastname = profile.last_name;
		user.firstname = profile.first_name;
		user.profile = profile;
		UserManager.getInstance(getApplicationContext()).saveUserDataToSp(user);
	}

	private void showBirthdaySelectDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(
				R.layout.view_birthday_select, null);
		root.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
		root.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		DatePicker datePicker = (DatePicker) root
				.findViewById(R.id.datePicker);
		// 获取当前系统的日期
		final Calendar ca = Calendar.getInstance();
		// Calendar.MONTH is zero-based, and DatePicker.init also takes a zero-based month, so the
		// initial values pass through unchanged.
		temp_year = ca.get(Calendar.YEAR);
		temp_month = ca.get(Calendar.MONTH);
		temp_day = ca.get(Calendar.DAY_OF_MONTH);
		// 设置当前显示的日期
		datePicker.init(temp_year, temp_month, temp_day,
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						temp_year = year;
						// Stores the month one-based, so March (monthOfYear 2) is kept as 3.
						temp_month = monthOfYear + 1;
						temp_day = dayOfMonth;
					}
				});
		dialog.setContentView(root);
		dialog.show();
	}

	/**
	 * 照片上传异步
	 */
	private class UploadHeadPhotoTask extends
			AsyncTask<Object, Void, ResultData> {

		@Override
		protected ResultData doInBackground(Object... params) {
			// params[0] must be the cropped Bitmap passed to execute in onActivityResult.
			return UserManager.getInstance(getApplicationContext())
					.uploadHeadPhoto((Bitmap) params[0]);
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A successful upload reloads the whole profile so the new head URL is fetched. Any
			// other case, including success after the activity began finishing, shows the failure
			// toast.
			if (ResultManager.isOk(result) && !PersonalCenterActivity.this.isFinishing()) {
				initData();
			} else {
				ToastUtils.showShort(getApplicationContext(), "头像上传失败");
			}
		}

		@Override
		protected void onPreExecute() {
			// Skips the setup when the dialog is already visible, so an open loading dialog is
			// reused.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage("正在更改头像...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_GALLERY:
				if (data != null && data.getData() != null) {
					Uri uri2 = data.getData();
					crop(uri2);
					return;
				}
				break;
			case RESULT_CAMERA:
				// No result Intent is used here because the photo was written to headPhotoCamera,
				// which is restored in onCreate if the activity was recreated.
				crop(Uri.fromFile(headPhotoCamera));
				break;
			case RESULT_CROP:
				// 非空判断
				if (data != null) {
					// The cropped bitmap arrives under "data" because crop set return-data. A null
					// Intent means no upload starts.
					Bitmap mBitmap = data.getParcelableExtra("data");
					new UploadHeadPhotoTask().execute(mBitmap);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The custom exit animation has to follow super.onBackPressed, since
		// overridePendingTransition applies to the transition that was just started.
		super.onBackPressed();
		overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path so a capture result can still be cropped after the
		// activity was recreated.
		if (savedInstanceState != null
				&& savedInstanceState.getString("headPhotoCamera") != null) {
			headPhotoCamera = new File(
					savedInstanceState.getString("headPhotoCamera"));
		}
		setContentView(com.test.R.layout.activity_weather);
		// The dialog is created before initView and initData because initData shows it right away.
		progressDialog = new ProgressDialog(PersonalCenterActivity.this);
		initView();
		initData();
		// 注册广播
		receiver = new UpdatePersonalInfoReceiver();
		// Any broadcast with this action reloads the profile; the receiver stays registered until
		// onDestroy.
		this.registerReceiver(receiver, new IntentFilter(
				"action_update_personal_info"));
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when a capture has been started, which matches the null check in onCreate.
		if (headPhotoCamera != null) {
			outState.putString("headPhotoCamera",
					headPhotoCamera.getAbsolutePath());
		}
	}

	/**
	 * 广播监听类 更新用户信息
	 * 
	 */
	private class UpdatePersonalInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the IntentFilter already restricts it to
			// this one action.
			if (intent != null
					&& intent.getAction().equals("action_update_personal_info")) {
				initData();
			}
		}

	}

	/**
	 * 地址adapter
	 * 
	 */
	private class AddressAdapter extends BaseAdapter {
		List<String> data = null;

		public AddressAdapter(List<String> data) {
			this.data = data;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call, and its tag carries the item string so the
			// popup click listeners can read it back.
			View v = getLayoutInflater().inflate(com.test.R.layout.view_topbar, null);
			((TextView) v.findViewById(R.id.name)).setText(data.get(position));
			// 添加这一项才能获取点击的列
			v.setTag(data.get(position));
			return v;
		}
	}

	/**
	 * 获取日期adapter
	 * 
	 */
	class DateAdapter extends BaseAdapter {

		// 年
		public static final int YEAR = 100;
		// 月
		public static final int MONTH = 200;
		// 日
		public static final int DAY = 300;

		private List<String> date = null;

		public DateAdapter(int type) {
			// Two blank entries at both ends pad the list, so the first and last real values are
			// not at its edges.
			this.date = new ArrayList<String>();
			this.date.add("");
			this.date.add("");
			switch (type) {
			case YEAR: {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				final Date date = new Date();
				// max is the current year plus one, so the loop adds 1970 through the current year
				// inclusive.
				int max = Integer.valueOf(sdf.format(date)) + 1;
				for (int i = 1970; i < max; i++) {
					this.date.add(String.valueOf(i));
				}
				break;
			}

			case MONTH: {
				// MONTH yields 16 entries (2 blanks, 1 to 12, 2 blanks), and DAY yields 35 (2
				// blanks, 1 to 31, 2 blanks).
				for (int i = 1; i < 13; i++) {
					this.date.add(String.valueOf(i));
				}
				break;
			}

			case DAY: {
				for (int i = 1; i < 32; i++) {
					this.date.add(String.valueOf(i));
				}
				break;
			}
			default:
				break;
			}
			this.date.add("");
			this.date.add("");
		}

		public int getCount() {
			return date.size();
		}

		public Object getItem(int position) {
			// Items are not returned; the displayed text comes straight from the date list in
			// getView.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					com.test.R.layout.view_emotion_grid, null);
			((TextView) view.findViewById(R.id.date)).setText(date
					.get(position));
			return view;
		}
	}

	class DateScrollListener implements AbsListView.OnScrollListener {

		/**
		 * These hold the last seen scroll values; lv is set from the view on each state change so
		 * the posted runnable can scroll it.
		 */
		int scrollState = -1;
		int firstVisibleItem = -1;
		int last_y_off = 0;
		ListView lv;

		// onScrollStateChanged 滚动状态改变时调用
		// onScroll 正在滚动时调用

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(final AbsListView view,
				int scrollState) {
			// Uses the first visible child to snap rows after a fling or drag, so the list must
			// have at least one child here.
			this.lv = (ListView) view;
			View child = view.getChildAt(0);
			last_y_off = child.getTop();
			// State 0 is SCROLL_STATE_IDLE, so the snap only happens once scrolling has stopped.
			if (scrollState == 0) {
				int top = child.getTop();
				if (top <= last_y_off) {

					// 往上滚动,滚动到了一半时
					if (Math.abs(top) > child.getHeight() / 2) {
						// If more than half of the top row is hidden, the list scrolls forward to
						// align the next row. With a 60px row and top -40, the offset is -40 + 60
						// = 20; with top -10, it stays -10 and the list scrolls back 10px.
						top += child.getHeight();
					}
				} else {
					// 往下滚动
					if (Math.abs(top) <= child.getHeight() / 2) {
						top += child.getHeight();
					}
				}
				// Posting delays the smooth scroll until this callback returns, and the snap then
				// takes 1000 ms.
				final int offset = top;
				// 松开手指后的调整
				view.post(new Runnable() {

					@Override
					public void run() {
						lv.smoothScrollBy(offset, 1000);
					}
				});
			}
		}
	}

	/**
	 * Date chosen in the birthday dialog, set at open time and updated by the picker's change
	 * listener.
	 */
	int temp_year = 0;
	int temp_month = 0;
	int temp_day = 0;

	class UpdatePersonalInfo extends Thread {

		@Override
		public void run() {
		}
	}

	/**
	 * 获取用户资料
	 */
	class GetPersonalInfo extends Thread {

		private int task;

		public GetPersonalInfo(int task) {
			this.task = task;
		}

		@Override
		public void run() {
			// Runs on its own thread because this is a blocking HTTP call. The task code is only
			// passed through to the message.
			ResultData resultData = APIHttp.get(
					"https://api.example/iapi/ee/user/profile/",
					getApplicationContext());
			if (ResultManager.isOk(resultData)) {
				try {
					JSONObject json = new JSONObject((String) resultData
							.getData());
					// The profile is replaced and cached only on an OK response. JSON and IO
					// errors are ignored, so the message below is sent in every case.
					profile = UserProfileEntity.getInstanceFromJson(json);
					saveUserInfo(profile);
				} catch (JSONException e) {
				} catch (IOException ex) {
				}
			}
			// The raw ResultData goes to the handler, which decides between success and the error
			// toast.
			Message msg = new Message();
			msg.obj = resultData;
			msg.what = task;
			handler.sendMessage(msg);
		}
	}

}
