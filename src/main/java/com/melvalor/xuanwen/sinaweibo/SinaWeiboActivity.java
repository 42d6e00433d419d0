/*
 * Builds a share form in code from the launching intent's extras: an editable text, an optional
 * thumbnail of the picture file, and a send button. Send posts at once when SinaWeiBoManager
 * already holds a token. Otherwise it starts SinaWeiBoAuthActivity for a result and posts only
 * when that returns RESULT_OK. post sends the text and picture through WeiboService.update; it
 * closes the screen on success and stays open on failure.
 */
package com.melvalor.xuanwen.sinaweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvalor.xuanwen.BaseActivity;
import com.sina.weibo.sdk.WeiboService;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

/**
 * Shares an article to Sina Weibo: the text ("weibo_content") may be edited, the picture
 * ("pic_file_path") goes with it. Without a Weibo session it first asks for the Weibo sign-in.
 */
public class SinaWeiboActivity extends BaseActivity
{
	/**
	 * Request code that ties the result in onActivityResult to the sign-in started by the send
	 * button.
	 */
	private static final int REQUEST_AUTH = 301;

	private EditText content;
	private String picPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Falls back to an empty Bundle, so a launch without extras reads null values instead of
		// failing.
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		picPath = extras.getString("pic_file_path");

		int padding = CommonUtil.dip2px(this, 12);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(this);
		title.setText("分享到新浪微博");
		title.setTextSize(18);
		root.addView(title);
		content = new EditText(this);
		content.setText(extras.getString("weibo_content"));
		root.addView(content);
		// A missing or blank path shows no thumbnail; picPath is still passed to post unchanged.
		if (!CommonUtil.isBlank(picPath))
		{
			ImageView pic = new ImageView(this);
			// The thumbnail is scaled to fit a 120 dp square.
			int size = CommonUtil.dip2px(this, 120);
			pic.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(picPath, size, size, BitmapUtil.ScalingLogic.FIT));
			root.addView(pic, new LinearLayout.LayoutParams(size, size));
		}
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (CommonUtil.isBlank(SinaWeiBoManager.getInstance(getApplicationContext()).getToken()))
				{
					startActivityForResult(new Intent(SinaWeiboActivity.this, SinaWeiBoAuthActivity.class), REQUEST_AUTH);
				}
				else
				{
					post();
				}
			}
		});
		root.addView(send);
		setContentView(root);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER (Weibo refused) and RESULT_CANCELED (Back) both leave the form open
		// without posting.
		if (requestCode == REQUEST_AUTH && resultCode == RESULT_OK)
		{
			post();
		}
	}

	private void post()
	{
		// The token is read again here, because the sign-in may have only just stored it.
		String token = SinaWeiBoManager.getInstance(getApplicationContext()).getToken();
		if (WeiboService.update(getApplicationContext(), token, content.getText().toString(), picPath))
		{
			ToastUtils.showShort(this, "分享成功");
			defaultFinish();
		}
		else
		{
			// The form stays open with its text, so send can be pressed again.
			ToastUtils.showShort(this, "分享失败");
		}
	}
}
