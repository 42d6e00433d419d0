/*
 * Lets the user edit one profile text, either a nickname or a mood signature, chosen by the int
 * under TASK in the launching Intent's extras, with the starting text under CONTENT. onCreate
 * reads both into taskId and words before initView builds the screen, and every later method
 * relies on those two fields. Tapping ok_btn closes the screen if the text is unchanged; otherwise
 * submit checks the text and starts PersonalItemEditTask. That task sends the value off the UI
 * thread, then onPostExecute shows a toast and closes the screen on success.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

/**
 * 个人用户信息修改Activity
 * 
 */
public class PersonalItemEdit extends BaseActivity implements View.OnClickListener {
	/**
	 * Extras keys for the launching Intent: TASK holds one of the TASK_UPDATE_* codes and CONTENT
	 * holds the current text to edit.
	 */
	public static final String TASK = "task";
	public static final String CONTENT = "content";
	public static final int TASK_UPDATE_NICKNAME = 100;
	public static final int TASK_UPDATE_MOOD = 200;
	private EditText content = null;
	private TextView tips = null;
	private TextView wordCount = null;
	/**
	 * A value other than the two TASK_UPDATE_* codes matches no case, so such a screen keeps the
	 * 19-character default filter and submit sends nothing.
	 */
	private int taskId = -1;
	/**
	 * The starting text, compared with the edited text in onClick to skip an unchanged submit;
	 * initView calls length() on it, so CONTENT has to be present.
	 */
	private String words = null;

	private static final String TAG = "PersonalItemEdit";

	/**
	 * 初始化View
	 */
	private void initView() {
		content = (EditText) findViewById(R.id.edit);
		tips = (TextView) findViewById(R.id.tips);
		wordCount = (TextView) findViewById(R.id.count);
		content.setText(words);
		// Puts the cursor after the last character of the starting text.
		content.setSelection(words.length());
		// Fallback limit for a taskId that matches neither case; each case overrides it before the
		// filter is built below.
		int maxWordCount = 19;
		switch (taskId) {
		case TASK_UPDATE_NICKNAME:
			((TextView) findViewById(R.id.title)).setText("修改昵称");
			tips.setText("4-30个字符，支持中英文、数字");
			wordCount.setVisibility(View.GONE);
			content.setMinLines(2);
			// The LengthFilter below caps the nickname at 29 characters, and submit rejects
			// anything under 4.
			maxWordCount = 29;
			break;
		case TASK_UPDATE_MOOD:
			((TextView) findViewById(R.id.title)).setText("修改签名");
			tips.setText("请不要超过50个字");
			// Remaining-count display: a 12-character starting mood shows 38, and the watcher
			// below updates it on each edit.
			wordCount.setText("" + (50 - words.length()));
			content.setMaxEms(49);
			content.setMinLines(5);
			content.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					wordCount.setText("" + (50 - s.length()));
				}

			});
			int dp = CommonUtil.dip2px(getApplicationContext(), 8);
			int dp2 = CommonUtil.dip2px(getApplicationContext(), 20);
			content.setPadding(dp, dp, dp, dp2);
			// Caps the mood at 49 characters, so once the filter is set, typing cannot take the
			// counter below 1.
			maxWordCount = 49;
			break;
		}
		// 设置输入文字字数限制
		InputFilter[] filters = { new InputFilter.LengthFilter(maxWordCount) };
		// Set after setText, so it limits later edits and does not trim the starting text already
		// placed.
		content.setFilters(filters);

		// 给View设置点击事件
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.separation_line1).setVisibility(View.GONE);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.title).setVisibility(View.VISIBLE);
	}

	/**
	 * 异步提交修改的任务
	 */
	class PersonalItemEditTask extends AsyncTask<Object, Void, ResultData> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
		 * thread.
		 */
		private ProgressDialog progress = null;

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData result = null;
			// Reads taskId from the enclosing Activity; params[0] is the string that submit passed
			// to execute.
			switch (taskId) {
			case TASK_UPDATE_NICKNAME:
				String nickname = (String) params[0];
				result = UserManager.getInstance(getApplicationContext()).updateUserSign(nickname);
				break;
			case TASK_UPDATE_MOOD:
				String mood = (String) params[0];
				String url = "https://iapi.example/iapi/ee/user/profile/";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mood", mood);
				// The mood goes out as a single "mood" field in a PUT request.
				result = APIHttp.put(url, map, getApplicationContext());
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// The dialog is dismissed first, whatever the result.
			if (progress != null && progress.isShowing())
				progress.dismiss();

			switch (taskId) {
			case TASK_UPDATE_NICKNAME:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "修改昵称成功");
					// Success closes the screen; failure keeps it open so the user can try again.
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), "修改昵称失败");
				}
				break;
			case TASK_UPDATE_MOOD:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "修改签名成功");
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), "修改签名失败");
				}
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(PersonalItemEdit.this);
			progress.setMessage("正在提交..");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}
	}

	/**
	 * 向服务端提交数据 ，修改指定的 资料项
	 * 
	 * @param value
	 */
	private void submit(String value) {
		switch (taskId) {
		case TASK_UPDATE_NICKNAME:
			// A nickname must be non-blank and at least 4 characters long; for example "abc" gets
			// a toast and no request is sent.
			if (CommonUtil.isBlank(value)) {
				ToastUtils.showShort(getApplicationContext(), "昵称不能为空");
			} else if (value.length()<4) {
				ToastUtils.showShort(getApplicationContext(), "昵称不能少于4个字符");
			} else {
				new PersonalItemEditTask().execute(value);
			}
			break;
		case TASK_UPDATE_MOOD:
			if (CommonUtil.isBlank(value)) {
				ToastUtils.showShort(getApplicationContext(), "签名不能为空");
			}else{
				// A mood only has to be non-blank, because its upper bound already comes from the
				// input filter.
				new PersonalItemEditTask().execute(value);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the exit animation pair after finishing; this runs for a real back press, after
		// a successful save and after confirming unchanged text.
		overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			String currentText = content.getText().toString();
			// Unchanged text exits without a request.
			if (words.equals(currentText)) {
				onBackPressed();
			} else {
				submit(currentText);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no task or text to edit, so the screen is closed instead of
		// built.
		if (bundle != null) {
			taskId = bundle.getInt(TASK);
			words = bundle.getString(CONTENT);
			setContentView(com.test.R.layout.activity_videoplayer);
			initView();// 初始化View
		} else {
			onBackPressed();// 如果Intent没携带过来Bundle,则退出当前Activity
		}
	}
}
