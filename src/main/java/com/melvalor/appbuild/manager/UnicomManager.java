/*
 * Keeps a phone number and several boolean flags in one private SharedPreferences file, shared
 * through a lazily created singleton. checkPhoneNumber asks a server for the device's number when
 * Wi-Fi is off, stores it and records success as the user flag. reg then uses that stored number
 * to log in, falling back to registration, and a successful registration sets a one-shot tip flag.
 * isNeedUnicomTip or unicomTip later reads and clears that flag. So checkPhoneNumber must run
 * before reg, which does nothing while the stored number is blank.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.test.DialogManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.HttpUtil;
import com.wgf.util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联通提示管理器，用于标识当前用户的手机号，状态并且在进入应用时向用户提示。
 */
public class UnicomManager {
	private static final String SP_UNICOM_DATA = "unicom_data";
	private static final String SP_UNICOM_TIP_KEY = "unicom_tip_key";
	private static final String SP_IS_UNICOM_USER_KEY = "is_unicom_user_key";
	private static final String SP_UNICOM_PHONE_KEY = "unicom_phone_key";
	private static final String SP_UNICOM_APP_FEE_REMIND_KEY = "unicom_app_fee_remind_key";
	private static final String TAG = "UnicomManager";
	/**
	 * Created by the first getInstance call; the context passed on later calls is not used.
	 */
	private static UnicomManager mInstance = null;
	private Context context = null;
	private SharedPreferences sp = null;
	private UnicomManager(Context context) {
		this.context = context;
		// Every key lives in this one file, so clear() wipes the number, the user flag, the tip
		// flag and the fee-remind flag together.
		sp = context.getSharedPreferences(SP_UNICOM_DATA, Activity.MODE_PRIVATE);
	}
	public static UnicomManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UnicomManager(context);
		}
		return mInstance;
	}
	
	private void setPhone(String phone) {
		sp.edit().putString(SP_UNICOM_PHONE_KEY, phone).commit();
	}
	private void setUnicomState(boolean isUniconUser) {
		sp.edit().putBoolean(SP_IS_UNICOM_USER_KEY, isUniconUser).commit();
	}
	/**
	 * 检测是否为联通用户（非WiFi下最多请求两次手机号）
	 */
	public synchronized boolean checkPhoneNumber() {
		LogUtil.i(TAG, "start checkPhoneNumber...");
		boolean result = false;
		// On Wi-Fi no request is made and result stays false, so the user flag is reset to false
		// while any stored phone number is kept.
		if (!HttpUtil.isWifiDataEnable(context)) {
			int count = 0;
			// The post-increment lets count 0 and 1 through, so there are at most two requests,
			// and the loop stops as soon as one yields a number.
			while (!result && count++ < 2) {
				ResultData data = APIHttp.get("http://iapi.host.example/iapi/fee/userphone/", context);
				if (ResultManager.isOk(data)) {
					try {
						JSONObject jsonObject = new JSONObject((String) data.getData());
						String mobile = jsonObject.optString("mobile");
						if (!CommonUtil.isBlank(mobile)) {
							// Keeps only the last 11 characters, e.g. "0012345678901" becomes
							// "12345678901".
							String number = mobile.substring(mobile.length()-11, mobile.length());
							setPhone(number);
							result = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Written on every call, whether or not any request ran.
		setUnicomState(result);
		LogUtil.i(TAG, "unicom state: " + result);
		return result;
	}
	/**
	 * 清除缓存。
	 */
	public void clear() {
		sp.edit().clear().commit();
	}
	
	/**
	 * 获取连唯用户计费提醒状态
	 */
	public boolean getFeeRemindState() {
		return sp.getBoolean(SP_UNICOM_APP_FEE_REMIND_KEY, false);
	}
	
	/**
	 * 获取用户手机号码
	 */
	public String getPhone() {
		return sp.getString(SP_UNICOM_PHONE_KEY, "");
	}
	
	/**
	 * 是否需要联通提示
	 */
	public boolean isNeedUnicomTip() {
		boolean result = false;
		// Returns true only once per set flag, because it clears the flag before returning; a
		// later call or unicomTip then sees false.
		if (sp.getBoolean(SP_UNICOM_TIP_KEY, false)) {
			result = true;
			sp.edit().putBoolean(SP_UNICOM_TIP_KEY, false).commit();
		}
		return result;
	}
	/**
	 * 获取当前用户是否连唯用户
	 */
	public boolean isUnicomUser() {
		return sp.getBoolean(SP_IS_UNICOM_USER_KEY, false);
	}
	/**
	 * 连唯账号登录，登录失败时注册
	 */
	public synchronized ResultData reg() {
		ResultData result = null;
		String username = getPhone();
		LogUtil.i(TAG, "start reg, phone: " + username);
		// With no stored number, no request is sent and null is returned, so callers must handle
		// null.
		if (!CommonUtil.isBlank(username)) {
			String password = "1234";

			// The response of this GET is discarded; only the POST result below decides success.
			APIHttp.get("http://iapi.host.example/iapi/user/login/", context);
			HashMap<String, String> loginParams = new HashMap<String, String>();
			loginParams.put("username", username);
			loginParams.put("password", password);
			result = APIHttp.post("https://iapi.host.example/iapi/user/login/", loginParams, context);
			// Registration is tried only when login fails, using the same password as the login
			// attempt for both password fields.
			if (!ResultManager.isOk(result)) {
				HashMap<String, String> registerParams = new HashMap<String, String>();
				registerParams.put("username", username);
				registerParams.put("password1", password);
				registerParams.put("password2", password);
				registerParams.put("agreement", "true");

				APIHttp.get("http://iapi.host.example/iapi/user/login/", context);
				result = APIHttp.post("https://iapi.host.example/iapi/user/register/", registerParams, context);
				// The tip flag is set only after a new registration, not after a plain successful
				// login.
				if (ResultManager.isOk(result)) {
					sp.edit().putBoolean(SP_UNICOM_TIP_KEY, true).commit();
				}
			}
		}
		return result;
	}
	public void setFeeRemindState(boolean needRemind) {
		sp.edit().putBoolean(SP_UNICOM_APP_FEE_REMIND_KEY, needRemind).commit();
	}
	
	public void unicomTip(Activity activity) {
		// Shares the flag with isNeedUnicomTip, so whichever runs first consumes it; clearing it
		// before building the dialog means it is shown at most once.
		if (sp.getBoolean(SP_UNICOM_TIP_KEY, false)) {
			sp.edit().putBoolean(SP_UNICOM_TIP_KEY, false).commit();
			String msg = "您已经被注册为" + activity.getString(R.string.app_name) + "的用户" + "\n账号为:" + getPhone() + "\n密码为:1234";
			// The click listener is empty, so closing the dialog triggers nothing further.
			DialogManager.DialogClickListener listener = new DialogManager.DialogClickListener() {
				@Override
				public void onClick() {
					
				}
			};
			DialogManager.createDialog(activity, listener, msg);
		}
	}
}
