/*
 * Orders the fee attached to a leaf in the background, in the same flow as the app fee order. A
 * progress dialog is shown, the phone number and the leaf's product code are posted, and
 * afterwards a toast appears; when the server's "result" is "0" the leaf's fee is marked paid.
 */
package com.melvalor.xuanwen.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 叶子订购任务
 */
public class LeafFeeOrderTask extends AsyncTask<Object, Void, ResultData>
{

	private ProgressDialog progressDialog = null;
	private Activity activity = null;
	private LeafEntity leaf = null;

	public LeafFeeOrderTask(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected ResultData doInBackground(Object... arg0)
	{
		// Callers must pass the phone number as the first argument and the LeafEntity as the
		// second; any other types fail these casts.
		leaf = (LeafEntity) arg0[1];
		String phone = (String) arg0[0];

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("phoneNumber", phone);
		data.put("productCode", leaf.fee.productCode);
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
				if (code.equals("0"))
				{
					// The paid flag is set on the leaf object the caller passed in, so the change
					// shows on that object after the task ends.
					leaf.fee.isPaid = true;
					ToastUtils.showShort(activity, "订购成功");
				}
				else
				{
					ToastUtils.showShort(activity, "订购失败");
				}
			}
			catch (JSONException e)
			{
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
