/*
 * Lets the signed-in user view and edit a profile: avatar, gender, birthday, province and city,
 * plus the phone, email, weibo, tencent and wechat account links. onCreate takes the cached
 * profile from UserManager and initView fills every view from it. PersonalEditTask either reloads
 * the profile from the server, then caches it and re-runs initView, or submits gender, birthday,
 * province and city. An avatar change goes from gallery or camera through the system crop screen
 * to UploadHeadPhotoTask and then a reload. Binding and unbinding run ThirdPartyLoginTask and
 * reload on success, and the profile is also reloaded on each resume after the first pause.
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
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.ui.ReSettingUserAfterDebindActivity;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.xuanwen.asynctask.ThirdPartyLoginTask;
import com.melvalor.xuanwen.asynctask.ThirdPartyLoginTask.CompleteListener;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.melvalor.xuanwen.test.CityUtility;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 个人信息修改
 */
public class PersonalEditActivity extends BaseActivity implements OnClickListener {

	/**
	 * Log tag used when a profile reload fails to parse.
	 */
	private static final String TAG = "PersonalEditActivity";

	/** 读取个人信息 */
	private static final int TASK_REFRESH_DATA = 100;

	/** 提交个人信息 */
	private static final int TASK_SUBMIT_DATA = 200;

	/** 从相册返回 */
	private static final int RESULT_GALLERY = 300;

	/** 从拍摄返回 */
	private static final int RESULT_CAMERA = 400;

	/** 从剪切返回 */
	private static final int RESULT_CROP = 500;

	/** 微博解绑后重设账号 */
	private static final int RESULT_RESETTING_USER_WEIBO = 600;

	/** 腾讯解绑后重设账号 */
	private static final int RESULT_RESETTING_USER_TENCENT = 700;

	/** 微信解绑后重设账号 */
	private static final int RESULT_RESETTING_USER_WECHAT = 800;


	private ImageView head = null;

	private TextView nickname = null;

	private TextView mood = null;

	private TextView birthday = null;

	private TextView city = null;

	private TextView prov = null;

	private TextView phone = null;

	private TextView email = null;

	private TextView weibo = null;

	private TextView tencent = null;

	private TextView wechat = null;

	private ToggleButton genderToggle = null;

	private TextView phoneBindState = null;

	private TextView emailBindState = null;

	private TextView weiboBindState = null;

	private TextView tencentBindState = null;

	private TextView wechatBindState = null;

	/**
	 * Profile currently on screen; each successful reload replaces it, and initView reads it, so
	 * it must be non-null whenever initView runs.
	 */
	private UserProfileEntity profile = null;

	/**
	 * Stays true until the first onPause, so the onResume that follows onCreate does not start a
	 * second load of data that initView has just shown.
	 */
	private boolean isFirstShown = true;

	/**
	 * Registered in onCreate only when a profile exists; it receives the local broadcast that ends
	 * the wechat authorisation.
	 */
	private PersonalEditBroadcastReceiver personalEditBroadcastReceiver = null;

	/**
	 * Target file for the camera shot; it is kept in saved state so the RESULT_CAMERA branch can
	 * still find it if the activity is recreated while the camera is open.
	 */
	private File headPhotoCamera = null;

	/**
	 * Shows the cities of the chosen province in a drop-down under the anchor view; picking a row
	 * writes the row's tag, the city name that AddressAdapter sets, into the city field.
	 */
	private void createCityPop(final View anchor, final List<String> citys) {

		final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.view_common_comment, null);

		final PopupWindow pop = new PopupWindow(layout);

		final ListView list = (ListView) layout.findViewById(com.melvalor.kaoke.a287.R.id.lv);
		list.setAdapter(new AddressAdapter(citys));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				city.setText((String) view.getTag());
			}
		});
		// The shared layout has an edit area that this list does not use, so it is hidden.
		layout.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setVisibility(View.GONE); 

		pop.setWidth(anchor.getWidth());
		// The height is eight anchor heights, so a 48 px field gives a 384 px list.
		pop.setHeight(anchor.getHeight() * 8);

		// Together with focusable and outside-touchable, a background drawable lets a touch
		// outside the window dismiss it.
		pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(anchor);
	}

	/**
	 * Same drop-down as createCityPop, but the list holds provinces; picking one also resets the
	 * city.
	 */
	private void createProvPop(final View anchor, final List<String> provs) {
		final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.view_common_comment, null);
		final PopupWindow pop = new PopupWindow(layout);

		final ListView list = (ListView) layout.findViewById(com.melvalor.kaoke.a287.R.id.lv);
		list.setAdapter(new AddressAdapter(provs));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				prov.setText((String) view.getTag());
				//默认取第一个城市
				final List<String> citys = CityUtility.getCitys(getApplicationContext(), (String) view.getTag());
				// The city is forced to the new province's first city so the pair stays
				// consistent; this needs getCitys to return at least one entry.
				city.setText(citys.get(0));
			}
		});
		layout.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setVisibility(View.GONE); 

		pop.setWidth(anchor.getWidth());
		pop.setHeight(anchor.getHeight() * 8);

		pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(anchor);
	}

	/**
	 * Launches the system crop screen for a 1:1, 320×320 PNG; return-data makes the cropped Bitmap
	 * come back in the "data" extra, which the RESULT_CROP branch reads.
	 */
	private void crop(final Uri uri) {
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("outputFormat", "PNG");
		intent.putExtra("noFaceDetection", true); 
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_CROP);
	}

	/**
	 * Looks up every view, hides disabled account rows, binds click handlers and fills all fields
	 * from profile; it runs again after every reload, so it has to be safe to repeat.
	 */
	private void initView() {
		head = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.head);
		nickname = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.nickname);
		mood = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.mood);
		birthday = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.birth_text);
		prov = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.prov_edit);
		city = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.city_edit);
		phone = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.phone_text);
		email = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.email_text);
		weibo = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.weibo_text);
		tencent = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.tencent_text);
		wechat = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.wechat_text);
		genderToggle = (ToggleButton) findViewById(com.melvalor.kaoke.a287.R.id.gender_toggle);
		phoneBindState = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.phone_bind_text);
		emailBindState = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.email_bind_text);
		weiboBindState = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.weibo_bind_text);
		tencentBindState = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.tencent_bind_text);
		wechatBindState = (TextView)findViewById(com.melvalor.kaoke.a287.R.id.wechat_bind_text);
		final boolean isWeiboEnabled = CommonUtil.isBlank(SinaWeiBoAuthActivity.CLIENT_ID) ? false : true;
		final boolean isTencentEnabled = CommonUtil.isBlank("null") ? false : true;
		final boolean isWechatEnabled = CommonUtil.isBlank("YOUR_WECHAT_APP_ID") || CommonUtil.isBlank("null") ? false : true;
		// A row is hidden whenever the flag for that account is false, which also removes its
		// click target.
		if(!isWeiboEnabled) {
			findViewById(com.melvalor.kaoke.a287.R.id.change_weibo).setVisibility(View.GONE);
		}
		if(!isTencentEnabled) {
			findViewById(com.melvalor.kaoke.a287.R.id.change_tencent).setVisibility(View.GONE);
		}
		if(!isWechatEnabled) {
			findViewById(com.melvalor.kaoke.a287.R.id.change_wechat).setVisibility(View.GONE);
		}

		findViewById(com.melvalor.kaoke.a287.R.id.change_head).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_sys_head).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_mood).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_nickname).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_gender).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_birth).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.prov_edit).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.city_edit).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_phone).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_weibo).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_email).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_tencent).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a287.R.id.change_wechat).setOnClickListener(this);
		nickname.setText(profile.first_name);
		mood.setText(profile.mood);
		birthday.setText(profile.birthday); 
		prov.setText(profile.prov);
		city.setText(profile.city);
		// Gender is stored as the string "true" or "false", the same strings the save button
		// submits.
		genderToggle.setChecked(profile.gender.equals("true"));

		// The phone number is kept in last_name; it counts as bound only when that value passes
		// isPhoneNumber.
		if (!CommonUtil.isBlank(profile.last_name) && CommonUtil.isPhoneNumber(profile.last_name)) {
			phoneBindState.setText("修改绑定");
			final String _phone = profile.last_name;
			// Masks the middle digits; "12345678901" becomes "123" + "****" + "8901". The
			// substring calls need at least 11 characters.
			final String phone_show = _phone.substring(0, 3) + "****" + _phone.substring(7, 11);
			phone.setText(phone_show);
			phoneBindState.setTextColor(Color.parseColor("#33b5e5"));
		} else {
			phoneBindState.setText("未绑定");
			phone.setText("");
			phoneBindState.setTextColor(Color.parseColor("#ff4444"));
		}

		if (!CommonUtil.isBlank(profile.email)) {
			// An email equal to this literal is shown as pending activation, with an empty
			// address, not as bound.
			if (profile.email.equals("m@m.mm")) {
				emailBindState.setText("待激活");
				email.setText("");
				emailBindState.setTextColor(Color.parseColor("#ff4444"));
			} else {
				emailBindState.setText("已绑定");
				email.setText(profile.email);
				emailBindState.setTextColor(Color.parseColor("#33b5e5"));
			}
		} else {
			emailBindState.setText("未绑定");
			email.setText("");
			emailBindState.setTextColor(Color.parseColor("#ff4444"));
		}

		// Each account row is blue "已绑定" when its profile id is non-blank and red "未绑定" with
		// cleared text otherwise.
		if(!CommonUtil.isBlank(profile.sinaId)) {
			weiboBindState.setText("已绑定");
			weiboBindState.setTextColor(Color.parseColor("#33b5e5"));
		}else{
			// The local weibo manager is reset whenever the profile shows no weibo link.
			SinaWeiBoManager.getInstance(this.getApplicationContext()).reset();
			weiboBindState.setText("未绑定");
			weiboBindState.setTextColor(Color.parseColor("#ff4444"));
			weibo.setText("");
		}

		if(!CommonUtil.isBlank(profile.qqId)) {
			tencentBindState.setText("已绑定");
			tencentBindState.setTextColor(Color.parseColor("#33b5e5"));
		}else {
			tencentBindState.setText("未绑定");
			tencentBindState.setTextColor(Color.parseColor("#ff4444"));
			tencent.setText("");
		}

		if(!CommonUtil.isBlank(profile.wxOpenid)) {
			wechatBindState.setText("已绑定");
			wechatBindState.setTextColor(Color.parseColor("#33b5e5"));
		}else {
			wechatBindState.setText("未绑定");
			wechatBindState.setTextColor(Color.parseColor("#ff4444"));
			wechat.setText("");
		}
		// Shows the small avatar URL; after an upload this changes only once a reload has replaced
		// profile.
		ImageLoader.getInstance().displayImage(profile.head.head50, head);
		
		// Configures the shared title bar: no back button or separator, a visible title, and the
		// ok button wired to save.
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.separation_line1).setVisibility(View.GONE);
		
		((TextView)findViewById(com.melvalor.kaoke.a287.R.id.title)).setText("修改信息");
		findViewById(com.melvalor.kaoke.a287.R.id.title).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
	}

	/**
	 * Opens a date picker set to the stored birthday, or to today, and writes the picked date into
	 * the birthday text only when ok is pressed; cancel leaves it unchanged.
	 */
	private void showBirthdaySelectDialog() {
		final Dialog dialog = new Dialog(this, com.melvalor.kaoke.a287.R.style.MyDialogTheme); 

		final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(com.melvalor.kaoke.a287.R.layout.view_birthday_select, null);
		layout.findViewById(com.melvalor.kaoke.a287.R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		layout.findViewById(com.melvalor.kaoke.a287.R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Numbers are not zero-padded, so 5 March 1990 becomes "1990-3-5".
				birthday.setText(temp_year + "-" + temp_month + "-" + temp_day);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		final DatePicker datePicker = (DatePicker) layout.findViewById(com.melvalor.kaoke.a287.R.id.datePicker);
		final Calendar c = Calendar.getInstance();
		temp_year = c.get(Calendar.YEAR);
		// temp_month 以 1 开始计数
		temp_month = c.get(Calendar.MONTH) + 1;
		temp_day = c.get(Calendar.DAY_OF_MONTH);
		//将用户生日在日期上显示出来
		if (!CommonUtil.isBlank(profile.birthday)) {
			final String strs[] = profile.birthday.split("-");
			// Only a value that splits into exactly three parts replaces today's date; each part
			// must parse as an integer.
			if (strs.length == 3) {
				temp_year = Integer.valueOf(strs[0]);
				temp_month = Integer.valueOf(strs[1]); 
				temp_day = Integer.valueOf(strs[2]);
			}
		}

		// DatePicker months are 0-based while temp_month is 1-based, so one is subtracted here and
		// one is added back in the listener.
		datePicker.init(temp_year, temp_month - 1, temp_day, new OnDateChangedListener() {
			@Override
			public void onDateChanged(final DatePicker view, final int _year, final int _month, final int _day) {
				temp_year = _year;
				temp_month = _month + 1;
				temp_day = _day;
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Working date for the birthday dialog, shared by its listeners; the month is 1-based (1 to
	 * 12).
	 */
	int temp_year;

	int temp_month;

	int temp_day;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_GALLERY: 
				if (data != null && data.getData() != null) {
					// The picked image is not used directly; it goes to crop, whose result arrives
					// as RESULT_CROP.
					crop(data.getData());
				}
				break;
			// Matches the request code used when the weibo authorisation screen is started from
			// onClick; returning OK then starts the bind task.
			case 301:
				// 微博授权返回，进行绑定
				final ThirdPartyLoginTask weiboBindTask = new ThirdPartyLoginTask(this);
				weiboBindTask.setCompleteListener(new CompleteListener() {
					@Override
					public void onComplete(ResultData resultData) {
						// The task may finish after the activity is closing, so its result is
						// dropped rather than starting a reload.
						if(isFinishing()) {
							return;
						}

						if(ResultManager.isOk(resultData)) {
							new PersonalEditTask().execute(TASK_REFRESH_DATA);
						} else {
							ToastUtils.showShort(getApplicationContext(), "绑定失败");
						}
					}
				});
				// The integer passed to execute is handed to ThirdPartyLoginTask; each account
				// action in this class passes its own value.
				weiboBindTask.execute(300);
				break;
			case RESULT_CAMERA: 
				// The camera wrote its picture to headPhotoCamera via EXTRA_OUTPUT, so the data
				// intent is not read here.
				crop(Uri.fromFile(this.headPhotoCamera));
				break;
			case RESULT_CROP: 
				if (data != null) {
					// The cropped Bitmap is uploaded as-is; a crop result without data does
					// nothing.
					final Bitmap photo = data.getParcelableExtra("data");
					new UploadHeadPhotoTask().execute(photo);
				}
				break;
			// After the account reset screen returns OK, the weibo row is cleared at once and a
			// reload brings the rest of the profile up to date.
			case RESULT_RESETTING_USER_WEIBO:
				weiboBindState.setText("未绑定");
				weiboBindState.setTextColor(Color.parseColor("#ff4444"));
				weibo.setText("");
				new PersonalEditTask().execute(TASK_REFRESH_DATA); 
				break;
			case RESULT_RESETTING_USER_TENCENT:
				tencentBindState.setText("未绑定");
				tencentBindState.setTextColor(Color.parseColor("#ff4444"));
				tencent.setText("");
				new PersonalEditTask().execute(TASK_REFRESH_DATA); 
				break;
			case RESULT_RESETTING_USER_WECHAT:
				wechatBindState.setText("未绑定");
				wechatBindState.setTextColor(Color.parseColor("#ff4444"));
				wechat.setText("");
				new PersonalEditTask().execute(TASK_REFRESH_DATA); 
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		// Plays the exit animation after finishing; onCreate also leaves through here when no
		// profile is cached.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	public void onClick(final View view) {
		
		// Reused only by the nickname and mood branches, which pass "task" and the current text to
		// PersonalItemEdit.
		final Bundle bundle = new Bundle();
		
		switch (view.getId()) {
		// Only gender, birthday, province and city are sent; nickname and mood are edited on their
		// own screen, and the screen closes only when the save succeeds.
		case com.melvalor.kaoke.a287.R.id.ok_btn:
			ToastUtils.showShort(getApplicationContext(), "正在保存个人信息");
			final String gender_old = profile.gender;
			final String gender_new = genderToggle.isChecked() ? "true" : "false";
			final String birthday_new = birthday.getText().toString();
			final String prov_new = prov.getText().toString();
			final String city_new = city.getText().toString();
			
			new PersonalEditTask().execute(TASK_SUBMIT_DATA, gender_new, birthday_new, prov_new, city_new);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_head:
			// Offers gallery or camera; both end in the crop screen and then the upload task.
			DialogManager.createDialog(this, new DialogClickListener() {
				@Override
				public void onClick() {
					final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					galleryIntent.setType("image/*");
					startActivityForResult(galleryIntent, RESULT_GALLERY);
				}
			}, "从相册选择", new DialogClickListener() {
				@Override
				public void onClick() {
					// A new file is created for each shot, and its path is saved in
					// onSaveInstanceState until the result arrives.
					headPhotoCamera = FileUtils.getTimeStampFile(getApplicationContext());
					final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headPhotoCamera));
					startActivityForResult(cameraIntent, RESULT_CAMERA);
				}
			}, "拍照", null, null);
			
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_sys_head:
			openActivity(HeadSelectActivity.class);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_nickname:
			bundle.putInt("task", 100);
			bundle.putString("content", profile.first_name);
			openActivity(PersonalItemEdit.class, bundle);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_mood:
			bundle.putInt("task", 200);
			bundle.putString("content", profile.mood);
			openActivity(PersonalItemEdit.class, bundle);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_gender:
			// Only the toggle changes here; the value is sent when the save button is pressed.
			genderToggle.toggle();
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_birth:
			showBirthdaySelectDialog();
			break;
			
		case com.melvalor.kaoke.a287.R.id.prov_edit:
			createProvPop(view, CityUtility.getProvs(getApplicationContext()));
			break;
			
		case com.melvalor.kaoke.a287.R.id.city_edit:
			//获取省
			final String _prov = prov.getText().toString();
			createCityPop(view, CityUtility.getCitys(getApplicationContext(), _prov));
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_phone:
			// Both branches open BindPhoneActivity; they differ only in whether a Bundle is
			// passed.
			if(CommonUtil.isBlank(profile.last_name)) {
				openActivity(BindPhoneActivity.class);
			}else {
				openActivity(BindPhoneActivity.class, new Bundle());
			}
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_email:
			openActivity(BindEmailActivity.class);
			overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			break;
			
		case com.melvalor.kaoke.a287.R.id.change_weibo:
			// With no weibo link, tapping starts authorisation; the bind happens when that screen
			// returns with request code 301.
			if(CommonUtil.isBlank(profile.sinaId)) {
				startActivityForResult(new Intent(this, SinaWeiBoAuthActivity.class), 301);
				break;
			}

			final String username = profile.username;
			// If the username's second character is '@' (for example "a@b"), the account's other
			// links decide the path: with another link still present unbinding is confirmed and
			// done directly, otherwise ReSettingUserAfterDebindActivity runs first and reports
			// back through RESULT_RESETTING_USER_WEIBO.
			if(username != null && username.length() >= 2 && "@".equals("" + username.charAt(1))) {
				if(!CommonUtil.isBlank(profile.qqId) || !CommonUtil.isBlank(profile.wxOpenid)) {
					DialogManager.createDialog(this, new DialogClickListener() {
						@Override
						public void onClick() {
							final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
							thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
								@Override
								public void onComplete(ResultData resultData) {
									if(isFinishing()) {
										return;
									}

									if(ResultManager.isOk(resultData)) {
										// After a successful unbind, the local weibo state is
										// reset and the row cleared before the reload.
										SinaWeiBoManager.getInstance(getApplicationContext()).reset();
										weiboBindState.setText("未绑定");
										weiboBindState.setTextColor(Color.parseColor("#ff4444"));
										weibo.setText("");
										new PersonalEditTask().execute(TASK_REFRESH_DATA); 
									}
								}
							});
							thirdPartyLoginTask.execute(200);
						}

					}, "解除绑定将不能进行分享等操作，要解除绑定么？");
				}else {
					final Intent intent = new Intent(this, ReSettingUserAfterDebindActivity.class);
					Bundle _bundle = new Bundle();
					_bundle.putInt("debind_task", 1);
					intent.putExtras(_bundle);
					startActivityForResult(intent, RESULT_RESETTING_USER_WEIBO);
				}
			}else {
				DialogManager.createDialog(this, new DialogClickListener() {
					@Override
					public void onClick() {
						final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
						thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
							@Override
							public void onComplete(ResultData resultData) {
								if(isFinishing()) {
									return;
								}

								if(ResultManager.isOk(resultData)) {
									SinaWeiBoManager.getInstance(getApplicationContext()).reset();
									weiboBindState.setText("未绑定");
									weiboBindState.setTextColor(Color.parseColor("#ff4444"));
									weibo.setText("");
									new PersonalEditTask().execute(TASK_REFRESH_DATA); 
								}
							}
						});
						thirdPartyLoginTask.execute(200);						
					}

				}, "解除绑定将不能进行分享等操作，要解除绑定么？");
			}
			break;
		case com.melvalor.kaoke.a287.R.id.change_tencent:
			// With no tencent link, it authorises, then loads the user info, then runs the bind
			// task; a cancel or error at either step does nothing.
			if(CommonUtil.isBlank(profile.qqId)) {
				TencentHelper.auth(this, new IUiListener() {
					@Override
					public void onComplete(Object arg0) {
						TencentHelper.refreshUserInfo(PersonalEditActivity.this, new IUiListener() {
							@Override
							public void onComplete(Object response) {
								final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
								thirdPartyLoginTask.setCompleteListener(new CompleteListener() {

									@Override
									public void onComplete(ResultData resultData) {
										if(isFinishing()) {
											return;
										}
										
										if(ResultManager.isOk(resultData)) {
											new PersonalEditTask().execute(TASK_REFRESH_DATA);
										} else {
											ToastUtils.showShort(getApplicationContext(), "绑定失败");
										}
									}
								});
								thirdPartyLoginTask.execute(400);
							}

							@Override
							public void onCancel() {	
							}

							@Override
							public void onError(UiError arg0) {
							}
						});

					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(UiError e) {
					}
				});
				break;
			}

			final String _username = profile.username;
			// Same choice as for weibo: the '@' username check plus whether weibo or wechat is
			// still linked decide between direct unbinding and the reset screen with debind_task
			// 2.
			if(_username != null && _username.length() >= 2 && "@".equals("" + _username.charAt(1))) {
				if(!CommonUtil.isBlank(profile.sinaId) || !CommonUtil.isBlank(profile.wxOpenid)) {
					DialogManager.createDialog(this, new DialogClickListener() {
						@Override
						public void onClick() {
							final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
							thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
								@Override
								public void onComplete(ResultData resultData) {
									if(isFinishing()) {
										return;
									}

									if(ResultManager.isOk(resultData)) {
										TencentHelper.reset(getApplicationContext());
										tencentBindState.setText("未绑定");
										tencentBindState.setTextColor(Color.parseColor("#ff4444"));
										tencent.setText("");
										new PersonalEditTask().execute(TASK_REFRESH_DATA); 
									}
								}
							});
							thirdPartyLoginTask.execute(600);
						}

					}, "确定要解除绑定么？");
				}else {
					final Intent intent = new Intent(this, ReSettingUserAfterDebindActivity.class);
					Bundle _bundle = new Bundle();
					_bundle.putInt("debind_task", 2);
					intent.putExtras(_bundle);
					startActivityForResult(intent, RESULT_RESETTING_USER_TENCENT);
				}
			}else {
				DialogManager.createDialog(this, new DialogClickListener() {
					@Override
					public void onClick() {
						final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
						thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
							@Override
							public void onComplete(ResultData resultData) {
								if(isFinishing()) {
									return;
								}

								if(ResultManager.isOk(resultData)) {
									TencentHelper.reset(getApplicationContext());
									tencentBindState.setText("未绑定");
									tencentBindState.setTextColor(Color.parseColor("#ff4444"));
									tencent.setText("");
									new PersonalEditTask().execute(TASK_REFRESH_DATA); 
								}
							}
						});
						thirdPartyLoginTask.execute(600);						
					}

				}, "确定要解除绑定么？");
			}
			break;
		case com.melvalor.kaoke.a287.R.id.change_wechat:
			// Starting wechat authorisation returns nothing here; success is delivered later as
			// the local broadcast handled by PersonalEditBroadcastReceiver.
			if(CommonUtil.isBlank(profile.wxOpenid)) {
				//触发微信授权流程
				WechatManager.startAuth(this.getApplicationContext());
				break;
			}

			final String _account = profile.username;
			// Same choice as for the other accounts: the '@' check plus whether weibo or tencent
			// is still linked decide between direct unbinding and the reset screen with
			// debind_task 3.
			if(_account != null && _account.length() >= 2 && "@".equals("" + _account.charAt(1))) {
				if(!CommonUtil.isBlank(profile.sinaId) || !CommonUtil.isBlank(profile.qqId)) {
					DialogManager.createDialog(this, new DialogClickListener() {
						@Override
						public void onClick() {
							final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
							thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
								@Override
								public void onComplete(ResultData resultData) {
									if(isFinishing()) {
										return;
									}

									if(ResultManager.isOk(resultData)) {
										WechatManager.reset(getApplicationContext());
										wechatBindState.setText("未绑定");
										wechatBindState.setTextColor(Color.parseColor("#ff4444"));
										wechat.setText("");
										new PersonalEditTask().execute(TASK_REFRESH_DATA); 
									}
								}
							});
							thirdPartyLoginTask.execute(900);
						}

					}, "确定要解除绑定么？");
				}else {
					final Intent intent = new Intent(this, ReSettingUserAfterDebindActivity.class);
					Bundle _bundle = new Bundle();
					_bundle.putInt("debind_task", 3);
					intent.putExtras(_bundle);
					startActivityForResult(intent, RESULT_RESETTING_USER_WECHAT);
				}
			}else {
				DialogManager.createDialog(this, new DialogClickListener() {
					@Override
					public void onClick() {
						final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
						thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
							@Override
							public void onComplete(ResultData resultData) {
								if(isFinishing()) {
									return;
								}

								if(ResultManager.isOk(resultData)) {
									WechatManager.reset(getApplicationContext());
									wechatBindState.setText("未绑定");
									wechatBindState.setTextColor(Color.parseColor("#ff4444"));
									wechat.setText("");
									new PersonalEditTask().execute(TASK_REFRESH_DATA); 
								}
							}
						});
						thirdPartyLoginTask.execute(900);						
					}

				}, "确定要解除绑定么？");
			}
			
			break;
			
		}
		
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera file path is restored before anything else so a pending RESULT_CAMERA can
		// still reach the file after recreation.
		if (savedInstanceState != null && savedInstanceState.getString("head_photo_camera") != null) {
			headPhotoCamera = new File(savedInstanceState.getString("head_photo_camera"));
		}
		setContentView(R.layout.activity_webapp);
		profile = UserManager.getInstance(getApplicationContext()).getUser().profile;
		// Without a cached profile the screen closes at once, and initView, which needs profile,
		// is skipped.
		if (profile == null) {
			onBackPressed();
		}else {
			initView();
			personalEditBroadcastReceiver = new PersonalEditBroadcastReceiver();
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(personalEditBroadcastReceiver, new IntentFilter("third_wechat_get_token_success"));
		}
		
	}

	@Override
	protected void onDestroy() {
		// On the way out, a global "action_update_personal_info" broadcast is sent to any receiver
		// of that action.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(personalEditBroadcastReceiver);
		final Intent intent = new Intent();
		intent.setAction("action_update_personal_info");
		sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only set while a camera shot may be pending; the key matches the one read in onCreate.
		if (headPhotoCamera != null) {
			outState.putString("head_photo_camera", headPhotoCamera.getAbsolutePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After the first pause, every later resume, for example returning from an edit or bind
		// screen, reloads the profile.
		isFirstShown = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFirstShown) {
			new PersonalEditTask().execute(TASK_REFRESH_DATA); // 刷新个人信息
		}
	}

	/**
	 * List data for the province and city drop-downs; each row view carries its string as a tag,
	 * which the popups read on click.
	 */
	private class AddressAdapter extends BaseAdapter {

		List<String> data = null;

		public AddressAdapter(final List<String> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(final int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup group) {

			// A new row is inflated on every call, and the recycled view passed in is not reused.
			view = getLayoutInflater().inflate(R.layout.view_topbar, null);
			final TextView tv = (TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.name);
			tv.setText(data.get(position));
			view.setTag(data.get(position));
			return view;
		}

	}

	/**
	 * Finishes the wechat bind: when the token broadcast arrives, it runs the bind task and
	 * reloads on success or shows "绑定失败".
	 */
	private class PersonalEditBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(null != intent && intent.getAction().equals("third_wechat_get_token_success")) {
				final ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(PersonalEditActivity.this);
				thirdPartyLoginTask.setCompleteListener(new CompleteListener() {
					@Override
					public void onComplete(final ResultData resultData) {
						if (isFinishing()) {
							return;
						}
						
						if (ResultManager.isOk(resultData)) {
							new PersonalEditTask().execute(TASK_REFRESH_DATA); 
						} else {
							ToastUtils.showShort(getApplicationContext(), "绑定失败");
						}
					}
				});
				thirdPartyLoginTask.execute(700);
			}
		}

	}

	/**
	 * Runs one server call per execute; params[0] is the task id, and for TASK_SUBMIT_DATA
	 * params[1] to params[4] are gender, birthday, province and city as strings.
	 */
	class PersonalEditTask extends AsyncTask<Object, Void, ResultData> {

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first, so the value is there when it is read.
		 */
		private int taskId = -1;

		/**
		 * Copies the new profile into the cached user, including last and first name, and saves it
		 * so the rest of the app sees the same data.
		 */
		private void saveUserInfo(final UserProfileEntity newProfile) throws IOException {
			final UserEntity user = UserManager.getInstance(getApplicationContext()).getUser();
			user.lastname = newProfile.last_name;
			user.firstname = newProfile.first_name;
			user.profile = newProfile;
			UserManager.getInstance(getApplicationContext()).saveUserDataToSp(user);
		}

		@Override
		protected ResultData doInBackground(final Object... params) {
			taskId = (Integer) params[0];
			ResultData result = null;
			// An unknown task id leaves result null.
			switch (taskId) {
			case TASK_REFRESH_DATA:
				result = APIHttp.get("https://iapi.service.example/iapi/ee/user/profile/", getApplicationContext());
				break;
			case TASK_SUBMIT_DATA:
				final HashMap<String, String> paramsPost = new HashMap<String, String>();
				paramsPost.put("gender", (String) params[1]); 
				paramsPost.put("birthday", (String) params[2]); 
				paramsPost.put("prov", (String) params[3]); 
				paramsPost.put("city", (String) params[4]); 
				result = APIHttp.put("https://iapi.service.example/iapi/ee/user/profile/", paramsPost, getApplicationContext());
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final ResultData result) {
			switch (taskId) {
			case TASK_REFRESH_DATA:
				if (ResultManager.isOk(result)) {
					try {
						// The reply body is parsed as JSON; any parse, save or view error is
						// logged and the old views stay as they were.
						final JSONObject userProfileJSONObject = new JSONObject((String) result.getData());
						profile = UserProfileEntity.getInstanceFromJson(userProfileJSONObject);
						saveUserInfo(profile);
						initView();
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage(), e);
					}
				}
				break;
				
			case TASK_SUBMIT_DATA:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "保存成功");
					// A successful save closes the screen, and onDestroy then sends the update
					// broadcast.
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				break;
			}
		}

	}

	/**
	 * Uploads the cropped avatar with a modal progress dialog and reloads the profile on success
	 * so the new picture URL is shown.
	 */
	private class UploadHeadPhotoTask extends AsyncTask<Object, Void, ResultData> {

		private ProgressDialog progressDialog = null;

		public UploadHeadPhotoTask() {
			// Built in the constructor, which runs on the UI thread in onActivityResult, so
			// onPreExecute can show it right away.
			progressDialog = new ProgressDialog(PersonalEditActivity.this);
		}

		@Override
		protected ResultData doInBackground(final Object... params) {
			return UserManager.getInstance(getApplicationContext()).uploadHeadPhoto((Bitmap) params[0]);
		}

		@Override
		protected void onPostExecute(final ResultData result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Reloads only while the activity is still open; every other outcome shows "头像上传失败".
			if (ResultManager.isOk(result) && !isFinishing()) {
				new PersonalEditTask().execute(TASK_REFRESH_DATA);
			} else {
				ToastUtils.showShort(getApplicationContext(), "头像上传失败");
			}
		}

		@Override
		protected void onPreExecute() {

			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage("正在更改头像...");
				// Touches outside the dialog do not dismiss it, so it stays up until onPostExecute
				// dismisses it.
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

	}

}
