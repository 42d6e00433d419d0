/*
 * Shows the articles of one saved-article group as a paged pull-to-refresh list, and lets the user
 * switch group, filter by title, or multi-select articles to delete them or move them to another
 * group. onCreate fetches all groups on a worker thread and posts TASK_LOAD_MSG to the handler,
 * which builds the adapter and starts a refresh; the refresh and last-item listeners then run
 * FetchArticleDataTask, which fills articles from the cache or the network. The adapter and the
 * click handlers all read the shared articles and selected_articles lists and the
 * is_multiple_choice and is_in_search flags. Delete and move threads post one TASK_REMOVE_MSG per
 * article and then one summary message. EventManager callbacks keep the unread-comment markers
 * current between onStart and onDestroy.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgListActivity extends BaseActivity implements EventManager.EventListener {

	/**
	 * Broadcast action that CreateArticleReceiver listens for; the broadcast is expected to carry
	 * a "group_id" string extra naming the group to show.
	 */
	public static final String CREATE_ARTICLE_COMPLETE = "create_article_complete";

	private static final String TAG = "MsgListActivity";

	/**
	 * Values for Message.what on the handler; every sender puts a ResultData (or an id wrapped in
	 * one) into msg.obj to go with the code.
	 */
	private static final int TASK_LOAD_MSG = 100;
	private static final int TASK_DELETE_MSG = 200;
	private static final int TASK_MOVE_MSG = 300;
	private static final int TASK_REFRESH_MSG = 400;
	private static final int TASK_REMOVE_MSG = 500;

	/**
	 * One-based number of the page last asked for. isLoading is set before a fetch starts and
	 * cleared in onPostExecute, so at most one refresh or next-page fetch goes out at a time.
	 */
	private int curPage = 1;
	private boolean isLoading = false;

	private GestureDetector detector = null;

	/**
	 * Selection mode: rows show check flags, taps toggle membership in selected_articles, and
	 * pulling and paging are turned off.
	 */
	private boolean is_multiple_choice = false;

	/**
	 * Search mode: the adapter shows selected_articles, which then holds the title-filtered
	 * results, in place of articles.
	 */
	private boolean is_in_search = false;

	private PullToRefreshListView lv = null;

	private TextView groupShow = null;

	private EditText search_box = null;

	private ProgressDialog p_dialog = null;

	View progress = null;

	List<ArticleGroupEntity> groups = null;

	MsgListAdapter adapter = null;

	private List<ArticleEntity> articles = new ArrayList<ArticleEntity>();

	/**
	 * Serves two roles: the checked articles in multi-choice mode and the filtered results in
	 * search mode. switchToNormalState clears it, so the two uses do not mix.
	 */
	private List<ArticleEntity> selected_articles = new ArrayList<ArticleEntity>();

	/**
	 * Group whose articles are shown; FetchArticleDataTask results for any other group id are
	 * dropped.
	 */
	ArticleGroupEntity group;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions options = null;

	/**
	 * Created on the main thread, so handleMessage runs there. Worker threads post their results
	 * here so that only the main thread touches views and the article lists.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			// First load: the UI needs the group list before it can build, so the list and top bar
			// stay hidden until now. The first group is shown by default. On failure the activity
			// closes with a toast.
			case TASK_LOAD_MSG:
				if (ResultManager.isOk(data)) {
					groups = (List<ArticleGroupEntity>) data.getData();
					group = groups.get(0);
					adapter = new MsgListAdapter();
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int pos, long arg3) {
							// positions are offset by the pull-to-refresh header
							if (is_multiple_choice) {
								// A tap toggles the tapped article in or out of the selection, and
								// the redraw updates its check flag.
								if (selected_articles
										.contains(articles.get(pos - 1))) {
									selected_articles.remove(articles
											.get(pos - 1));
								} else {
									selected_articles.add(articles.get(pos - 1));
								}
								adapter.notifyDataSetChanged();
							} else {

								// In search mode the visible rows come from selected_articles, so
								// the tapped article must be looked up there and not in articles.
								ArticleEntity a = is_in_search ? selected_articles
										.get(pos - 1) : articles.get(pos - 1);

								OpenContentHelper contentOpenHelper = new OpenContentHelper(
										MsgListActivity.this);
								contentOpenHelper.open(a);

								overridePendingTransition(R.anim.push_left_out,
										com.melvalor.kaoke.a287.R.anim.zoom_exit);
							}
						}
					});
					lv.getRefreshableView()
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
									// A long press enters multi-choice only from normal mode.
									// Returning true consumes the press in every case, so a normal
									// item click does not also fire.
									if (!is_multiple_choice && !is_in_search) {
										Vibrator vibrator = (Vibrator) MsgListActivity.this
												.getSystemService(Context.VIBRATOR_SERVICE);
										vibrator.vibrate(50L);
										switchToMultiplelState();
									}
									return true;
								}
							});

					groupShow = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.group);
					groupShow.setText(group.title);

					progress.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.VISIBLE);
					// Shows the refresh header, which fires the refresh listener registered in
					// onCreate and so fetches page 1 of the default group.
					lv.setRefreshing(true);
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
					MsgListActivity.this.defaultFinish();
					MsgListActivity.this.overridePendingTransition(
							R.anim.zoom_exit, R.anim.push_up_in);
				}

				break;

			// data is the result of the last deleteChild call. Because the loop stops at the first
			// failure, a success here means every selected article was deleted.
			case TASK_DELETE_MSG:
				if (ResultManager.isOk(data)) {
					switchToNormalState();
					ToastUtils.showShort(getApplicationContext(), "删除成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
				}
				if (p_dialog.isShowing()) {
					p_dialog.dismiss();
				}
				break;

			// Same pattern as delete. The articles already moved have left the list through
			// TASK_REMOVE_MSG, even when a later one fails.
			case TASK_MOVE_MSG:
				if (ResultManager.isOk(data)) {
					switchToNormalState();
					ToastUtils.showShort(getApplicationContext(), "移动收藏成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
				}
				if (p_dialog.isShowing()) {
					p_dialog.dismiss();
				}
				break;

			case TASK_REFRESH_MSG:
				if (ResultManager.isOk(data)) {
					groups = (List<ArticleGroupEntity>) data.getData();
					group = ArticleManager.getInstance(getApplicationContext())
							.getGroupByIdFromMem(group.id);
					if (group != null) {
						articles = group.getArticles();
					}
					if (lv != null && adapter != null) {
						lv.onRefreshComplete();
						adapter.notifyDataSetChanged();
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
					if (lv != null) {
						lv.onRefreshComplete();
					}
				}
				break;

			// Sent once per article that was deleted or moved, so the list shrinks as each server
			// call succeeds. Only the first article with the matching id is removed.
			case TASK_REMOVE_MSG:
				String removed_id = (String) data.getData();
				for (int i = 0; i < articles.size(); i++) {
					if (removed_id.equals(articles.get(i).id)) {
						articles.remove(i);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					}
				}
				break;
			}
		}
	};

	private void clearEvent(ArticleEntity article) {
		List<UnReadArticleCommentEntity> unreadComments = EventManager
				.getInstance(getApplicationContext())
				.getUnreadArticleComments();
		for (UnReadArticleCommentEntity entity : unreadComments) {
			if (entity.article.id.equals(article.id)) {
				EventManager.getInstance(MsgListActivity.this)
						.removeEvent(entity);
				break;
			}
		}
	}

	private String getLastUpdateTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"上次更新:MM.dd  HH:mm");
		return simpleDateFormat.format(new Date());
	}

	/**
	 * Hides group, search and new-article controls and shows the back button and edit bar.
	 * Pull-to-refresh is disabled so a reload cannot replace the list while the user is selecting.
	 */
	private void switchToMultiplelState() {
		is_multiple_choice = true;
		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.new_article).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.VISIBLE);
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Leaves both multi-choice and search mode at once. Clearing selected_articles drops the
	 * checks and the search results alike, and pull-from-start refresh is turned back on.
	 */
	private void switchToNormalState() {
		is_multiple_choice = false;
		is_in_search = false;
		((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag))
				.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search);
		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.new_article).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.back).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.edit).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.GONE);
		lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		selected_articles.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * selected_articles is seeded with every article so an empty query shows the full list. It is
	 * empty on entry because search can only start from normal mode, where switchToNormalState has
	 * cleared it.
	 */
	private void switchToSearchlState() {
		is_in_search = true;
		((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.search_btn).findViewById(com.melvalor.kaoke.a287.R.id.flag))
				.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_search_focus);
		findViewById(com.melvalor.kaoke.a287.R.id.search).setVisibility(View.VISIBLE);
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		selected_articles.addAll(articles);
		adapter.notifyDataSetChanged();
	}

	/**
	 * EventManager may call this from any thread, hence runOnUiThread. The redraw updates the
	 * per-row new-comment labels, and the spinner icon turns red when at least one unread comment
	 * exists and blue when none does.
	 */
	@Override
	public void handleEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				List<UnReadArticleCommentEntity> unreadComments = EventManager
						.getInstance(getApplicationContext())
						.getUnreadArticleComments();
				if (unreadComments.size() > 0) {
					((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.spinner))
							.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_spinner_red);
				} else {
					((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.spinner))
							.setImageResource(com.melvalor.kaoke.a287.R.drawable.ic_spinner_blue);
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection or search mode; only from normal mode does it close the
		// activity.
		if (is_multiple_choice || is_in_search) {
			switchToNormalState();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharelist);
		// resetViewBeforeLoading clears a recycled row's image before its new thumbnail arrives,
		// so an old picture is not shown in the meantime.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();

		lv = (PullToRefreshListView) findViewById(com.melvalor.kaoke.a287.R.id.list);
		detector = new GestureDetector(this, new BackGestureListener(this));

		// Touches on the inner ListView go to the gesture detector first. When it reports a touch
		// as handled, the list does not scroll or click for it.
		lv.getRefreshableView().setOnTouchListener(
				new android.view.View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return detector.onTouchEvent(event);
					}
				});

		lv.getRefreshableView().setDivider(null);
		lv.getRefreshableView().setVerticalScrollBarEnabled(false);

		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh always restarts at page 1 and forces a network request, skipping any
				// cached copy of the page.
				if (isLoading) {
					return;
				}
				isLoading = true;
				curPage = 1;
				new FetchArticleDataTask(group.id, "" + curPage, true)
						.execute();
			}
		});

		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				LogUtil.i(TAG, "onLastItemVisible");
				// Paging stops during search or selection because those modes show or index a
				// fixed snapshot of the list.
				if (isLoading || is_in_search || is_multiple_choice) {
					return;
				}
				isLoading = true;
				// curPage is advanced before the request. onPostExecute then sets it from the
				// server's idx, or moves it back if the request failed.
				curPage++;
				// forceRefresh is false, so a cached copy of the page is used when one exists.
				new FetchArticleDataTask(group.id, "" + curPage, false)
						.execute();
			}
		});

		// The progress view stays visible and the list and top bar stay hidden until TASK_LOAD_MSG
		// arrives.
		lv.setVisibility(View.GONE);
		search_box = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.search_box);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		findViewById(com.melvalor.kaoke.a287.R.id.topbar).setVisibility(View.GONE);
		p_dialog = new ProgressDialog(this);

		// ArticleManager.getAll runs off the main thread; its result goes back through the
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData data = ArticleManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_MSG;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}).start();

		search_box.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty query restores every article instead of filtering with an empty key.
				if (s.length() == 0) {
					selected_articles.clear();
					selected_articles.addAll(articles);
					adapter.notifyDataSetChanged();
					return;
				}

				// Case-insensitive substring match on the title: for example, the key "and"
				// matches a title "Android Tips". A new list replaces selected_articles instead of
				// the old one being edited in place.
				String key = s.toString().toLowerCase();
				List<ArticleEntity> result = new ArrayList<ArticleEntity>();
				for (int i = 0; i < articles.size(); i++) {
					if (articles.get(i).title.toLowerCase().contains(key)) {
						result.add(articles.get(i));
					}
				}
				selected_articles = result;
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.new_article).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a287.R.id.new_article).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						openActivity(NewMsgActivity.class);
						overridePendingTransition(R.anim.push_left_out,
								com.melvalor.kaoke.a287.R.anim.zoom_exit);
					}
				});

		findViewById(com.melvalor.kaoke.a287.R.id.clear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Setting empty text fires onTextChanged with length 0, which restores the
						// full list.
						search_box.setText(null);
					}
				});

		findViewById(com.melvalor.kaoke.a287.R.id.regroup).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Nothing happens with no selection. While the group popup is open the
						// button shows a different icon, and the dismiss listener puts the
						// original back.
						if (selected_articles.size() > 0) {
							((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.regroup))
									.setImageResource(R.drawable.s_dust);
							ViewGroup view = (ViewGroup) getLayoutInflater()
									.inflate(R.layout.view_common_comment,
											null);
							final PopupWindow pop = new PopupWindow(view);
							pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									((ImageView) findViewById(com.melvalor.kaoke.a287.R.id.regroup))
											.setImageResource(R.drawable.s_city);
								}
							});

							ListView options = (ListView) view
									.findViewById(com.melvalor.kaoke.a287.R.id.lv);
							options.setVerticalScrollBarEnabled(true);
							options.setAdapter(new MyGroupAdapter());
							options.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									if (pop.isShowing()) {
										pop.dismiss();
									}

									p_dialog.setMessage("正在移动收藏...");
									p_dialog.setCanceledOnTouchOutside(false);
									p_dialog.show();
									// arg2 indexes groups directly because MyGroupAdapter lists
									// groups in the same order, with no header row.
									final String groupId = groups.get(arg2).id;

									new Thread(new Runnable() {
										@Override
										public void run() {
											// data starts as a failure so that, had the loop no
											// articles, the summary message would report failure.
											// Each article is moved in its own request, with the
											// target group id sent in a "group" header. The loop
											// stops at the first failure, and the summary carries
											// the last result.
											ResultData data = ResultManager
													.createFailData("");
											for (ArticleEntity a : selected_articles) {
												HashMap<String, String> extraHeader = new HashMap<String, String>();
												extraHeader.put("group",
														groupId);
												data = ArticleManager
														.getInstance(
																getApplicationContext())
														.moveChild(a.id,
																extraHeader);
												if (ResultManager.isOk(data)) {
													Message msg = new Message();
													msg.what = TASK_REMOVE_MSG;
													msg.obj = ResultManager
															.createSuccessData(a.id);
													handler.sendMessage(msg);
												} else {
													break;
												}
											}

											Message msg = new Message();
											msg.what = TASK_MOVE_MSG;
											msg.obj = data;
											handler.sendMessage(msg);
										}
									}).start();
								}
							});

							// The edit-group entry of the shared popup layout is hidden here,
							// because this popup only picks a target group.
							view.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setVisibility(
									View.GONE);

							// Width is converted from 200 dp; the height of 350 is passed as
							// pixels.
							pop.setWidth(CommonUtil.dip2px(
									getApplicationContext(), 200));
							pop.setHeight(350);
							pop.setBackgroundDrawable(getResources()
									.getDrawable(android.R.color.transparent));
							pop.setFocusable(true);
							pop.setOutsideTouchable(true);

							pop.showAtLocation(arg0, Gravity.CENTER, 0, 0);
						}
					}
				});

		findViewById(com.melvalor.kaoke.a287.R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (selected_articles.size() > 0) {

							// The deletion thread starts only after the user confirms in the
							// dialog.
							DialogManager.createDialog(MsgListActivity.this,
									new DialogManager.DialogClickListener() {
										@Override
										public void onClick() {
											p_dialog.setMessage("正在删除...");
											p_dialog.setCanceledOnTouchOutside(false);
											p_dialog.show();
											new Thread(new Runnable() {
												@Override
												public void run() {
													// Each article is deleted one by one, a
													// TASK_REMOVE_MSG is posted for each success, and
													// the loop stops at the first failure. data stays
													// null only for an empty selection, which the size
													// check above rules out.
													ResultData data = null;
													for (ArticleEntity a : selected_articles) {
														data = ArticleManager
																.getInstance(
																		getApplicationContext())
																.deleteChild(
																		a.id);
														if (ResultManager
																.isOk(data)) {
															Message msg = new Message();
															msg.what = TASK_REMOVE_MSG;
															msg.obj = ResultManager
																	.createSuccessData(a.id);
															handler.sendMessage(msg);
														} else {
															break;
														}
													}

													Message msg = new Message();
													msg.what = TASK_DELETE_MSG;
													msg.obj = data;
													handler.sendMessage(msg);
												}
											}).start();
										}
									}, "确定删除收藏?");
						}
					}
				});

		findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchToNormalState();
			}
		});

		findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (is_in_search) {
							switchToNormalState();
						} else {
							switchToSearchlState();
						}
					}
				});

		// Group picker: choosing a group clears the list and refreshes it; the edit entry opens
		// the group editor.
		findViewById(com.melvalor.kaoke.a287.R.id.group_click).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ViewGroup view = (ViewGroup) getLayoutInflater()
								.inflate(R.layout.view_common_comment, null);
						final PopupWindow pop = new PopupWindow(view);

						ListView groupLV = (ListView) view
								.findViewById(com.melvalor.kaoke.a287.R.id.lv);
						groupLV.setAdapter(new MyGroupAdapter());
						groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int pos, long arg3) {

								if (pop.isShowing()) {
									pop.dismiss();
								}
								// Search mode is left first so the adapter reads articles again,
								// which is the list refilled below.
								if (is_in_search) {
									switchToNormalState();
								}
								groupShow.setText(groups.get(pos).title);
								group = groups.get(pos);
								// The list is cleared at once so the old group's rows never show
								// under the new title. isLoading is reset so the refresh below is
								// not blocked by a fetch still running for the old group;
								// onPostExecute drops that old result because its group id
								// differs.
								articles.clear();
								adapter.notifyDataSetChanged();
								isLoading = false;
								lv.setRefreshing(true);
							}
						});

						view.findViewById(com.melvalor.kaoke.a287.R.id.edit_group).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										openActivity(MsgGroupEditActivity.class);
										overridePendingTransition(
												R.anim.push_left_out,
												com.melvalor.kaoke.a287.R.anim.zoom_exit);
										if (pop.isShowing()) {
											pop.dismiss();
										}
									}
								});

						pop.setWidth(CommonUtil.dip2px(
								MsgListActivity.this.getApplicationContext(),
								220));
						pop.setHeight(CommonUtil.dip2px(
								MsgListActivity.this.getApplicationContext(),
								250));
						pop.setBackgroundDrawable(getResources().getDrawable(
								android.R.color.transparent));
						pop.setFocusable(true);
						pop.setOutsideTouchable(true);

						// Drops the popup below the group button, offset by one and a half times
						// the button's height from the top of the window.
						pop.showAtLocation(
								arg0,
								Gravity.TOP | Gravity.CENTER_HORIZONTAL,
								0,
								(int) (1.5 * findViewById(com.melvalor.kaoke.a287.R.id.group_click)
										.getHeight()));
					}
				});

		// Registered here and unregistered in onDestroy, so it lives as long as the activity.
		receiver = new CreateArticleReceiver();
		IntentFilter filter = new IntentFilter(CREATE_ARTICLE_COMPLETE);
		registerReceiver(receiver, filter);

		handleEvent();
	}

	private CreateArticleReceiver receiver = null;

	/**
	 * When an article has been created, the list switches to the group named in the broadcast and
	 * refreshes it. It is ignored if ArticleManager no longer has that group in memory.
	 */
	private class CreateArticleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals(CREATE_ARTICLE_COMPLETE)) {
				String groupId = arg1.getStringExtra("group_id");
				ArticleGroupEntity group = ArticleManager.getInstance(
						getApplicationContext()).getGroupByIdFromMem(groupId);
				if (group != null) {
					MsgListActivity.this.group = group;
					groupShow.setText(MsgListActivity.this.group.title);
					lv.setRefreshing(true);
				}
			}
		}

	}

	/**
	 * Loads one page of one group as the raw JSON string in ResultData. The cache key joins group
	 * id and page number, so each page is cached on its own.
	 */
	private class FetchArticleDataTask extends
			AsyncTask<Void, Void, ResultData> {

		private String groupId = "";
		private String page = "1";
		private boolean forceRefresh = false;
		/**
		 * Page size sent to the server in the request path.
		 */
		public static final int ONCE_COUNT = 20;

		public FetchArticleDataTask(String groupId, String page,
				boolean forceRefresh) {
			super();
			this.groupId = groupId;
			this.page = page;
			this.forceRefresh = forceRefresh;
		}

		@Override
		protected ResultData doInBackground(Void... params) {
			String localCache = MsgCache.get(getApplicationContext())
					.getAsString("article_group_" + groupId + "page_" + page);
			ResultData localData = null;
			// If forced or nothing is cached, ask the network; on network failure fall back to the
			// cached string if there is one, else return the failure. Without forcing, a cached
			// page is returned with no request. Successful responses are cached with a lifetime
			// value of 60 * 5.
			if (forceRefresh || CommonUtil.isBlank(localCache)) {
				String url = String.format(
						"http://api.example/iapi/article/group/%s/%s/%s/",
						groupId, page, ONCE_COUNT);
				ResultData resultData = APIHttp.get(url,
						getApplicationContext());
				if (ResultManager.isOk(resultData)) {
					MsgCache.get(getApplicationContext()).put(
							"article_group_" + groupId + "page_" + page,
							(String) resultData.getData(), 60 * 5);
					localData = resultData;
				} else {
					if (!CommonUtil.isBlank(localCache)) {
						localData = ResultManager.createSuccessData(localCache);
					} else {
						localData = resultData;
					}
				}
			} else {
				localData = ResultManager.createSuccessData(localCache);
			}
			return localData;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// No UI work once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			// Results that arrive during selection or search are dropped so the snapshot those
			// modes rely on is not changed. The loading flag and refresh indicator are still
			// reset.
			if (is_multiple_choice || is_in_search) {
				isLoading = false;
				lv.onRefreshComplete();
				return;
			}
			// A result for a group other than the one now shown is dropped; the group-switch
			// handler has already reset isLoading itself.
			if (!MsgListActivity.this.group.id.equals(groupId)) {
				return;
			}
			isLoading = false;
			lv.onRefreshComplete();
			if (ResultManager.isOk(result)) {
				try {
					JSONObject json = new JSONObject((String) result.getData());
					// The server's idx becomes the current page, and pagenum is the number of
					// pages. For example, with idx 4 and pagenum 3, curPage becomes 3 and nothing
					// is added, so the next scroll to the end asks for page 4 again.
					curPage = Integer.valueOf(json.optString("idx"));
					int num = json.optInt("pagenum");
					if (curPage > num) {
						curPage = num;
						return;
					}
					if (json != null) {
						JSONArray articlesJsonArray = null;
						if ((articlesJsonArray = json
								.optJSONArray("articles")) != null) {
							// Page 1 replaces the list; later pages append to it.
							if (curPage == 1) {
								articles.clear();
							}
							List<ArticleEntity> tmpArticles = new ArrayList<ArticleEntity>();
							for (int i = 0; i < articlesJsonArray.length(); i++) {
								tmpArticles
										.add(ArticleEntity
												.getInstanceFromJson(articlesJsonArray
														.optJSONObject(i)));
							}
							articles.addAll(tmpArticles);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ToastUtils.showShort(getApplicationContext(), "网络不给力");
				// A failed page is asked for again at the next scroll to the end.
				if (!forceRefresh) {
					curPage = Integer.valueOf(page) - 1;
				}
			}
		}
	}

	private class RefreshMsgListTask extends AsyncTask<Void, Void, ResultData> {

		@Override
		protected ResultData doInBackground(Void... params) {
			ResultData data = ArticleManager.getInstance(
					getApplicationContext()).getAllForceRefresh();
			return data;
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if (ResultManager.isOk(result)) {
			}
		}
	}

	/**
	 * Holds the row's child views, stored with setTag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title, desc, extra;
		ImageView img, flag;
	}

	/**
	 * Row count and row data come from selected_articles in search mode and from articles
	 * otherwise. getItem returns null, so the click handlers index the lists themselves.
	 */
	class MsgListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int count = articles.size();
			if (is_in_search) {
				count = selected_articles.size();
			}
			return count;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_news_list_double_content_part, null);
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.title = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.title);
				viewHolder.desc = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.descr);
				viewHolder.extra = (TextView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.extra_little_item);
				viewHolder.img = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.img);
				viewHolder.flag = (ImageView) convertView
						.findViewById(com.melvalor.kaoke.a287.R.id.select_flag);

				convertView.setTag(viewHolder);
			}
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			ArticleEntity a = articles.get(pos);
			if (is_in_search) {
				a = selected_articles.get(pos);
			}

			// A recycled row may carry an earlier article's flag and label state, so both are
			// reset before the row is filled.
			viewHolder.extra.setVisibility(View.VISIBLE);
			viewHolder.flag.setVisibility(View.GONE);
			viewHolder.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			// In selection mode the flag shows on every row, and it is switched to the selected
			// image when an entry in selected_articles has the same id.
			if (is_multiple_choice) {
				viewHolder.flag.setVisibility(View.VISIBLE);
				for (int i = 0; i < selected_articles.size(); i++) {
					ArticleEntity tmp = selected_articles.get(i);
					if (tmp.id.equals(articles.get(pos).id)) {
						viewHolder.flag
								.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
						break;
					}
				}
			}

			viewHolder.title.setText(a.title);
			viewHolder.desc.setText(a.desc);

			if (CommonUtil.isBlank(a.thumbnailUrl)) {
				viewHolder.img.setVisibility(View.GONE);
			} else {
				viewHolder.img.setVisibility(View.VISIBLE);
				imageLoader.displayImage(a.thumbnailUrl, viewHolder.img,
						options);
			}

			// The label stays hidden unless some unread comment belongs to this article, in which
			// case it is shown in red. The unread list is scanned again for each row drawn.
			viewHolder.extra.setVisibility(View.GONE);
			viewHolder.extra.setTextColor(Color.parseColor("#ff81858d"));
			List<UnReadArticleCommentEntity> unreadComments = EventManager
					.getInstance(getApplicationContext())
					.getUnreadArticleComments();
			for (UnReadArticleCommentEntity entity : unreadComments) {
				if (entity.article.id.equals(a.id)) {
					viewHolder.extra.setVisibility(View.VISIBLE);
					viewHolder.extra.setTextColor(Color.RED);
					viewHolder.extra.setText("新评论");
					break;
				}
			}

			return convertView;
		}
	}

	/**
	 * Rows of the group picker popups. A new row is inflated on every call. The marker shows when
	 * any article of the group has an unread comment, and both loops stop at the first match.
	 */
	private class MyGroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int pos) {
			return groups.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.view_topbar,
					null);

			ArticleGroupEntity agroup = groups.get(pos);
			boolean isUnread = false;

			List<UnReadArticleCommentEntity> unreadComments = EventManager
					.getInstance(getApplicationContext())
					.getUnreadArticleComments();

			for (UnReadArticleCommentEntity entity : unreadComments) {
				for (ArticleEntity article : agroup.getArticles()) {
					if (entity.article.id.equals(article.id)) {
						isUnread = true;
						break;
					}
				}
				if (isUnread) {
					break;
				}
			}

			ImageView event = (ImageView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.spinner);
			if (isUnread) {
				event.setVisibility(View.VISIBLE);
			} else {
				event.setVisibility(View.GONE);
			}

			((TextView) convertView.findViewById(com.melvalor.kaoke.a287.R.id.name))
					.setText(groups.get(pos).title);
			return convertView;
		}
	}

	/**
	 * Undoes the registrations made in onStart and onCreate, so EventManager and the broadcast
	 * system stop calling into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventManager.getInstance(MsgListActivity.this).removeEventListener(
				MsgListActivity.this);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

	}

	/**
	 * Runs when the user comes back from another screen, such as the group editor. Nothing happens
	 * before the first load has filled groups. If the current group is no longer in groups by
	 * equality, the first group is shown, and the list is refreshed either way.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (groups == null) {
			return;
		}
		if (!groups.contains(group)) {
			group = groups.get(0);
		}
		groupShow.setText(group.title);
		lv.setRefreshing(true);
	}

	/**
	 * Registration happens on every start; the matching removal is in onDestroy. handleEvent is
	 * also called directly at the end of onCreate, so the spinner is set before the first event
	 * arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EventManager.getInstance(MsgListActivity.this).addEventListener(
				MsgListActivity.this);
	}

}
