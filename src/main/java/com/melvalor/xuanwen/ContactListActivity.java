/*
 * Shows the user's contacts as an expandable list of groups and lets the user search them, select
 * several, and move or delete the selection. onCreate loads every group from ContactManager on a
 * worker thread and posts a TASK_LOAD_CONTACT message to the handler, which installs the adapter
 * and the list's click listeners. Move and delete follow the same pattern: each runs on its own
 * thread and posts its result code back to the handler. The screen is in normal mode or in one of
 * three others (multiple choice, search, function area), tracked by three boolean flags that the
 * switchTo methods set; switchToNormalState resets them all. The selection and the search results
 * share selected_contacts.
 */
package com.melvalor.xuanwen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.ui.UserInfoPreviewActivity;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.entity.HeadEntity;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.ContactManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends BaseActivity {
	private static final String					TAG					= "ContactListActivity";
	private ExpandableListView					lv					= null;
	private ListView							lv_search			= null;
	private EditText							search_box			= null;
	private ProgressDialog						p_dialog			= null;
	/**
	 * Loading indicator shown until the first contact load succeeds; the TASK_LOAD_CONTACT branch
	 * hides it.
	 */
	View										progress			= null;
	/**
	 * Set only by the TASK_LOAD_CONTACT handler, so it stays null until the first load succeeds.
	 * Every adapter, the search watcher and the move popup index into it.
	 */
	private List<ContactGroupEntity>			groups				= null;
	private ContactGroupAdapter					adapter				= null;
	private SearchAdapter						searchAdapter		= new SearchAdapter();
	/**
	 * Holds the checked contacts in multiple-choice mode, but the search watcher replaces it with
	 * the match list. SearchAdapter and the search list's click handler read it as search results.
	 */
	private List<ContactEntity>					selected_contacts	= new ArrayList<ContactEntity>();
	private ImageLoader							imageLoader			= ImageLoader.getInstance();
	private DisplayImageOptions					options				= null;
	/**
	 * When all three mode flags are false the screen is in normal mode; onBackPressed uses them to
	 * decide between resetting the screen and leaving the activity.
	 */
	private boolean							is_multiple_choice	= false;
	private boolean							is_in_search		= false;
	private boolean							is_in_contact_setting		= false;

	/**
	 * Values of Message.what that worker threads use to tell the handler which task finished;
	 * msg.obj carries the ResultData.
	 */
	private static final int					TASK_LOAD_CONTACT	= 100;
	private static final int					TASK_MOVE_CONTACT	= 200;
	private static final int					TASK_DELETE_CONTACT	= 300;
	private static final int					TASK_LOAD_HEAD		= 400;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread and can touch views even though the results come from worker threads.
	 */
	private Handler								handler				= new Handler() {
																		public void handleMessage(
																				Message msg) {
																			ResultData result = (ResultData) msg.obj;
																			switch (msg.what) {
																			case TASK_LOAD_CONTACT: {
																				if (ResultManager
																						.isOk(result)) {
																					// The unchecked cast relies on ContactManager.getAll
																					// returning a list of ContactGroupEntity as its
																					// data. Listeners are attached only now because they
																					// index into groups.
																					groups = (List<ContactGroupEntity>) result
																							.getData();
																					lv.setOnChildClickListener(new OnChildClickListener() {

																						@Override
																						public boolean onChildClick(
																								ExpandableListView parent,
																								View v,
																								int groupPosition,
																								int childPosition,
																								long id) {
																							// In multiple-choice mode a tap toggles the
																							// contact's membership in selected_contacts using
																							// list equality; the redraw then updates the check
																							// marks and the group's "count/total" header.
																							if (is_multiple_choice) {
																								if (selected_contacts
																										.contains(groups
																												.get(groupPosition).contacts
																												.get(childPosition))) {
																									selected_contacts
																											.remove(groups
																													.get(groupPosition).contacts
																													.get(childPosition));
																								}else{
																									selected_contacts.add(groups
																											.get(groupPosition).contacts
																											.get(childPosition));
																								}
																								adapter.notifyDataSetChanged();
																							} else {
																								// Outside multiple-choice mode a tap opens the
																								// preview screen, passing the contact's group id and
																								// contact id under the keys "group_id" and
																								// "contact_id".
																								ContactEntity contact = groups
																										.get(groupPosition).contacts
																										.get(childPosition);
																								Bundle bundle = new Bundle();
																								bundle.putString(
																										"group_id",
																										contact.group.id);
																								bundle.putString(
																										"contact_id",
																										contact.id);
																								openActivity(
																										UserInfoPreviewActivity.class,
																										bundle);
																								overridePendingTransition(
																										R.anim.push_left_out,
																										com.melvalor.kaoke.a287.R.anim.zoom_exit);
																							}
																							return true;
																						}
																					});
																					lv.setOnItemLongClickListener(new OnItemLongClickListener() {

																						@Override
																						public boolean onItemLongClick(
																								AdapterView<?> parent,
																								View view,
																								int position,
																								long id) {
																							// Header rows carry -1 under the number tag (set in
																							// getGroupView), so only a long press on a contact
																							// row, outside search and multiple-choice modes,
																							// enters multiple-choice mode.
																							if (!is_multiple_choice
																									&& !is_in_search
																									&& (Integer) view
																											.getTag(com.melvalor.kaoke.a287.R.id.number) != -1) {
																								// A 50 ms vibration confirms the switch into
																								// selection mode.
																								Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
																								vibrator.vibrate(50);
																								switchToMultiplelState();
																							}
																							return true;
																						}
																					});
																					adapter = new ContactGroupAdapter();
																					lv.setAdapter(adapter);
																					// Opens the first group so some contacts are visible
																					// as soon as the list appears.
																					lv.expandGroup(0);
																					progress.setVisibility(View.GONE);
																					lv.setVisibility(View.VISIBLE);
																					findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(
																							View.VISIBLE);
																				} else {
																					// On failure the list and top bar stay hidden; only
																					// the error message from the result is shown.
																					ToastUtils
																							.showShort(
																									getApplicationContext(),
																									result.getMessage());
																				}
																				break;
																			}
																			case TASK_MOVE_CONTACT: {
																				if (ResultManager
																						.isOk(result)) {
																					ToastUtils.showShort(
																							getApplicationContext(),
																							"移动成功");
																					// After a successful move, resetting the state
																					// clears the selection and redraws the list.
																					switchToNormalState();
																				} else {
																					ToastUtils
																							.showShort(
																									getApplicationContext(),
																									result.getMessage());
																				}
																				break;
																			}
																			case TASK_DELETE_CONTACT: {
																				if (ResultManager
																						.isOk(result)) {
																					ToastUtils.showShort(
																							getApplicationContext(),
																							"删除成功");
																					switchToNormalState();
																				} else {
																					ToastUtils
																							.showShort(
																									getApplicationContext(),
																									result.getMessage());
																				}
																				break;
																			}
																			// Posted once for each avatar that LoadHeadThread
																			// fetches, so the list is redrawn after each new
																			// avatar.
																			case TASK_LOAD_HEAD: {
																				adapter.notifyDataSetChanged();
																				break;
																			}
																			default: {
																				break;
																			}
																			}
																			// Runs after every message, so the progress dialog
																			// opened for a move or delete is closed whether the
																			// task succeeded or failed.
																			if (p_dialog.isShowing()) {
																				p_dialog.dismiss();
																			}
																		}
																	};

	/**
	 * Resets to normal mode first, so the selection and any search are cleared before the function
	 * area opens. The three button listeners are attached again each time the area opens.
	 */
	private void switchToFunctionlState() {
		switchToNormalState();
		is_in_contact_setting = true;
		((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.contact_function)).setImageResource(R.drawable.weather_bg);
		View function = findViewById(com.melvalor.kaoke.a287.R.id.contact_function_area);
		function.findViewById(com.melvalor.kaoke.a287.R.id.add).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(NewContactActivity.class);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});
		function.findViewById(com.melvalor.kaoke.a287.R.id.input).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(ImportLocalContactActivity.class);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});
		function.findViewById(com.melvalor.kaoke.a287.R.id.group).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(EditContactGroupActivity.class);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});
		function.setVisibility(View.VISIBLE);
	}

	/**
	 * The flag must be set before notifyDataSetChanged so that getChildView and getGroupView draw
	 * the check marks and the per-group counters. The group, search and function buttons are
	 * swapped for back and edit.
	 */
	private void switchToMultiplelState() {
		is_multiple_choice = true;
		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.contact_function).setVisibility(View.GONE);

		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns every control to its default: all three mode flags cleared, the search list and
	 * function area hidden, the normal buttons restored.
	 */
	private void switchToNormalState() {
		is_multiple_choice = false;
		is_in_search = false;
		is_in_contact_setting = false;
		lv.setVisibility(View.VISIBLE);
		((ImageView)findViewById(com.melvalor.kaoke.a287.R.id.contact_function)).setImageResource(R.drawable.vpi_tab_indicator);
		((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag))
				.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search);
		findViewById(com.melvalor.kaoke.a287.R.id.search_lv).setVisibility(View.GONE);

		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.contact_function).setVisibility(View.VISIBLE);

		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.GONE);
		
		findViewById(com.melvalor.kaoke.a287.R.id.contact_function_area).setVisibility(View.GONE);

		// Clearing here also empties the search results, since they share this list. Setting the
		// text to null fires onTextChanged with length 0, which leaves the list unchanged.
		this.selected_contacts.clear();
		this.search_box.setText(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets through normal mode first, so entering search clears any selection, then swaps the
	 * group list for the search list.
	 */
	private void switchToSearchlState() {

		switchToNormalState();

		is_in_search = true;
		((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag))
				.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search_focus);

		lv.setVisibility(View.GONE);
		lv_search.setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.VISIBLE);
	}

	/**
	 * Intent action for the broadcast that ContactListChangedReceiver listens for.
	 */
	public static final String	CONTACT_CHANGED	= "contact_changed";

	@Override
	public void onBackPressed() {
		// In any of the three modes, back returns to normal mode instead of closing the screen.
		if (is_multiple_choice || is_in_search || is_in_contact_setting) {
			switchToNormalState();
		} else {
			super.onBackPressed();
			this.overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		// Avatar images are cached in memory and on disc. The same placeholder drawable appears
		// while an image loads, when it fails, and when the URI is empty.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.ic_topic_normal)
				.showImageOnFail(R.drawable.ic_topic_normal)
				.showImageOnLoading(R.drawable.ic_topic_normal).build();

		lv = (ExpandableListView) findViewById(com.melvalor.kaoke.a287.R.id.lv);
		// Every touch on the group list goes first to the gesture detector. Returning its result
		// means the list does not handle an event that the detector consumes.
		final GestureDetector detector = new GestureDetector(this, new BackGestureListener(this));
		lv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		// The list and the top bar stay hidden until the TASK_LOAD_CONTACT handler shows them
		// after a successful load.
		lv.setVisibility(View.GONE);

		lv_search = (ListView) findViewById(com.melvalor.kaoke.a287.R.id.search_lv);
		lv_search.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes selected_contacts because, in search mode, that list holds the
				// current matches shown by SearchAdapter.
				ContactEntity contact = selected_contacts.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("group_id", contact.group.id);
				bundle.putString("contact_id", contact.id);
				openActivity(UserInfoPreviewActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
			}
		});
		lv_search.setAdapter(searchAdapter);

		search_box = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.search_box);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);

		p_dialog = new ProgressDialog(this);

		findViewById(com.melvalor.kaoke.a287.R.id.contact_function).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.GONE);
		// Loads the contacts off the UI thread; the result returns through the handler as
		// TASK_LOAD_CONTACT.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ResultData result = ContactManager.getInstance(getApplicationContext()).getAll();
				Message message = new Message();
				message.what = TASK_LOAD_CONTACT;
				message.obj = result;
				handler.sendMessage(message);
			}
		}).start();
		// Opens a popup listing the groups. Picking one moves every selected contact into that
		// group; the icon changes while the popup is open and is restored when it is dismissed.
		findViewById(com.melvalor.kaoke.a287.R.id.regroup).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.regroup)).setImageResource(R.drawable.s_dust);
				ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
						R.layout.view_common_comment, null);
				final PopupWindow pop = new PopupWindow(view);
				pop.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.regroup))
								.setImageResource(R.drawable.s_city);
					}
				});
				ListView list = (ListView) view.findViewById(com.melvalor.kaoke.a287.R.id.lv);
				list.setAdapter(new MyGroupAdapter());
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						// The toast names the chosen group even when nothing is selected; the move
						// itself only starts when the selection is non-empty.
						ToastUtils.showShort(getApplicationContext(), "移动至 "
								+ groups.get(position).title);
						if (selected_contacts.size() > 0) {
							p_dialog.setMessage("正在移动...");
							p_dialog.setCanceledOnTouchOutside(false);
							p_dialog.show();
							// The target group comes from the row's tag, which
							// MyGroupAdapter.getView sets to the group entity.
							final ContactGroupEntity group = (ContactGroupEntity) view.getTag();
							// Copies the selection so the worker iterates a fixed list while the
							// UI thread may keep changing selected_contacts.
							final List<ContactEntity> to_move = new ArrayList<ContactEntity>(selected_contacts);
							new Thread(new Runnable() {

								@Override
								public void run() {
									// The loop stops at the first failed update, and the handler
									// receives the last result. Example: with three contacts where
									// the second update fails, the first stays moved, the third is
									// not attempted, and the failure message is shown.
									ResultData result = ResultManager.createFailData("");
									for (ContactEntity c : to_move) {
										HashMap<String, String> param = new HashMap<String, String>();
										param.put("title", c.title);
										param.put("phone", c.phone);
										param.put("group", group.id);
										result = ContactManager.getInstance(getApplicationContext())
												.updateChild(c.id, param);
										if (!ResultManager.isOk(result)) {
											break;
										}
									}
									Message message = new Message();
									message.what = TASK_MOVE_CONTACT;
									message.obj = result;
									handler.sendMessage(message);
								}
							}).start();
						}
					}
				});
				view.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setVisibility(View.GONE);
				// Width is converted from 200 dp to pixels, while the height of 350 is passed as
				// pixels unchanged.
				pop.setWidth(CommonUtil.dip2px(getApplicationContext(), 200));
				pop.setHeight(350);
				// With a background set, focusable and outside-touchable, a touch outside the
				// popup dismisses it, which fires the listener that restores the icon.
				pop.setBackgroundDrawable(getResources().getDrawable(
						android.R.color.transparent));
				pop.setFocusable(true);
				pop.setOutsideTouchable(true);
				pop.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
		// Does nothing when no contact is selected. Otherwise it asks for confirmation; the delete
		// icon is restored on cancel, on confirm, and when the dialog is dismissed by cancelling.
		findViewById(com.melvalor.kaoke.a287.R.id.delete).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected_contacts.size() > 0) {
					((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.delete)).setImageResource(R.drawable.ic_sina_black);
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setIcon(android.R.drawable.ic_dialog_dialer);
					builder.setTitle("提示");
					builder.setMessage("确认删除?");
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.delete))
									.setImageResource(R.drawable.ic_setting_selected);
						}
					});
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.delete))
									.setImageResource(R.drawable.ic_setting_selected);
							p_dialog.setMessage("正在删除...");
							// Snapshot of the selection taken before the worker starts, for the
							// same reason as the move. Deletion also stops at the first failure
							// and reports the last result.
							final List<ContactEntity> to_delete = new ArrayList<ContactEntity>(selected_contacts);
							p_dialog.setCanceledOnTouchOutside(false);
							p_dialog.show();
							new Thread(new Runnable() {

								@Override
								public void run() {
									ResultData resultData = ResultManager.createFailData("");
									for (ContactEntity contact : to_delete) {
										resultData = ContactManager.getInstance(
												getApplicationContext()).deleteChild(contact.id);
										if (!ResultManager.isOk(resultData)) {
											break;
										}
									}
									Message message = new Message();
									message.what = TASK_DELETE_CONTACT;
									message.obj = resultData;
									handler.sendMessage(message);
								}
							}).start();
						}
					});
					builder.setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.delete))
									.setImageResource(R.drawable.ic_setting_selected);
						}
					});
					builder.create().show();
				}
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToNormalState();
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search button toggles: a second press leaves search mode through
				// switchToNormalState.
				if (is_in_search) {
					switchToNormalState();
				} else {
					switchToSearchlState();
				}
			}
		});
		findViewById(com.melvalor.kaoke.a287.R.id.clear).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search_box.setText(null);
			}
		});
		search_box.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text leaves the current list as it is, so clearing the box does not
				// restore any earlier contents.
				if (s.length() == 0) {
				} else {
					// Matching is a case-insensitive substring test on phone and title joined
					// together. Example: phone "138" and title "Li" give "138li", so the query
					// "8L" matches because it spans both fields.
					String q = s.toString().toLowerCase();
					List<ContactEntity> result = new ArrayList<ContactEntity>();
					for (ContactGroupEntity group : groups) {
						for (ContactEntity contact : group.contacts) {
							if ((contact.phone + contact.title).toLowerCase().contains(q)) {
								result.add(contact);
							}
						}
					}
					selected_contacts = result;
					searchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The function button toggles between the function area and normal mode.
		findViewById(com.melvalor.kaoke.a287.R.id.contact_function).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(is_in_contact_setting){
					switchToNormalState();
				}else{
					switchToFunctionlState();
				}
			}
		});
		
		findViewById(com.melvalor.kaoke.a287.R.id.spinner).setVisibility(View.GONE);
		((TextView)findViewById(com.melvalor.kaoke.a287.R.id.group)).setText("通讯录");

		// Registered here and unregistered in onDestroy. The receiver only redraws the list from
		// the groups already in memory; it does not reload from ContactManager.
		receiver = new ContactListChangedReceiver();
		this.registerReceiver(receiver, new IntentFilter(CONTACT_CHANGED));
		
	}

	private ContactListChangedReceiver	receiver	= null;

	@Override
	protected void onDestroy() {
		if(receiver != null){
			this.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Redraws the contact list when a CONTACT_CHANGED broadcast arrives. It skips the redraw if
	 * the first load has not yet created the adapter.
	 */
	private class ContactListChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Backs the move popup. Each row is inflated fresh and tagged with its group entity, which the
	 * popup's click handler reads as the move target.
	 */
	private class MyGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.view_topbar, null);
			((TextView) view.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(groups.get(position).title);
			view.setTag(groups.get(position));
			return view;
		}

	}

	/**
	 * Caches a row's child views, stored as the row's plain tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView	head;
		TextView	name;
		TextView	phone;
		ImageView	flag;
	}

	/**
	 * Lists the search matches held in selected_contacts. Only name and phone are filled in; the
	 * avatar and check mark are left as the layout defines them.
	 */
	class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return selected_contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_news_list_one_content_part, null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.head);
				holder.name = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
				holder.phone = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.phone);
				holder.flag = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContactEntity entity = selected_contacts.get(position);
			holder.name.setText(entity.title);
			holder.phone.setText(entity.phone);
			return convertView;
		}
	}

	class ContactGroupAdapter extends BaseExpandableListAdapter {

		int	group_expan_pos		= -1;
		int	group_collap_pos	= -1;

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_news_list_one_content_part, null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.head);
				holder.name = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
				holder.phone = (TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.phone);
				holder.flag = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The avatar is reset to the placeholder before any load, so a recycled row never
			// shows the previous contact's image. The loader runs only when the contact has a head
			// entity.
			ContactEntity entity = groups.get(groupPosition).contacts.get(childPosition);
			holder.name.setText(entity.title);
			holder.phone.setText(entity.phone);
			holder.head.setImageResource(R.drawable.ic_topic_normal);
			if (entity.head != null) {
				imageLoader.displayImage(entity.head.head50, holder.head, options);
			}
			// The flag is hidden and unchecked first so recycled rows start clean. In
			// multiple-choice mode it is shown and checked if any selected contact has the same
			// id.
			holder.flag.setVisibility(View.GONE);
			holder.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			if (is_multiple_choice) {
				holder.flag.setVisibility(View.VISIBLE);
				for (int i = 0; i < selected_contacts.size(); i++) {
					if (selected_contacts.get(i).id.equals(entity.id)) {
						holder.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
						break;
					}
				}
			}
			// Keyed tags store group and child positions without replacing the ViewHolder tag. The
			// long-click listener reads the number tag to tell contact rows from headers.
			convertView.setTag(com.melvalor.kaoke.a287.R.id.name, groupPosition);
			convertView.setTag(com.melvalor.kaoke.a287.R.id.number, childPosition);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).contacts.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Header views are inflated fresh on every call rather than recycled.
			convertView = getLayoutInflater().inflate(R.layout.view_news_list_pic_part, null);
			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(groups.get(groupPosition).title);
			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.number)).setText(""
					+ groups.get(groupPosition).contacts.size());
			// In multiple-choice mode the counter shows selected/total. Example: a group of 5 with
			// 2 of its contacts selected shows "2/5". Membership is tested by equals between the
			// contact's group and this group entity.
			if (is_multiple_choice) {
				int count = 0;
				for (ContactEntity c : selected_contacts) {
					if (c.group.equals(groups.get(groupPosition))) {
						count++;
					}
				}
				((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.number)).setText(count + "/"
						+ groups.get(groupPosition).contacts.size());
				ImageButton flag = (ImageButton) convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				flag.findViewById(com.melvalor.kaoke.a287.R.id.flag).setVisibility(View.VISIBLE);
				// An empty group gets no check listener. The flag shows checked only when every
				// contact in the group is selected.
				if (groups.get(groupPosition).contacts.size() != 0) {
					if (count == groups.get(groupPosition).contacts.size()) {
						flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
					}
					final ContactGroupEntity group = groups.get(groupPosition);
					flag.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the group flag toggles the whole group. If all its contacts
							// are selected they are removed; otherwise they are removed and added
							// back. Example: 1 of 3 selected ends with exactly those 3 in the
							// list, with no duplicates.
							if (selected_contacts.containsAll(group.contacts)) {
								selected_contacts.removeAll(group.contacts);
							} else {
								selected_contacts.removeAll(group.contacts);
								selected_contacts.addAll(group.contacts);
							}
							ContactGroupAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}
			// The indicator image follows the group's current expanded state, which is why expand
			// and collapse both trigger a redraw.
			if (lv.isGroupExpanded(groupPosition)) {
				((ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.indicator))
						.setImageResource(R.drawable.ic_title);
			} else {
				((ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.indicator))
						.setImageResource(R.drawable.ic_time);
			}
			convertView.setTag(com.melvalor.kaoke.a287.R.id.name, groupPosition);
			// -1 marks this as a header row for the long-click check.
			convertView.setTag(com.melvalor.kaoke.a287.R.id.number, -1);// 特殊状态
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Redraws so the header's expand indicator is updated after the group collapses.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			notifyDataSetChanged();
		}

		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			notifyDataSetChanged();
		}
	}

	/**
	 * For each contact, requests the avatar record by phone number, parses the JSON reply into
	 * contact.head, and posts TASK_LOAD_HEAD so the list redraws. Contacts whose request fails are
	 * skipped; a JSON parse error only prints a stack trace.
	 */
	class LoadHeadThread extends Thread {

		@Override
		public void run() {
			for (ContactGroupEntity group : groups) {
				for (ContactEntity contact : group.contacts) {
					ResultData result = APIHttp.get(
							String.format("http://api.service.example/iapi/user/head/u/%s/",
									contact.phone), getApplicationContext());
					if (ResultManager.isOk(result)) {
						try {
							contact.head = HeadEntity
									.getInstanceFromJson(new JSONObject((String) result.getData()));
							Message message = new Message();
							message.what = TASK_LOAD_HEAD;
							message.obj = result;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
