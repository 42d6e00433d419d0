/*
 * Shows a contact's details and links to screens that edit its name, phone or group, or that open
 * a chat with it. onCreate builds the ContactEntity either from ContactManager's memory, when no
 * "username" extra is given, or as a placeholder from the username. Each onResume binds the
 * current contact to the views and starts FetchUserInfoTask, which loads the profile by the
 * contact's phone and refreshes mood, birthday, address, gender and avatar. The fetched username
 * then becomes the account that start_chat opens a chat with.
 */
package com.melvalor.appbuild.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.http.Http;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONObject;

public class UserInfoPreviewActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "UserInfoPreviewActivity";

	private String contactGroupId = "";
	private String contactId = "";
	/**
	 * Chat account name from the "username" extra, replaced by the fetched profile's username;
	 * start_chat does nothing while it is blank.
	 */
	private String username;
	private String nickname;
	private ContactEntity contact;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private ImageView avatar;
	private TextView name;
	private TextView groupName;
	private TextView contactName;
	private TextView mood;
	private TextView birth;
	private TextView address;
	private TextView contactPhone;
	private ImageView gender;

	private View startChat;
	private View changeContactName;
	private View changeContactPhone;
	private View changeGroup;

	/**
	 * True when WebAppManager reports a "chatroom" web app; the chat button is made visible after
	 * a successful fetch only in that case.
	 */
	private boolean hasChat = false;

	/**
	 * Reads only the in-memory contact, so the views show stored values until FetchUserInfoTask
	 * overwrites birth, address and the avatar.
	 */
	private void bindDataToView() {
		imageLoader.displayImage(contact.head.head320, avatar, options);
		name.setText(contact.title);
		groupName.setText(contact.group.title);
		contactName.setText(contact.title);
		contactPhone.setText(contact.phone);
		birth.setText(contact.birthday);
		// Province and city are joined by two spaces, e.g. prov "A" and city "B" show as "A  B".
		address.setText(contact.prov + "  " + contact.city);
	}

	private void initView() {
		avatar = (ImageView) findViewById(R.id.avatar);
		name = (TextView) findViewById(R.id.name);
		gender = (ImageView) findViewById(R.id.gender);
		mood = (TextView) findViewById(R.id.mood);
		groupName = (TextView) findViewById(R.id.group_name);
		contactName = (TextView) findViewById(R.id.contact_name);
		contactPhone = (TextView) findViewById(R.id.phone_text);
		birth = (TextView) findViewById(R.id.birth_text);
		address = (TextView) findViewById(R.id.address_text);

		startChat = findViewById(R.id.start_chat);
		changeContactName = findViewById(R.id.change_contact_name);
		changeContactPhone = findViewById(R.id.change_phone);
		changeGroup = findViewById(R.id.change_contact_group);

		changeContactName.setOnClickListener(this);
		changeContactPhone.setOnClickListener(this);
		changeGroup.setOnClickListener(this);
		startChat.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
	}

	@Override
	public void onClick(View v) {
		// Each edit branch passes contact_id; the task value tells UserInfoEditActivity which of
		// name or phone to edit.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.change_contact_name:
			bundle.putInt("task", UserInfoEditActivity.TASK_UPDATE_NAME);
			bundle.putString("contact_id", contactId);
			openActivity(UserInfoEditActivity.class, bundle);
			overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			break;
		case R.id.change_phone:
			bundle.putInt("task", UserInfoEditActivity.TASK_UPDATE_PHONE);
			bundle.putString("contact_id", contactId);
			openActivity(UserInfoEditActivity.class, bundle);
			overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			break;
		case R.id.change_contact_group:
			bundle.putString("contact_id", contactId);
			openActivity(UserInfoContactGroupEditActivity.class, bundle);
			overridePendingTransition(com.test.R.anim.push_left_out, R.anim.zoom_exit);
			break;
		case R.id.start_chat: // 发起聊天
			if (!CommonUtil.isBlank(username)) {
				// Temporary users get a dialog instead of a chat, and the return skips the break
				// below.
				if (UserManager.getInstance(getApplicationContext())
						.isTempUser()) {
					DialogManager.createTempUserDialog(this);
					return;
				} else {
					bundle.putString("which_friend", username);
					bundle.putString("chat_type", "chat");
					bundle.putString("friend_nickname", nickname);
					openActivity(IMChatActivity.class, bundle);
					overridePendingTransition(com.test.R.anim.push_left_out,
							R.anim.zoom_exit);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(com.test.R.layout.row_hotcomment_item);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			contactGroupId = bundle.getString("group_id");
			contactId = bundle.getString("contact_id");
			username = bundle.getString("username");
			nickname = bundle.getString("nickname");

			// Without a username the contact comes from memory by id; if it is not there, a
			// placeholder with blank title and phone and an empty group keeps bindDataToView from
			// reading null fields.
			if (CommonUtil.isBlank(username)) {
				contact = ContactManager.getInstance(this.getApplicationContext()).getChildByIdFromMem(contactId);
				if (contact == null) {
					contact = new ContactEntity();
					contact.title = username;
					contact.phone = username;
					contact.group = new ContactGroupEntity();
				}
			} else {
				// With a username the contact-specific section is hidden and the username serves
				// as both title and phone, so the profile request below is made for the username.
				findViewById(R.id.contact_info_container).setVisibility(View.GONE);
				contact = new ContactEntity();
				contact.title = username;
				contact.phone = username;
				contact.group = new ContactGroupEntity();
			}
			

			// Each of the three image states shows the same drawable, and images are cached in
			// memory and on disk.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.considerExifParams(true)
					.showImageForEmptyUri(com.test.R.drawable.ic_topic_normal)
					.showImageOnFail(com.test.R.drawable.ic_topic_normal)
					.showImageOnLoading(com.test.R.drawable.ic_topic_normal).build();

			hasChat = WebAppManager.getInstance(this.getApplicationContext())
					.hasWebapp("chatroom");

			initView();

		} else {
			LogUtil.e(TAG, "no extra data!");
			onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Running in onResume rather than onCreate refreshes the screen each time it returns to
		// the front, e.g. after an edit screen closes.
		bindDataToView();
		new FetchUserInfoTask().execute();
	}

	class FetchUserInfoTask extends AsyncTask<Void, Void, ResultData> {

		@Override
		protected ResultData doInBackground(Void... params) {
			// The contact's phone fills the single path segment of the profile URL; it holds the
			// username when one was passed in.
			return Http.get(String.format("https://iapi.appservice.example/iapi/ee/user/profile/%s/", contact.phone));
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if (isFinishing()) {
				return;
			}

			// A failed request hides the chat button, since no profile was confirmed for this
			// contact.
			if (!ResultManager.isOk(result)) {
				startChat.setVisibility(View.GONE);
			}

			if (ResultManager.isOk(result) && mood != null) {
				try {
					// The response data is taken as a JSON string; any exception while parsing or
					// binding is printed and leaves the views as they were.
					JSONObject json = new JSONObject((String) result.getData());
					UserProfileEntity user = UserProfileEntity.getInstanceFromJson(json);

					// Replacing username here enables start_chat even when the screen was opened
					// without a username.
					username = user.username;
					mood.setText(user.mood);
					birth.setText(user.birthday);
					address.setText(user.prov + "  " + user.city);
					// The gender field is compared as the string "true"; any other value selects
					// the second icon.
					if (user.gender.equals("true")) {
						gender.setImageResource(com.test2.R.drawable.zaker_head_right);
					} else {
						gender.setImageResource(R.drawable.ic_personal_w);
					}
					contact.head = user.head;
					if (avatar != null) {
						imageLoader.displayImage(user.head.head320, avatar,
								options);
					}
					// The button is only made visible here, never hidden, so without a chatroom
					// web app it keeps its layout visibility.
					if (hasChat) {
						startChat.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
