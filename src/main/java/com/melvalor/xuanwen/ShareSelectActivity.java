/*
 * Lets the user pick contacts and share an article with them by posting their phone numbers to a
 * share API. A background thread loads the server's contact groups plus a group built from the
 * phone's address book, then hands the result to the main-thread handler, which sets up the
 * expandable group list. Typing in the search box swaps that list for a flat list of matches. Both
 * lists and the group headers toggle entries in the single shared selected_contacts list, which
 * the adapters read to draw check marks and per-group counts. Confirming asks about SMS reminders,
 * then submits a new share or a re-share on a worker thread; on success the selection is cleared
 * and the share record screen opens.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.test.ShareManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareSelectActivity extends BaseActivity{
	/**
	 * Extra key whose value "share" means a new share of the article; any other value means a
	 * re-share of the share_id extra.
	 */
	public static final String SHARE_FLAG = "share_flag";
	private static final String TAG = "ShareSelectActivity";
	/**
	 * Message codes that worker threads post to handler; msg.obj always carries the ResultData of
	 * that task.
	 */
	private final int TASK_LOAD_CONTACT = 100;
	private final int TASK_LOAD_RECORD = 200;
	private final int TASK_SUBMIT = 300;
	private ExpandableListView lv = null;
	private ListView lv_search = null;
	private EditText search_box = null;
	private ProgressDialog dialog = null;
	View progress = null;
	
	/**
	 * Chooses the submit path in doShare: createShare for a new share, ShareManager.createReShare
	 * otherwise.
	 */
	private boolean is_share = true;
	/**
	 * Stays null until contacts load successfully, so searches before then never create stranger
	 * entries. It joins groups only when the first stranger is added.
	 */
	private ContactGroupEntity stranger = null;
	private List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
	private ContactGroupAdapter adapter = null;
	private SearchAdapter searchAdapter = null;
	
	/**
	 * The one selection shared by the group list, search list and group headers; entries are
	 * toggled with contains/remove/add, so matching relies on ContactEntity.equals.
	 */
	private List<ContactEntity> selected_contacts = new ArrayList<ContactEntity>();
	/**
	 * Replaced with a new list on each non-empty search; SearchAdapter and the item click listener
	 * both index into it.
	 */
	private List<ContactEntity> search_contacts = new ArrayList<ContactEntity>();
	private String article_id = null;
	private String share_id = null;
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on the
	 * UI thread and may touch views and adapters fed by the worker threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ResultData r = (ResultData)msg.obj;
			switch(msg.what){
			case TASK_LOAD_CONTACT:
				if(ResultManager.isOk(r)){
					// The child click listener is set only after a successful load, when groups is
					// filled. A tap adds the contact if it is absent and removes it if present.
					lv.setOnChildClickListener(new OnChildClickListener() {
						 
						@Override
						public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
							if(selected_contacts.contains(groups.get(groupPosition).contacts.get(childPosition))){
								selected_contacts.remove(groups.get(groupPosition).contacts.get(childPosition));
							}else{
								selected_contacts.add(groups.get(groupPosition).contacts.get(childPosition));
							}
							adapter.notifyDataSetChanged();
							return true;
						}
					});
					adapter = new ContactGroupAdapter();
					lv.setAdapter(adapter);
					// Index 0 is the first server group, or the phone address book group when the
					// server returned none, because the local group is appended last.
					lv.expandGroup(0);
					// The spinner is hidden only on success; on failure it stays visible and the
					// message is shown as a toast.
					progress.setVisibility(View.GONE);
				}else{
					ToastUtils.showShort(getApplicationContext(), r.getMessage());
				}
				break;
			case TASK_SUBMIT:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if(ResultManager.isOk(r)){
					// The selection is cleared and both adapters are refreshed so no check mark
					// outlives a completed share.
					selected_contacts.clear();
					searchAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					ToastUtils.showShort(getApplicationContext(), "分享成功");
					openRecordActivity();
				}else{
					ToastUtils.showShort(getApplicationContext(), r.getMessage());
				}
				break;
			}
		}
	};
	
	
	/**
	 * Reads the share mode from the extras, wires both lists, the search box and the buttons, and
	 * starts the contact load in the background.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_comment_file_item);
		Bundle savedInstance = this.getIntent().getExtras();
		if(savedInstance != null){
			article_id = savedInstance.getString("id");
			String flag = savedInstance.getString(SHARE_FLAG);
			if(flag.equals("share")){
				is_share = true;
			}else{
				share_id = savedInstance.getString("share_id");
				is_share = false;
			}
		}else{
			// With no extras the activity falls back to a fixed article id and the new-share mode
			// set by the field default.
			article_id = "15713";
		}
		lv = (ExpandableListView)findViewById(com.melvalor.kaoke.a287.R.id.lv);
		lv_search = (ListView)findViewById(com.melvalor.kaoke.a287.R.id.search_lv);
		
		searchAdapter = new SearchAdapter();
		lv_search.setAdapter(searchAdapter);
		lv_search.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Same toggle as the group list, so selecting a contact here also checks it in the
				// group list.
				if(selected_contacts.contains(search_contacts.get(position))){
					selected_contacts.remove(search_contacts.get(position));
				}else{
					selected_contacts.add(search_contacts.get(position));
				}
				searchAdapter.notifyDataSetChanged();
			}
		});
		
		search_box = (EditText)findViewById(com.melvalor.kaoke.a287.R.id.search_box);
		progress = findViewById(com.melvalor.kaoke.a287.R.id.progress);
		dialog = new ProgressDialog(this);
		
		// Loading runs off the main thread because getAll and the contacts query may block. groups
		// is filled before the message is sent, so the handler only sees the finished list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData r = ContactManager.getInstance(getApplicationContext()).getAll();
				if(ResultManager.isOk(r)){
					ContactGroupEntity local = new ContactGroupEntity();
					local.title = "手机通讯录";
					// Sorted by display name ascending, so the local group lists contacts
					// alphabetically.
					Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
								null, null, null, "display_name ASC");
					while(cursor.moveToNext()){
				        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));  
				        String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));  
				        // Example: "+86-139-1234-5678" loses its dashes and prefix to become
				        // "13912345678", which passes isPhoneNumber. A number that fails
				        // formatting becomes "" and is dropped.
				        phone = getFormatPhone(phone);
				        if(isPhoneNumber(phone)){
							ContactEntity contact = new ContactEntity();
							contact.title = name;
							contact.phone = phone;
							contact.group = local;
							local.contacts.add(contact);
				        }
					}
					cursor.close();
					stranger = new ContactGroupEntity();
					stranger.title = "陌生人";
					// Server groups come first and the address book group is appended after them.
					groups.addAll((List<ContactGroupEntity>)r.getData());
					groups.add(local);
				}
				// Sent whether or not the load succeeded; the handler reports a failure.
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = r;
				handler.sendMessage(msg);
			}
		}).start();
		
		search_box.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length()!=0){
					// Matching is a substring test on the phone joined to the title. For example,
					// the key "139" matches every contact whose number contains 139.
					String key = s.toString().toLowerCase();
					List<ContactEntity> rs = new ArrayList<ContactEntity>();
					for(ContactGroupEntity group:groups){
						for(ContactEntity contact:group.contacts){
							if((contact.phone+contact.title).contains(key)){
								rs.add(contact);
							}
						}
					}
					// A number no contact has is offered as a stranger, kept in the stranger group.
					if(rs.isEmpty() && stranger != null && isNumeric(key) && isPhoneNumber(key)){
						// The typed number is used as both title and phone. Because stranger is
						// then in groups, typing the same number again finds this entry instead of
						// adding another.
						ContactEntity contact = new ContactEntity();
						contact.title = key;
						contact.phone = key;
						contact.group = stranger;
						stranger.contacts.add(contact);
						if(!groups.contains(stranger)) groups.add(stranger);
						rs.add(contact);
					}
					lv.setVisibility(View.GONE);
					lv_search.setVisibility(View.VISIBLE);
					
					search_contacts = rs;
	    			searchAdapter.notifyDataSetChanged();
				}else{
					lv.setVisibility(View.VISIBLE);
					lv_search.setVisibility(View.GONE);
					// adapter is null until the contact load has succeeded.
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int after,
					int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		findViewById(com.melvalor.kaoke.a287.R.id.record).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openRecordActivity();
			}
		});
		
		findViewById(com.melvalor.kaoke.a287.R.id.ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With nothing selected the button does nothing.
				if(selected_contacts.size()>0){
					DialogManager.createDialog(ShareSelectActivity.this, new DialogClickListener() {
						@Override
						public void onClick() {
							// "是" submits with SMS reminders enabled; "否" submits without them.
							doShare(true);
						}
					}, "是", new DialogClickListener() {
						@Override
						public void onClick() {
							doShare(false);
						}
					}, "否", "是否增加短信提醒?", null);
				}
			}
		});
		
		findViewById(com.melvalor.kaoke.a287.R.id.clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, which brings back
				// the group list.
				search_box.setText(null);
			}
		});
	};
	
	/**
	 * Caches a row's views on the row through setTag, so recycled rows skip repeated findViewById
	 * calls.
	 */
	static class ViewHolder{
		ImageView head;
		TextView name;
		TextView phone;
		ImageView flag;
	}
	
	/**
	 * Shows the blocking progress dialog, then submits on a worker thread. Both paths post
	 * TASK_SUBMIT, and the handler dismisses the dialog.
	 */
	private void doShare(final boolean is_sms){
		dialog.setMessage("正在分享...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		if(is_share){
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResultData r = createShare(article_id, selected_contacts, is_sms);
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = r;
					handler.sendMessage(msg);
				}
			}).start();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Builds the same payload as createShare: enable_sms as the string "True" or
					// "False", and ckfriends as the list of selected phone numbers.
					Map<String, Object> parameters = new HashMap<String, Object>();
					List<String> phones = new ArrayList<String>();
					for(ContactEntity contact:selected_contacts){
						phones.add(contact.phone);
					}
					parameters.put("enable_sms", is_sms?"True":"False");
					parameters.put("ckfriends", phones);
					ResultData r = ShareManager.getInstance(getApplicationContext())
								  .createReShare(share_id, parameters);
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = r;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	class SearchAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return search_contacts.size();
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
			ViewHolder h = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.view_news_list_one_content_part, null);
				h = new ViewHolder();
				h.head = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.head);
				h.name = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
				h.phone= (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.phone);
				h.flag = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				convertView.setTag(h);
			}else{h = (ViewHolder)convertView.getTag();}
			ContactEntity item = search_contacts.get(position);
			h.name.setText(item.title);
			h.phone.setText(item.phone);
			
			// The flag is reset to unselected before the check because a recycled row may still
			// show another contact's state.
			h.flag.setVisibility(View.VISIBLE);
			h.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			for(ContactEntity contact:selected_contacts){
				if(contact.equals(search_contacts.get(position))){
					h.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
					break;
				}
			}
			LogUtil.i(TAG, h.name.getText()+" "+h.phone.getText());
			return convertView;
		}
		
	}
	
	/**
	 * Shows each ContactGroupEntity as a parent row with its contacts as children; ids are plain
	 * positions.
	 */
	class ContactGroupAdapter extends BaseExpandableListAdapter{
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ViewHolder h = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.view_news_list_one_content_part, null);
				h = new ViewHolder();
				h.head = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.head);
				h.name = (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.name);
				h.phone= (TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.phone);
				h.flag = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
				convertView.setTag(h);
			}else{h = (ViewHolder)convertView.getTag();}
			final ContactEntity item = groups.get(groupPosition).contacts.get(childPosition);
			h.name.setText(item.title);
			h.phone.setText(item.phone);
			h.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			h.flag.setVisibility(View.VISIBLE);
			for(int i=0;i<selected_contacts.size();i++){
				if(selected_contacts.get(i).equals(item)){
					h.flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
					break;
				}
			}
			// Tags the row with its group and child positions; header rows store -1 as the child
			// to mark themselves.
			convertView.setTag(com.melvalor.kaoke.a287.R.id.name, groupPosition);
			convertView.setTag(com.melvalor.kaoke.a287.R.id.number, childPosition);
			return convertView;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public int getGroupCount() {
			return groups.size();
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).contacts.size();
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids are positions, and groups can grow when the stranger group is added, so they are
			// not stable.
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// convertView is ignored and a fresh header is inflated each time, so no listener or
			// icon from another group carries over.
			convertView =  getLayoutInflater().inflate(R.layout.view_news_list_pic_part, null);
			final ContactGroupEntity group = groups.get(groupPosition);
			((TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.name)).setText(groups.get(groupPosition).title);
			// Counts the selected contacts that belong to this group. For example, 2 selected out
			// of 10 shows "2/10".
			int number = 0;
			for(ContactEntity contact:selected_contacts){
				if(contact.group.equals(groups.get(groupPosition))) number++;
			}
			((TextView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.number)).setText(number+"/"+groups.get(groupPosition).contacts.size());
			convertView.setTag(com.melvalor.kaoke.a287.R.id.name, groupPosition);
			convertView.setTag(com.melvalor.kaoke.a287.R.id.number, -1);
			final ImageView flag = (ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag);
			flag.setVisibility(View.VISIBLE);
			flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_unselected);
			// An empty group gets no spacer and no click listener, and its flag stays unselected.
			if((group).contacts.size()>0){
				convertView.findViewById(com.melvalor.kaoke.a287.R.id.space).setVisibility(View.VISIBLE);
				if(selected_contacts.containsAll(groups.get(groupPosition).contacts)){
					flag.setImageResource(com.melvalor.kaoke.a287.R.drawable.item_selected);
				}
				convertView.findViewById(com.melvalor.kaoke.a287.R.id.flag).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the header flag toggles the whole group. If all members are
						// selected they are removed; otherwise removing before adding avoids
						// duplicates, so 1 of 3 selected becomes exactly 3.
						if(selected_contacts.containsAll(group.contacts)){
							selected_contacts.removeAll(group.contacts);
						}else{
							selected_contacts.removeAll(group.contacts);
							selected_contacts.addAll(group.contacts);
						}
						notifyDataSetChanged();
					}
				});
			}
			// The indicator icon follows the list's current expansion state of this group.
			if(lv.isGroupExpanded(groupPosition)){((ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.indicator)).setImageResource(R.drawable.ic_title);}
			else{((ImageView)convertView.findViewById(com.melvalor.kaoke.a287.R.id.indicator)).setImageResource(R.drawable.ic_time);}
			return convertView;
		}
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			// Refreshing here redraws the header so its indicator matches the new state.
			notifyDataSetChanged();
		}
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Accepts digits only; the empty string also matches because * allows zero digits.
	 */
	public boolean isNumeric(String str){  
	    Pattern pattern = Pattern.compile("[0-9]*");  
	    Matcher isNum = pattern.matcher(str); 
	    return isNum.matches();  
	}
	
	// Strips dashes and an optional (+)86 prefix; returns an empty string when the number does not match.
	private String getFormatPhone(String phone){
		StringBuffer sb = new StringBuffer();
		phone = phone.replace("-", "");
		// The whole string must be 1 followed by ten digits, optionally led by 86 or +86. For
		// example, "+8613912345678" matches.
		if(Pattern.compile("^((\\+{0,1}86){0,1})1[0-9]{10}").matcher(phone).matches()){
			 Pattern p = Pattern.compile("^((\\+{0,1}86){0,1})");
			 Matcher m = p.matcher(phone);
			 // The prefix pattern is anchored at the start, so only a leading 86 or +86 is
			 // removed: "+8613912345678" becomes "13912345678".
			 while(m.find()){
				 m.appendReplacement(sb, "");
			 } 
			 m.appendTail(sb);
		}
        // Stays empty when the full pattern did not match.
        return sb.toString();
	}
	
	private boolean isPhoneNumber(String phone){
		// The whole string must be eleven digits: a three-digit prefix from the listed 13, 15 and
		// 18 ranges, then eight more. For example, 13912345678 passes and a number starting 14
		// fails.
		return Pattern.compile("((13[0-9]|15[0-3|5-9]|18[0|1|2|3|5-9])\\d{8})").matcher(phone).matches();	
	}
	
	/**
	 * Passes the article id so the record list shows shares of the same article.
	 */
	private void openRecordActivity(){
		Bundle savedInstance = new Bundle();
		savedInstance.putString("id", article_id);
		openActivity(ShareRecordListActivity.class,savedInstance);
		overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
	}
	
	/**
	 * Synchronized on the activity, so concurrent calls run one at a time. The id is
	 * percent-encoded into the URL path and each contact contributes only its phone number.
	 */
	public synchronized ResultData createShare(String id, List<ContactEntity> contacts, boolean is_sms){
		String url = String.format("https://iapi.sharehost.example/iapi/article/%s/share/", Uri.encode(id));
		Map<String, Object> parameters = new HashMap<String, Object>();
		List<String> phones = new ArrayList<String>();
		for(ContactEntity contact:contacts){
			phones.add(contact.phone);
		}
		parameters.put("enable_sms", is_sms?"True":"False");
		parameters.put("ckfriends", phones);
		// Posts with the activity as context and returns the ResultData that the handler inspects
		// under TASK_SUBMIT.
		return APIHttp.post(url, parameters, this);
	}
}
