/*
 * Places a fee order for the app's current product in the background. It shows a blocking progress
 * dialog, posts the phone number and product code to the order endpoint, then dismisses the dialog
 * and toasts success or failure. On a "0" result the fee entity is marked paid.
 */
package com.melvalor.xuanwen.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.FeeEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeeOrderTask extends AsyncTask<Void, Object, ResultData>
{

	private ProgressDialog progressDialog = null;
	private Activity activity = null;
	/**
	 * Set in doInBackground and read in onPostExecute, so it refers to the same fee object the
	 * channel manager returned.
	 */
	private FeeEntity fee = null;

	public AppFeeOrderTask(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected ResultData doInBackground(Void... arg0)
	{
		String phone = UnicomManager.getInstance(activity.getApplicationContext()).getPhone();
		fee = AppChannelManager.getInstance(activity.getApplicationContext()).getFee();

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("phoneNumber", phone);
		data.put("productCode", fee.productCode);
		data.put("operator", "1");

		return APIHttp.post("http://iapi.appserver.example/iapi/fee/order/", data, activity.getApplicationContext());
	}

	@Override
	protected void onPostExecute(ResultData result)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (ResultManager.isOk(result))
		{
			try
			{
				JSONObject jsonObj = new JSONObject((String) result.getData());
				String code = jsonObj.optString("result");
				// Only a "result" field equal to "0" counts as success; a missing field gives ""
				// and falls to the failure toast.
				if (code.equals("0"))
				{
					fee.isPaid = true;
					ToastUtils.showShort(activity, "订购成功");
				}
				else
				{
					ToastUtils.showShort(activity, "订购失败");
				}
			}
			catch (JSONException e)
			{
				// A reply body that is not JSON only prints a stack trace and shows no toast.
				e.printStackTrace();
			}
		}
		else
		{
			ToastUtils.showShort(activity, result.getMessage());
		}
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("正在订购...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
}
