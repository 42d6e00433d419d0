/*
 * Loads and caches one app's channel configuration from the HTTP API: the channel URL, title, an
 * optional fee record, a list of limbs with their leafs, and a list of web app types. init() calls
 * putAppChannelDataFromWebToDB, which parses the channel response and then runs leafFeeAuth and
 * appFeeAuth to set isPaid flags; only if all of that succeeds does it load web app types, and
 * only then is isInit set. getLimbs and getChannelUrl run init lazily until it has succeeded once.
 * The remaining public methods are thin wrappers that send click, publication and top requests and
 * return the raw result.
 */
package com.melvalor.manager;

import android.app.Activity;
import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.asynctask.AppFeeOrderTask;
import com.melvalor.xuanwen.entity.FeeEntity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.wgf.util.HttpUtil;
import com.melvalor.xuanwen.test.DialogManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppChannelManager {
	private static final String TAG = "AppChannelManager";
	/**
	 * Created by the first getInstance call and kept for the process; later calls return it and
	 * ignore their context argument.
	 */
	private static AppChannelManager mInstance = null;
	private List<LimbEntity> limbs = new ArrayList<LimbEntity>();
	private List<WebAppEntity> webAppTypes = new ArrayList<WebAppEntity>();
	private Context context = null;
	private boolean isInit = false;
	private String channel_url = "";
	private String app_name = "";
	private FeeEntity fee = null;
	public List<WebAppEntity> webWebAppCenter = new ArrayList<WebAppEntity>();

	public static AppChannelManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppChannelManager(context);
		}
		return mInstance;
	}

	private AppChannelManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns a success result with null data when there is no fee or it needs no payment, without
	 * any request. Otherwise it posts the Unicom phone, product code and operator "0", and sets
	 * isPaid only when the response field "result" is "0". A body that is not valid JSON leaves
	 * isPaid as it was and still returns the HTTP result.
	 */
	private ResultData appFeeAuth() {
		ResultData result = ResultManager.createSuccessData(null);
		if (this.fee != null && this.fee.isFee) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNumber",
					UnicomManager.getInstance(context).getPhone());
			params.put("productCode", this.fee.productCode);
			params.put("operator", "0");
			result = APIHttp.post("http://api.service.example/iapi/fee/auth/",
					params, this.context);
			if (ResultManager.isOk(result)) {
				try {
					JSONObject json = new JSONObject((String) result.getData());
					if (json.optString("result").equals("0")) {
						this.fee.isPaid = true;
					}
				} catch (JSONException e) {
				}
			}
		}
		return result;
	}

	/**
	 * The list is cleared only after a successful response, so a failed request keeps the previous
	 * types; a JSON error turns the result into a failure and may leave a partly filled list.
	 */
	private synchronized ResultData initWebAppTypes() {
		ResultData result = APIHttp.get(
				"http://api.service.example/iapi/web/app/optype/", context);
		if (ResultManager.isOk(result)) {
			webAppTypes.clear();
			try {
				JSONArray array = new JSONArray((String) result.getData());
				WebAppEntity entity = null;
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); ++i) {
						entity = WebAppEntity.getInstanceFromJson(array
								.optJSONObject(i));
						webAppTypes.add(entity);
					}
				}
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
				result = ResultManager.createFailData("数据错误");
			}
		}
		return result;
	}

	/**
	 * Runs only for a Unicom user whose stored lastname equals the Unicom phone; otherwise it
	 * returns the initial success. Each leaf needing a fee is checked one request at a time, and
	 * the result of the last request is returned.
	 */
	private ResultData leafFeeAuth() {
		ResultData result = ResultManager.createSuccessData(null);
		UserEntity userEntity = UserManager.getInstance(context).getUser();
		if (UnicomManager.getInstance(context).isUnicomUser()
				&& UnicomManager.getInstance(context).getPhone()
						.equals(userEntity.lastname)) {
			for (Iterator<LimbEntity> lk = limbs.iterator(); lk.hasNext();) {
				LimbEntity limbEntity = lk.next();
				for (Iterator<LeafEntity> lf = limbEntity.leafs.iterator(); lf
						.hasNext();) {
					final LeafEntity leafEntity = lf.next();
					if (leafEntity.fee.isFee) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("phoneNumber", UnicomManager.getInstance(
								context).getPhone());
						params.put("productCode", leafEntity.fee.productCode);
						params.put("operator", "0");
						result = APIHttp.post(
								"http://api.service.example/iapi/fee/auth/", params,
								context);
						if (ResultManager.isOk(result)) {
							try {
								JSONObject json = new JSONObject(
										(String) result.getData());
								if (json.optString("result").equals("0")) {
									leafEntity.fee.isPaid = true;
								}
							} catch (JSONException e) {
							}
						} else {
							// The first failed request ends the scan, so later leafs keep their
							// earlier isPaid values and the caller gets that failure.
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	public void clickLeaf(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("leaf", id);
		APIHttp.post("http://api.service.example/iapi/app/limb/leaf/click/", params,
				context);
	}

	public void clickPub(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("publication", id);
		APIHttp.post("http://api.service.example/iapi/app/publication/click/",
				params, context);
	}

	public ResultData createPub(String articleId, String leafId) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("article", articleId);
		params.put("leaf", leafId);
		ResultData result = APIHttp.post(
				"http://api.service.example/iapi/app/publication/", params, context);
		return result;
	}

	public ResultData deletePub(String id) {
		String url = String.format(
				"http://api.service.example/iapi/app/publication/%s/", id);
		ResultData result = APIHttp.delete(url, context);
		return result;
	}

	/**
	 * Reruns init even if it already succeeded, then puts the limbs list in the result's data,
	 * replacing what init returned, even when init failed.
	 */
	public ResultData getAllForceRefresh() {
		ResultData result = init();
		result.setData(limbs);
		return result;
	}

	public String getAppName() {
		return app_name;
	}

	public String getChannelUrl() {
		if (!isInit) {
			this.init();
		}
		return channel_url;
	}

	/**
	 * Lazily creates an empty FeeEntity and keeps it, so callers never get null; appFeeAuth then
	 * sees this default object instead of null.
	 */
	public FeeEntity getFee() {
		if (this.fee == null) {
			this.fee = new FeeEntity();
		}
		return fee;
	}

	public synchronized LeafEntity getLeafEntityById(String id) {
		for (int i = 0; i < limbs.size(); ++i) {
			for (int j = 0; j < limbs.get(i).leafs.size(); ++j) {
				if (limbs.get(i).leafs.get(j).id.equals(id)) {
					return limbs.get(i).leafs.get(j);
				}
			}
		}
		return null;
	}

	public ResultData getLeftTop(String leafId) {
		String url = String.format(
				"http://api.service.example/iapi/app/limb/leaf/%s/top/", leafId);
		ResultData result = APIHttp.get(url, context);
		return result;
	}

	/**
	 * The 200 default is returned only when already initialized; a failed init leaves isInit
	 * false, so the next call retries, and the data is always the live limbs list.
	 */
	public synchronized ResultData getLimbs() {
		ResultData result = new ResultData(200, "", null);
		if (!isInit) {
			result = this.init();
		}
		result.setData(limbs);
		return result;
	}

	public ResultData getPub(String pubId) {
		String url = String.format(
				"http://api.service.example/iapi/app/publication/%s/", pubId);
		ResultData result = APIHttp.get(url, context);
		return result;
	}

	public ResultData getPubRecord(String id) {
		String url = String.format(
				"http://api.service.example/iapi/app/publication/%s/record/", id);
		ResultData result = APIHttp.get(url, context);
		return result;
	}

	public List<WebAppEntity> getWebAppTypes() {
		return webAppTypes;
	}

	public synchronized ResultData init() {
		ResultData result = this.putAppChannelDataFromWebToDB();
		if (ResultManager.isOk(result)) {
			result = this.initWebAppTypes();
			if (ResultManager.isOk(result)) {
				isInit = true;
			}
		}
		return result;
	}

	/**
	 * Returns false unless the device is off Wi-Fi, the user is a Unicom user whose lastname
	 * equals the phone, the fee is unpaid and no reminder has been shown yet. In that case it
	 * shows a dialog with the fee description and returns true; a click in the dialog starts
	 * AppFeeOrderTask.
	 */
	public boolean isNeedOrderAppFee(final Activity ac) {
		UserManager um = UserManager.getInstance(ac.getApplicationContext());
		final UnicomManager unicomManager = UnicomManager.getInstance(context);
		if (!(!HttpUtil.isWifiDataEnable(context)
				&& unicomManager.isUnicomUser()
				&& um.getUser().lastname.equals(unicomManager.getPhone())
				&& !this.getFee().isPaid && !unicomManager.getFeeRemindState())) {
			return false;
		} else {
			// Set before the dialog appears, so later calls return false whether or not the user
			// orders.
			unicomManager.setFeeRemindState(true);
			DialogManager.DialogClickListener listener = new DialogManager.DialogClickListener() {
				@Override
				public void onClick() {
					new AppFeeOrderTask(ac).execute();
				}
			};
			DialogManager.createDialog(ac, listener,
					getInstance(context).getFee().descr);
			return true;
		}

	}

	/**
	 * Limbs are cleared only after a successful response. optString gives an empty string for a
	 * missing app_url or title, and a missing fee object keeps the previous fee. When both fee
	 * checks pass, init goes on to load web app types; a failed check is returned as is and stops
	 * init.
	 */
	public synchronized ResultData putAppChannelDataFromWebToDB() {
		ResultData result = APIHttp.get("http://api.service.example/iapi/app/",
				context);
		if (ResultManager.isOk(result)) {
			limbs.clear();
			try {
				JSONObject tempObject = new JSONObject((String) result.getData());
				channel_url = tempObject.optString("app_url");
				app_name = tempObject.optString("title");
				JSONObject feeObject = tempObject.optJSONObject("fee");
				if (feeObject != null) {
					this.fee = FeeEntity.getInstanceFromJson(feeObject);
				}
				LimbEntity limbEntity = null;
				JSONArray limbArray = tempObject.optJSONArray("limbs");
				for (int i = 0; i < limbArray.length(); ++i) {
					limbEntity = LimbEntity.getInstanceFromJson(limbArray
							.optJSONObject(i));
					limbs.add(limbEntity);
				}
				// on successful fee checks the channel response itself is returned
				ResultData authResult = leafFeeAuth();
				if (ResultManager.isOk(authResult)) {
					authResult = appFeeAuth();
					if (ResultManager.isOk(authResult)) {
						authResult = result;
					}
				}
				result = authResult;
			} catch (JSONException ex) {
				// The HTTP result itself is changed into the failure; limbs may still hold the
				// entries parsed before the error.
				result.setCode(100);
				result.setMessage("数据错误");
				result.setData(null);
			}
		}
		return result;
	}

}
