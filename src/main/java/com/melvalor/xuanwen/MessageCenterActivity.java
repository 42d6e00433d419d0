/*
 * Shows the messages held by MessageCenterManager in a pull-to-refresh list. Rows are grouped
 * under a date header whenever the day changes, and the user can expand, mark read, delete or
 * follow links in each message. The adapter reads only msgs. Pull refresh, long-press delete and
 * incoming-message events each clear msgs, refill it from the manager's getMessage and call
 * notifyDataSetChanged. The activity registers as the manager's event listener in onResume and
 * removes itself in onPause, so pushed updates arrive only while it is in the foreground.
 */
package com.melvalor.xuanwen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.xuanwen.entity.MessageEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageCenterActivity extends BaseActivity implements
		View.OnClickListener, MessageCenterManager.MessageCenterEventListener {
	private static final String TAG = "MessageCenterActivity";

	PullToRefreshListView list = null;
	/**
	 * The adapter's only data source. It is replaced wholesale from the manager rather than edited
	 * in place, except for the isRead flag set on a row tap.
	 */
	private List<MessageEntity> msgs = new ArrayList<MessageEntity>();
	/**
	 * Messages the user has opened to full length. Membership is tested with contains, so it
	 * relies on MessageEntity equality still matching after msgs is refilled with fresh entities.
	 */
	private List<MessageEntity> expanMsgs = new ArrayList<MessageEntity>();
	private List<MessageEntity> selectedMsgs = new ArrayList<MessageEntity>();
	private MessageAdapter adapter = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed has finished the activity, so this exit animation
		// replaces the default one.
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.melvalor.kaoke.a287.R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	ImageView backBtn;

	ImageView okBtn;
	View line1;
	View line2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		backBtn = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.back);
		okBtn = (ImageView) findViewById(com.melvalor.kaoke.a287.R.id.ok_btn);
		line1 = findViewById(com.melvalor.kaoke.a287.R.id.separation_line);
		line2 = findViewById(com.melvalor.kaoke.a287.R.id.separation_line1);
		okBtn.setImageResource(R.drawable.ic_setting_selected);
		{
			TextView titleTxt = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.title);
			titleTxt.setText("消息中心");
		}
		findViewById(com.melvalor.kaoke.a287.R.id.title).setVisibility(View.VISIBLE);
		// The header buttons and both separators are hidden, leaving only the title, although
		// click listeners are still attached to the buttons below.
		backBtn.setVisibility(View.GONE);
		okBtn.setVisibility(View.GONE);
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);

		list = (PullToRefreshListView) findViewById(com.melvalor.kaoke.a287.R.id.list);
		// Seeds the list from the manager's stored messages before the adapter exists, so the
		// first layout already has rows.
		msgs.addAll(MessageCenterManager.getInstance(getApplicationContext())
				.getMessage());
		adapter = new MessageAdapter();
		list.setAdapter(adapter);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshListViewAnimationWebView) {
				// Each pull starts a new task, and the refresh indicator stays until its
				// onPostExecute calls onRefreshComplete.
				new RefreshMessageTask().execute();
			}
		});

		list.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// The message is captured as final so the confirmation callback deletes
						// the row that was pressed.
						final MessageEntity msg = (MessageEntity) parent
								.getItemAtPosition(position);
						DialogManager.createDialog(MessageCenterActivity.this,
								new DialogManager.DialogClickListener() {
									@Override
									public void onClick() {
										MessageCenterManager
												.getInstance(
														getApplicationContext())
												.deleteMessage(msg);
										// After deletion the list is reloaded from the manager
										// rather than removing the entry locally, so msgs mirrors
										// what the store now holds.
										msgs.clear();
										msgs.addAll(MessageCenterManager
												.getInstance(
														getApplicationContext())
												.getMessage());
										adapter.notifyDataSetChanged();
									}
								}, "确定删除消息？");
						// Returning true consumes the long press.
						return true;
					}
				});

		ListView internalListView = list.getRefreshableView();
		// With no dividers, rows are visually separated only by the date headers.
		internalListView.setDividerHeight(0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with addEventListener in onResume, so the manager stops calling back into a paused
		// activity.
		MessageCenterManager.getInstance(getApplicationContext())
				.removeEventListener(this);
	}

	@Override
	public void onReciveMessage() {
		// The callback is not assumed to run on the main thread, so the refill and the notify are
		// posted to the UI thread, where the adapter's list may be changed safely.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				msgs.clear();
				msgs.addAll(MessageCenterManager.getInstance(
						getApplicationContext()).getMessage());

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		MessageCenterManager.getInstance(getApplicationContext())
				.addEventListener(this);
	}

	private class MessageAdapter extends BaseAdapter {
		public int getCount() {
			return msgs.size();
		}

		public Object getItem(int position) {
			return msgs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row already carries its ViewHolder in the tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_waterfall_fragment, null);
				holder = new ViewHolder();

				holder.newTip = (ImageView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.new_message_flag);
				holder.month = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.month);
				holder.title = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.title);
				holder.time = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.time);
				holder.content = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.content);
				holder.from = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.from);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MessageEntity msg = msgs.get(position);
			holder.title.setText(msg.title);
			holder.time.setText(msg.getHourTime());
			holder.content.setText(Html.fromHtml(msg.content));
			holder.month.setText(msg.getMonthTime());
			// Hidden first because a recycled row may still show the header from an earlier
			// position; it is re-shown only by the checks below.
			holder.month.setVisibility(View.GONE);

			// Show the date header on the first item and whenever the day changes
			if (position == 0) {
				holder.month.setVisibility(View.VISIBLE);
			} else {
				// Compares the year, month and day of the previous message's ctime with this
				// one's. Two messages on the same day at different hours therefore share one
				// header, and if either time fails to parse the header stays hidden.
				DateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					Date last = sdf.parse(msgs.get(position - 1).ctime);
					Date current = sdf.parse(msg.ctime);
					if (last.getYear() != current.getYear()
							|| last.getMonth() != current.getMonth()
							|| last.getDate() != current.getDate()) {
						holder.month.setVisibility(View.VISIBLE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// The label falls back from the contact title to the first name to the username. With
			// no sender it is cleared, so a recycled row keeps no stale name.
			if (msg.sender != null) {
				String title = ContactManager.getInstance(
						getApplicationContext()).getContactTitleWithUsername(
						msg.sender.username);

				if (CommonUtil.isBlank(title)) {
					title = msg.sender.firstname;

					if (CommonUtil.isBlank(title)) {
						title = msg.sender.username;
					}
				}
				holder.from.setText(title);
			} else {
				holder.from.setText("");
			}

			// True when this row shows a date header; together with isRead it selects one of four
			// indicator images.
			boolean isFirstMsg = (holder.month.getVisibility() == View.VISIBLE);
			if (msg.isRead) {
				if (isFirstMsg) {
					holder.newTip
							.setImageResource(R.drawable.slidingmenu_shadow_left);
				} else {
					holder.newTip
							.setImageResource(R.drawable.sildingmenu_shadow_right);
				}
			} else {
				if (isFirstMsg) {
					holder.newTip
							.setImageResource(R.drawable.splash_background);
				} else {
					holder.newTip
							.setImageResource(R.drawable.sm_channel_item_selected_bg);
				}
			}
			final TextView contentView = holder.content;
			if (expanMsgs.contains(msg)) {
				holder.content.setMaxLines(Integer.MAX_VALUE);
				holder.title.setSingleLine(false);
			} else {

				// Collapsed rows show at most two lines and a single-line title; expanded ones
				// show everything.
				holder.content.setMaxLines(2);
				holder.title.setSingleLine(true);
				// The line count is known only after layout, so the check runs in a posted task.
				// If the text wraps past two lines, it is cut three characters before the end of
				// the second line and "...\n..." is appended. For example, a second line ending at
				// index 40 keeps characters 0 to 36.
				holder.content.post(new Runnable() {

					@Override
					public void run() {
						if (contentView.getLineCount() > 2) {
							int lineEndIndex = contentView.getLayout()
									.getLineEnd(1);
							String tempstr = contentView.getText()
									.subSequence(0, lineEndIndex - 3)
									+ "...\n...";
							contentView.setText(tempstr);
						}
					}
				});

			}

			// 关键代码setMovementMethod

			holder.content.setMovementMethod(LinkMovementMethod.getInstance());
			// This span rewrite runs immediately, before the posted truncation. Only spannable
			// text has link spans to replace.
			CharSequence text = holder.content.getText();

			if (text instanceof Spannable) {

				int end = text.length();
				Spannable sp = (Spannable) holder.content.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);

				// Removes every copied span, HTML styling included, so only the rebuilt link spans
				// remain.
				style.clearSpans();// should clear old spans

				for (URLSpan url : urls) {

					// Each URLSpan is replaced by a JayceSpan over the same range, so a tap
					// reaches JayceSpan.onClick instead of the default link handling.
					JayceSpan myURLSpan = new JayceSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				}

				holder.content.setText(style);
			}

			final View right = convertView
					.findViewById(R.dimen.default_circle_indicator_stroke_width);
			// Tapping the text forwards to the same handler as the row area, so both mark the
			// message read and toggle expansion.
			holder.content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					right.performClick();
				}
			});

			right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The read state is saved through the manager and also set on the in-memory
					// entity, so the redraw shows the read indicator without a reload.
					if (!msg.isRead) {
						MessageCenterManager.getInstance(
								getApplicationContext()).readMessage(msg);
						msg.isRead = true;
						notifyDataSetChanged();
					}
					TextView textView = (TextView) v
							.findViewById(com.melvalor.kaoke.a287.R.id.content);
					// Truncated text still holds a line after its "\n", so a collapsed long
					// message reports more than two lines and can be toggled open.
					if (textView.getLineCount() > 2) {
						if (expanMsgs.contains(msg)) {
							expanMsgs.remove(msg);
						} else {
							expanMsgs.add(msg);
						}
						notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}

	}

	/**
	 * Holds the target of one replaced link. A tap logs it, passes it to OpenContentHelper.open
	 * with 300 as the second argument and overrides the transition.
	 */
	private class JayceSpan extends ClickableSpan {
		private String mSpan;

		JayceSpan(String span) {
			this.mSpan = span;
		}

		@Override
		public void onClick(View widget) {
			LogUtil.i("span", this.mSpan);
			new OpenContentHelper(MessageCenterActivity.this).open(mSpan, 300);
			MessageCenterActivity.this.overridePendingTransition(
					R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			// this.mSpan 为你所要处理的url或者电话号码，在这里可以进行统一的处理
		}
	}

	static class ViewHolder {
		TextView time;
		TextView title;

		ImageView newTip;
		TextView month;
		TextView content;
		TextView from;
	}

	/**
	 * Fetches messages off the main thread. On success msgs is reloaded from the manager; on
	 * failure the result's message is shown as a toast and msgs is left unchanged.
	 */
	private class RefreshMessageTask extends
			AsyncTask<Void, Void, ResultData> {

		@Override
		protected ResultData doInBackground(Void... params) {
			ResultData result = MessageCenterManager.getInstance(
					getApplicationContext()).refreshMessage();
			return result;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// Completion is signalled before the result is checked, so the refresh indicator stops
			// on both success and failure.
			if (list != null) {
				list.onRefreshComplete();
			}

			if (!ResultManager.isOk(result)) {
				ToastUtils.showShort(getApplicationContext(),
						result.getMessage());
			} else {
				msgs.clear();
				msgs.addAll(MessageCenterManager
						.getInstance(getApplicationContext()).getMessage());
				adapter.notifyDataSetChanged();
			}
		}

	}

}
