/*
 * Opens the new-post screen with a photo already attached. The imgpath extra becomes the current
 * photo path and is passed through onActivityResult, as if the camera had just returned.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;

import com.wgf.util.CommonUtil;

/**
 * 拍照投稿：TakePhotoActivity 取得的图片（imgpath）作为附件预先放入新建界面，发布到 leaf_id。
 */
public class NewTakePhotoActivity extends NewMsgActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String imgpath = getIntent().getStringExtra("imgpath");
		if (!CommonUtil.isBlank(imgpath)) {
			// 与拍照返回同一路径：旋转、缩略图、加入附件列表
			mCurrentPhotoPath = imgpath;
			onActivityResult(RESULT_PIC, RESULT_OK, null);
		}
	}
}
