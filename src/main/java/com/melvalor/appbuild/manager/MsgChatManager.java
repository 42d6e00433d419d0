/*
 * Runs one XMPP chat session for the app through Smack. init checks that a chat or
 * customer-service web app is enabled, opens a TCP connection that requires TLS, registers and
 * logs in an account built from the app id and the user's name, and then joins the group-chat
 * rooms the user has applied to. Incoming messages passed to onRevMsg and outgoing ones passed to
 * sendMsg are stored in chat_history, merged into one chat_recent row per conversation with an
 * unread count, and announced through local broadcasts. The connection and the list of joined
 * rooms are shared state on a single lazily created instance, and close tears both down.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.entity.IMGroupChatEntity;
import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.ui.IMActivity;
import com.melvalor.appbuild.ui.IMChatActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.ChatMessage;
import com.melvalor.xuanwen.entity.UploadFileEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DBHelper;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class MsgChatManager {
	/**
	 * Password used both to register and to log in every chat account that init builds.
	 */
	public static final String DEFAULT_PWD = "1234";

	public static final String SERVER_HOST = "iapi.sample.example".contains(
			"iapi") ? "iapi.sample.example".replace("iapi", "im")
			: "im.sample.example";
	private static final int SERVER_PORT = 5222;
	private static final String TAG = "ChatManager";
	/**
	 * A fixed notification id, so each new-message notification replaces the previous one instead
	 * of stacking.
	 */
	private static final int NOTIFY_NEW_MSG = 90;

	/**
	 * State codes sent as the "state" extra of the CHAT_CONN_STATE_CHANGE local broadcast.
	 */
	public static final int CHAT_CONN_STATE_CONNECTED = 100;
	public static final int CHAT_CONN_STATE_DISCONNECTED_ON_ERROR = 200;

	private static MsgChatManager mInstance = null;

	/**
	 * Null until openConnection succeeds, and set back to null when connecting fails or close
	 * runs.
	 */
	private XMPPConnection connection = null;
	private Context context = null;

	/**
	 * Rooms joined by joinMuc, kept so that the next joinMuc or close can leave them again.
	 */
	private List<MultiUserChat> multiUserChats = new ArrayList<MultiUserChat>();

	private LocalBroadcastManager localBroadcastManager = null;
	private ConnectionStateListener connectionStateListener = new ConnectionStateListener();

	/**
	 * Forwards connect and error-close events to local broadcast receivers; the other callbacks
	 * only log.
	 */
	private class ConnectionStateListener implements ConnectionListener {

		private void sendBroadCast(int code) {

			// Only positive codes are broadcast, and both defined state codes pass this check.
			if (code > 0) {
				Intent intent = new Intent("CHAT_CONN_STATE_CHANGE");
				intent.putExtra("state", code);
				localBroadcastManager.sendBroadcast(intent);
			}
		}

		@Override
		public void authenticated(XMPPConnection xmppConnection) {
			LogUtil.i(TAG, "authenticated");

		}

		@Override
		public void connected(XMPPConnection xmppConnection) {
			LogUtil.i(TAG, "connected");
			sendBroadCast(CHAT_CONN_STATE_CONNECTED);
		}

		@Override
		public void connectionClosed() {
			LogUtil.i(TAG, "connectionClosed");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			LogUtil.i(TAG, "connectionClosedOnError:\n" + e.getMessage());
			sendBroadCast(CHAT_CONN_STATE_DISCONNECTED_ON_ERROR);
			
			if (e.getMessage().equals("stream:error (conflict)"))
			{
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
			LogUtil.i(TAG, "reconnectingIn:" + seconds);

		}

		@Override
		public void reconnectionFailed(Exception e) {
			LogUtil.i(TAG, "reconnectionFailed:\n" + e.getMessage());

		}

		@Override
		public void reconnectionSuccessful() {
			LogUtil.i(TAG, "reconnectionSuccessful");

		}

	}

	/**
	 * Smack is initialised here, which happens once because getInstance creates only one instance;
	 * the context is kept for database, notification and manager lookups.
	 */
	private MsgChatManager(Context context) {
		this.context = context;
		SmackAndroid.init(context);
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Opens a connection lazily, but can still return null if openConnection failed.
	 */
	private XMPPConnection getConnWithCreate() {
		if (connection == null) {
			openConnection();
		}
		return connection;
	}

	/**
	 * Creates the instance on the first call only, so any context passed to later calls is
	 * ignored.
	 */
	public static MsgChatManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MsgChatManager(context);
		}
		return mInstance;
	}

	private void notice(ChatMessage msg) {
		// Posts a notification only when neither chat screen is showing. The title falls back from
		// the contact title to the message nickname and then to the sender.
		if (!IMActivity.isShowing && !IMChatActivity.isShowing) {
			String title = ContactManager.getInstance(context)
					.getContactTitleWithUsername(msg.getFrom());
			if (CommonUtil.isBlank(title)) {
				title = msg.getNickname();
				if (CommonUtil.isBlank(title)) {
					title = msg.getFrom();
				}
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					context);
			notificationBuilder.setTicker(title + ":" + msg.getContentDescr());
			notificationBuilder.setContentTitle(context
					.getString(R.string.app_name));
			notificationBuilder
					.setContentText(title + ":" + msg.getContentDescr());
			notificationBuilder.setSmallIcon(com.test.R.drawable.item_unselected);
			notificationBuilder.setAutoCancel(true);
			Intent intent = new Intent(context, IMActivity.class);

			// Service messages open IMActivity on the customer-service fragment and group messages
			// open it on the group fragment; all others open it without extras. The usage type is
			// checked first, so a service message of group type goes to custom_service.
			if (msg.getUsageType().equals("service")) {
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				intent.putExtras(bundle);
			} else if (msg.getType().equals(Message.Type.groupchat.toString())) {
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "group");
				intent.putExtras(bundle);
			}

			// A random request code keeps each PendingIntent distinct, so its extras are not
			// merged into an earlier notification's intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					UUID.randomUUID().hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFY_NEW_MSG, notificationBuilder.build());
		}

	}

	/**
	 * Stores the message only when a user is present, tagged with that user's name as owner. The
	 * insert must come before saveCMtoRecent, because the unread count there is counted from
	 * chat_history and includes this row.
	 */
	private void save(ChatMessage msg) {
		UserEntity userEntity = UserManager.getInstance(context).getUser();
		if (userEntity != null) {
			DBHelper dbHelper = new DBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("username", userEntity.username);
			cv.put("msg_from", msg.getFrom());
			cv.put("msg_to", msg.getTo());
			cv.put("msg_content", msg.getContent());
			cv.put("msg_type", msg.getType());
			cv.put("msg_usage_type", msg.getUsageType());
			cv.put("msg_time", msg.getTime());
			cv.put("msg_avatar", msg.getAvatar());
			cv.put("msg_nickname", msg.getNickname());
			cv.put("msg_username", msg.getUserName());
			cv.put("msg_state", msg.getMsgState());
			cv.put("msg_media_url", msg.getUrl());
			cv.put("msg_content_type", msg.getContentType());
			cv.put("msg_media_extra", msg.getExtra());

			// 保存历史记录并更新最近的记录
			db.insert("chat_history", null, cv);
			saveCMtoRecent(msg);

			// 通知UI层接收到了新的消息，更新最近对话列表
			Intent intent = new Intent("CHAT_RECENT_MESSAGE");
			localBroadcastManager.sendBroadcast(intent);

			db.close();

		}

	}

	/**
	 * Copies the message fields into a CHAT_NEW_MESSAGE local broadcast; unlike save, it does not
	 * include the message state.
	 */
	private void sendBroadCast(ChatMessage msg) {
		Intent intent = new Intent("CHAT_NEW_MESSAGE");
		intent.putExtra("msg_from", msg.getFrom());
		intent.putExtra("msg_to", msg.getTo());
		intent.putExtra("msg_content", msg.getContent());
		intent.putExtra("msg_type", msg.getType());
		intent.putExtra("msg_usage_type", msg.getUsageType());
		intent.putExtra("msg_time", msg.getTime());
		intent.putExtra("msg_avatar", msg.getAvatar());
		intent.putExtra("msg_nickname", msg.getNickname());
		intent.putExtra("msg_username", msg.getUserName());
		intent.putExtra("msg_media_url", msg.getUrl());
		intent.putExtra("msg_content_type", msg.getContentType());
		intent.putExtra("msg_media_extra", msg.getExtra());

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Opens the chat screen for one conversation, passing the peer, chat type, nickname and usage
	 * type as bundle extras.
	 */
	public static void startChat(Activity activity, String whichFriend,
			String chatType, String friendNickname, String chatUsageType) {
		Bundle bundle = new Bundle();
		bundle.putString("which_friend", whichFriend);
		bundle.putString("chat_type", chatType);
		bundle.putString("friend_nickname", friendNickname);
		bundle.putString("chat_usage_type", chatUsageType);
		Intent intent = new Intent();
		intent.setClass(activity, IMChatActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.overridePendingTransition(com.test.R.anim.push_left_out,
				R.anim.zoom_exit);
	}

	/**
	 * Only audio and pic messages upload a file; for any other content type, the ResultData is
	 * returned as it was created. On success, the local path in the message is replaced by the
	 * media URL parsed from the response JSON, so the sent packet carries the remote URL. Any
	 * exception, such as a bad file or bad JSON, sets CODE_FAIL.
	 */
	private ResultData uploadAttachment(ChatMessage msg) {
		ResultData result = new ResultData();
		String contentType = msg.getContentType();
		if (contentType.equals("audio")
				|| contentType.equals("pic")) {
			File file = new File(msg.getUrl());
			MultipartEntity entity = new MultipartEntity();
			try {
				entity.addPart("imgFile", new FileBody(file));
				entity.addPart("title", new StringBody(file.getName()));
				entity.addPart("ftype", new StringBody("file"));
				entity.addPart("source", new StringBody("android"));
				result = APIHttp.postFile("http://iapi.sample.example/iapi/media/", entity,
						context);
				if (ResultManager.isOk(result)) {
					String mediaUrl = UploadFileEntity.getInstanceFromJson(
							new JSONObject((String) result.getData())).mediaDetail.url;
					msg.setUrl(mediaUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.setCode(ResultManager.CODE_FAIL);
			}
		}

		return result;
	}

	/**
	 * Rooms are left and the socket disconnected only while connected. The reference is cleared
	 * either way, so the next openConnection builds a new connection.
	 */
	public synchronized void close() {
		if (connection != null) {
			if (connection.isConnected()) {
				try {
					for (MultiUserChat muc : multiUserChats) {
						if (muc.isJoined()) {
							muc.leave();
						}
					}
					multiUserChats.clear();
					connection.disconnect();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
			connection = null;
		}
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Returns true only when chat is needed, the connection opens, an app id and a non-temporary
	 * user exist, and login succeeds. The do-while(false) body runs exactly once.
	 */
	public synchronized boolean init() {

		boolean result = false;

		boolean needIM = ((WebAppManager.getInstance(context).hasWebapp(
				"chatroom")) ? true : false)
				|| ((WebAppManager.getInstance(context).hasWebapp(
						"customerservice")) ? true
						: false);

		do {

			if (needIM) {

				if (openConnection()) {
					UserEntity userEntity = UserManager.getInstance(context)
							.getUser();
					String appid = AppDataManager.getInstance(context)
							.getAppEntity().id;

					if (!CommonUtil.isBlank(appid)
							&& !UserManager.getInstance(context).isTempUser()
							&& userEntity != null) {
						String userName = appid + '|'
								+ userEntity.username.replace("@", "[at]");
						regist(userName, DEFAULT_PWD);
						result = login(userName, DEFAULT_PWD);
					}
				}
			} else {
				result = false;
			}

		} while (false);

		return result;
	}

	/** The nick the user takes in the group chat rooms. */
	public String getMucNickname() {
		// Uses the same form as the login name built in init. getUser must return a user here,
		// because it is dereferenced without a check.
		String appId = AppDataManager.getInstance(context).getAppEntity().id;
		return appId + '|' + UserManager.getInstance(context).getUser().username.replace("@", "[at]");
	}

	public void joinMuc() {
		LogUtil.i(TAG, "joinMuc");
		if (connection != null) {
			if (WebAppManager.getInstance(context).hasWebapp(
					"groupchat")) {
				// 加入新的群聊
				for (MultiUserChat muc : multiUserChats) {
					if (muc.isJoined()) {
						try {
							muc.leave();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				multiUserChats.clear();

				String nickname = getMucNickname();

				List<IMGroupChatEntity> list = IMGroupChatManager.getInstance(
						context).getChatGroup();
				for (IMGroupChatEntity item : list) {
					if (item.status.equals("applied")) {
						MultiUserChat multiUserChat = new MultiUserChat(
								connection, item.roomName + "@conference."
										+ SERVER_HOST);
						try {
							multiUserChat.join(nickname);
						} catch (Exception e) {
							e.printStackTrace();
						}
						multiUserChats.add(multiUserChat);
					}
				}
			} else {
				LogUtil.i(TAG, "joinMuc has no groupchat");
				if (connection.isConnected()) {
					for (MultiUserChat muc : multiUserChats) {
						if (muc.isJoined()) {
							try {
								muc.leave();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				multiUserChats.clear();
			}
		}

	}

	/**
	 * Logs in, opening a connection if needed, then sends an available presence, because the
	 * configuration turns automatic presence off, and joins the rooms. Any failure is logged and
	 * returns false.
	 */
	public boolean login(String username, String password) {
		boolean result = false;
		try {
			XMPPConnection xmppConn = getConnWithCreate();
			if (xmppConn != null) {
				getConnection().login(username, password);
				Presence presence = new Presence(Presence.Type.available);
				getConnection().sendPacket(presence);
				joinMuc();
				result = true;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SaslException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Handles an incoming message by storing it, notifying and then broadcasting it; a null
	 * message is ignored.
	 */
	public void onRevMsg(ChatMessage msg) {
		if (msg != null) {
			save(msg);
			notice(msg);
			sendBroadCast(msg);
		}
	}

	/**
	 * Builds a new connection only when none exists or the current one is not authenticated;
	 * otherwise it returns false. A false result can therefore mean either a failure or an already
	 * logged-in connection. Reconnection is turned off, so after an error-close this must be
	 * called again, and any failure leaves connection null.
	 */
	public boolean openConnection() {
		boolean result = true;
		try {
			if (connection == null || !connection.isAuthenticated()) {
				ConnectionConfiguration connConfig = new ConnectionConfiguration(
						SERVER_HOST, SERVER_PORT);
				connConfig.setReconnectionAllowed(false);// 取消重连
				connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				connConfig.setSendPresence(false);
				connConfig.setDebuggerEnabled(true);
				connection = new XMPPTCPConnection(connConfig);
				connection.addConnectionListener(connectionStateListener);
				connection.connect();
			} else {
				result = false;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			connection = null;
			result = false;
		} catch (SmackException e) {
			e.printStackTrace();
			connection = null;
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			connection = null;
			result = false;
		}
		return result;
	}

	/**
	 * Creates the account on the server; an error reply, such as for an existing account, gives
	 * false and is only logged.
	 */
	public boolean regist(String username, String password) {
		boolean result = false;
		if (getConnWithCreate() != null) {
			AccountManager am = AccountManager.getInstance(getConnection());
			try {
				am.createAccount(username, password);
				result = true;
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Keeps one chat_recent row per conversation, keyed by owner, message type, usage type and the
	 * two parties in either order. For messages the user sent, from and to are swapped so that
	 * msg_from holds the other party. The sender profile fields are left out in that case, so an
	 * existing row keeps the peer's avatar and nickname.
	 */
	public void saveCMtoRecent(ChatMessage msg) {
		UserEntity userEntity = UserManager.getInstance(context).getUser();
		if (userEntity != null) {
			ContentValues cv = new ContentValues();
			cv.put("username", userEntity.username);
			if (msg.getFrom().equals(userEntity.username)) {
				cv.put("msg_from", msg.getTo());
				cv.put("msg_to", msg.getFrom());
			} else {
				cv.put("msg_from", msg.getFrom());
				cv.put("msg_to", msg.getTo());

				cv.put("msg_avatar", msg.getAvatar());
				cv.put("msg_nickname", msg.getNickname());
				cv.put("msg_username", msg.getUserName());
			}
			cv.put("msg_content", msg.getContent());
			cv.put("msg_type", msg.getType());
			cv.put("msg_usage_type", msg.getUsageType());
			cv.put("msg_time", msg.getTime());
			cv.put("msg_media_url", msg.getUrl());
			cv.put("msg_content_type", msg.getContentType());
			cv.put("msg_media_extra", msg.getExtra());

			DBHelper dbHelper = new DBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// 获得未读消息个数
			String selection = "username=? AND msg_type=? AND "
					+ "msg_usage_type=? AND msg_state='unread' AND (("
					+ "msg_from=? AND msg_to=?) OR ("
					+ "msg_from=? AND msg_to=?))";
			// The same seven arguments serve both queries and match the from/to pair in both
			// directions. String.valueOf turns a null field into the text "null".
			String[] selectionArgs = new String[] {
					String.valueOf(userEntity.username),
					String.valueOf(msg.getType()),
					String.valueOf(msg.getUsageType()),
					String.valueOf(msg.getFrom()), String.valueOf(msg.getTo()),
					String.valueOf(msg.getTo()), String.valueOf(msg.getFrom()) };
			String sql = "SELECT COUNT(*) FROM chat_history"
					+ " WHERE " + selection;
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			int unreadcount = 0;
			// The count covers unread chat_history rows of this conversation, including the row
			// save just inserted if its state is unread.
			if (cursor.moveToNext()) {
				unreadcount = cursor.getInt(0);
			}
			cursor.close();
			cv.put("msg_unread_count", unreadcount);

			// 查找已有的最近对话记录
			selection = "username=? AND msg_type=? AND "
					+ "msg_usage_type=? AND (("
					+ "msg_from=? AND msg_to=?) OR ("
					+ "msg_from=? AND msg_to=?))";

			sql = "SELECT _id FROM chat_recent WHERE " + selection;
			cursor = db.rawQuery(sql, selectionArgs);
			// Only the first matching row is updated; if none matches, a new row is inserted.
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0); // 更新
				db.update("chat_recent", cv, "_id=?",
						new String[] { id + "" });
			} else {// 保存最新记录
				db.insert("chat_recent", null, cv);
			}
			cursor.close();
			db.close();

		}

	}

	/**
	 * The message is saved locally, still with its local path, before the upload, so it appears in
	 * history even if the upload or send fails. The packet is sent only when the upload result is
	 * OK and a connection exists; a failed send or a missing connection sets CODE_FAIL. The result
	 * data is replaced by the message so the caller sees its final URL, and a null message returns
	 * null.
	 */
	public ResultData sendMsg(ChatMessage msg) {
		ResultData resultData = null;
		if (msg != null) {
			save(msg);
			resultData = uploadAttachment(msg);
			if (ResultManager.isOk(resultData)) {
				if (connection != null) {
					Message message = msg.creatMsgForSend();
					try {
						connection.sendPacket(message);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
						resultData.setCode(ResultManager.CODE_FAIL);
					}
				} else {
					resultData.setCode(ResultManager.CODE_FAIL);
				}
			}
			resultData.setData(msg);
		}
		return resultData;
	}

}
