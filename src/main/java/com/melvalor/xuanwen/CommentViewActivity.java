/*
 * Shows one comment passed in as a JSON string extra: the author's first name and formatted
 * creation time in the header, then the body text followed by one inflated row per audio, image
 * and video resource, appended in that order to a vertical layout. onCreate parses the extra and
 * fills the header, then calls initCommentLayoutShow, which reads the comment field set just
 * before it. A parse failure is only logged, so the header and attachment area stay unfilled. Back
 * navigation plays a custom exit animation.
 */
package com.melvalor.xuanwen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.CommentEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewActivity extends BaseActivity{
	private final static String TAG = "CommentViewActivity";

	/**
	 * Set only by a successful parse in onCreate; stays null otherwise.
	 */
	private CommentEntity comment = null;
	private LinearLayout comment_file_layout = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the activity begins finishing, so the custom animation replaces the default
		// transition.
		overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.test.R.layout.activity_editcontactgroup);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				// A missing "comment" key falls back to "", which JSONObject rejects with a
				// JSONException, so control jumps to the catch below.
				JSONObject json = new JSONObject(bundle.getString("comment", ""));
				comment = CommentEntity.getInstanceFromJson(json);
				TextView name_show = (TextView) findViewById(R.id.name);
				name_show.setText(comment.master.firstname);
				TextView ctime = (TextView) findViewById(R.id.time);
				ctime.setText(CommonUtil.getShowValue(comment.getCtime()));

				initCommentLayoutShow();
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}

		// The shared layout's separator and confirm button are hidden because this screen offers
		// no confirm action.
		findViewById(R.id.separation_line).setVisibility(View.GONE);
		findViewById(R.id.ok_btn).setVisibility(View.GONE);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	/**
	 * 初始化评论附件布局
	 */
	private void initCommentLayoutShow() {

		// 评论附件内容布局
		comment_file_layout = (LinearLayout) findViewById(R.id.comment_files);

		/** 评论正文 */
		TextView t = new TextView(this);
		t.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		t.setText(comment.content);

		comment_file_layout.addView(t);

		/** 音频 */
		for (ResourceEntity entity : comment.audios) {

			// Each row is inflated with a null parent, so the LinearLayout supplies default layout
			// params when the row is added.
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					com.test.R.layout.view_list_emptyview, null);
			// The tag keeps the resource on the row so a click handler can recover it from the
			// view alone.
			view.setTag(entity);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			// 显示图片
			ImageView show_file_img = (ImageView) view.findViewById(R.id.img);

			// The thumbnail is half the screen width in pixels and 48 dp tall via
			// CommonUtil.dip2px; on a 1080-pixel-wide screen the width is 540.
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					screenWidth / 2, CommonUtil.dip2px(getApplicationContext(),
							48.0F));
			show_file_img.setLayoutParams(para);
			show_file_img.setBackgroundColor(Color.parseColor("#ededed"));

			comment_file_layout.addView(view);
		}
		/** 图片 */
		for (ResourceEntity rs : comment.images) {
			// 通用布局视图
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					com.test.R.layout.view_list_emptyview, null);

			// 显示图片
			ImageView show_file_img = (ImageView) view.findViewById(R.id.img);

			comment_file_layout.addView(view);
		}

		/** 视频 */
		for (ResourceEntity entity : comment.videos) {
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					com.test.R.layout.view_list_emptyview, null);
			view.setTag(entity);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			// 显示图片
			ImageView show_file_img = (ImageView) view.findViewById(R.id.img);
			// Only video rows make video_flag visible, which marks them apart from audio and image
			// rows built from the same layout.
			View flag = view.findViewById(R.id.video_flag);
			flag.setVisibility(View.VISIBLE);
			comment_file_layout.addView(view);
		}
	}
}
