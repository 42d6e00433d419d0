/*
 * Shows the leaves of one limb as pages in a tabbed ViewPager and lets the user attach an image to
 * the current leaf, either picked from the gallery or taken with the camera. onCreate looks up the
 * leaf from the "leaf_id" extra, takes its limb and sibling list, and opens the pager at that
 * leaf's index. Selecting a page updates cur_leaf, whose id onActivityResult later passes,
 * together with the image path, to NewTakePhotoActivity. The camera output path lives in
 * take_photo_path and is kept in the saved instance state, so a recreated activity can still find
 * the photo.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvalor.kaoke.a287.R;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.viewpagerindicator.TabPageIndicator;
import com.wgf.activity.BaseFragmentActivity;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends BaseFragmentActivity {
	private static final String TAG = "TakePhotoActivity";
	
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	private static final int ACTIVITY_RESULT_TAKE_PHOTO = 100;
	private static final int ACTIVITY_RESULT_IMG = 200;
	
	/**
	 * Set by takePhoto before the camera starts and read back in onActivityResult; it stays empty
	 * until a photo is requested.
	 */
	private String take_photo_path = "";
	/**
	 * Position of cur_leaf in leafs; it stays -1 until onCreate sets it, and indexOf also gives -1
	 * if the leaf is not in its limb's list.
	 */
	private int cur_index = -1;
	/**
	 * Last scroll state reported by the pager, -1 before any report; onPageScrolled uses it to
	 * detect a drag on the first page.
	 */
	private int scroll_state = -1;
	
	private TabPageIndicator title_vpi = null;
	private ViewPager vp = null;
	private TextView title = null;
	
	private LeafFragmentPagerAdapter adapter = null;
	
	private LimbEntity limb = null;
	private List<LeafEntity> leafs = null;
	private LeafEntity cur_leaf = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera path, because the activity can be recreated while the camera app is
		// in front; without this, the result would point at an empty path.
		if (savedInstanceState != null) {
			String saved_path = savedInstanceState.getString("take_photo_path");
			if (saved_path != null) {
				this.take_photo_path = saved_path;
			}
		}
		setContentView(com.test.R.layout.row_edit_article_group_add);
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no leaf to show, so the activity closes at once through
		// onBackPressed.
		if(bundle != null) {
			String leaf_id = bundle.getString("leaf_id");
			this.cur_leaf = AppDataManager.getInstance(getApplicationContext()).getLeafById(leaf_id);
			this.limb = this.cur_leaf.limb;
			this.leafs = this.limb.leafs;
			// limb and leafs are derived from the leaf, so the pager and its starting index both
			// follow the leaf that was opened.
			this.cur_index = this.leafs.indexOf(this.cur_leaf);
			initView();
		} else {
			this.onBackPressed();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("take_photo_path", this.take_photo_path);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.test.R.anim.zoom_exit,com.test.R.anim.push_up_in);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored.
		if (RESULT_OK == resultCode) {
			Bundle bundle = new Bundle();
			// The leaf id is read when the result arrives, so it is the leaf of the page selected
			// at that moment.
			bundle.putString("leaf_id", this.cur_leaf.id);
			
			String img_path = "";
			switch (requestCode) {
				case ACTIVITY_RESULT_TAKE_PHOTO:
					// The camera wrote to the file named in EXTRA_OUTPUT, so the stored path is
					// passed on and the result intent is not read.
					bundle.putString("imgpath", this.take_photo_path);
					this.openActivity(NewTakePhotoActivity.class, bundle);
					break;
				case ACTIVITY_RESULT_IMG:
					// A gallery pick returns a content Uri; the query asks for all columns and
					// reads the first row.
					Uri uri = intent.getData();
					ContentResolver cr = this.getContentResolver();
					Cursor cursor = cr.query(uri, null, null, null, null);
					cursor.moveToFirst();
					// The file path is read from the DATA column by name, independent of the
					// column order the provider returns.
					img_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					bundle.putString("imgpath", img_path);
					this.openActivity(NewTakePhotoActivity.class, bundle);
					break;
			}
		}
	}
	
	private void initView() {
		this.title = (TextView)findViewById(R.id.title);
		View take_photo = findViewById(R.id.take_photo);
		take_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read-only leaves do not accept submissions, so a toast is shown instead of the
				// source dialog.
				if(cur_leaf.isReadOnly) {
					ToastUtils.showLong(getApplicationContext(), "该频道不允许投稿");
				} else {
					DialogManager.createDialog(TakePhotoActivity.this, new DialogManager.DialogClickListener() {
						
						@Override
						public void onClick() {
							pickPhoto();
						}
					}, "选择手机相册图片", new DialogManager.DialogClickListener() {
						
						@Override
						public void onClick() {
							takePhoto();
						}
					}, "拍照", null, null);
				}
			}
		});
		// The adapter reads leafs on each call, so leafs must already be set, which onCreate does
		// before calling initView.
		this.adapter = new LeafFragmentPagerAdapter(this.getSupportFragmentManager());
		this.vp = (ViewPager) this.findViewById(R.id.vp);
		this.vp.setAdapter(this.adapter);
		this.title_vpi = (TabPageIndicator)findViewById(R.id.title_vpi);
		// Keeps cur_leaf, cur_index and the title text in step with the selected page.
		this.title_vpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				cur_leaf = leafs.get(position);
				cur_index = position;
				title.setText(cur_leaf.title);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// dragging past the first page closes the activity
				if(position == 0 && positionOffset == 0 && positionOffsetPixels == 0
						&& scroll_state == ViewPager.SCROLL_STATE_DRAGGING
						&& leafs.size() > 0) {
					onBackPressed();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				scroll_state = state;
			}
		});
		// Starts on the opened leaf; the title is set directly afterwards so it is correct before
		// any page change is reported.
		this.title_vpi.setViewPager(this.vp, cur_index);
		this.title.setText(this.cur_leaf.title);
	}
	
	/**
	 * 相册取图
	 */
	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTIVITY_RESULT_IMG);
	}
	
	/**
	 * 拍照取图
	 */
	private void takePhoto() {
		// Capturing needs mounted external storage; otherwise an explanatory dialog is shown and
		// no camera is started.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("需要SD卡");
			builder.setMessage("上传媒体需要已装载的 SD 卡。");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.create().show();
			return;
		}

		if (Environment.DIRECTORY_DCIM == null) {

		}

		// The file name is fixed, so each capture overwrites the previous one, for example
		// <external storage>/Xuanwen/Camera/XWtemp.jpg.
		this.take_photo_path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen"
				+ File.separator + "Camera"
				+ File.separator + "XWtemp"
				+ ".jpg";

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(this.take_photo_path)));

		// The parent folder is created before the camera starts; if mkdirs fails, the error is
		// only logged and the camera is still launched.
		File file = new File(this.take_photo_path).getParentFile();
		if (!file.exists()) {
			if (!file.mkdirs()) {
				try {
					throw new IOException("Path to file could not be created.");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		startActivityForResult(intent, ACTIVITY_RESULT_TAKE_PHOTO);
	}
	
	/**
	 * Page count and tab titles come from leafs, looked up on each call; each page is a new
	 * Fragment.
	 */
	private class LeafFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public LeafFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new Fragment();
		}

		@Override
		public int getCount() {
			return leafs.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return leafs.get(position).title;
		}
	}
}
