package com.melvalor.appbuild.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.xuanwen.entity.ChatMessage;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps the chat connection: each start connects, registers and logs in through MsgChatManager on
 * a worker thread; every chat message that arrives on a connection is handed to
 * MsgChatManager.onRevMsg, but for a room's echo of the user's own message (sent under the nick
 * that MsgChatManager.joinMuc gives). Stopping the service closes the connection.
 */
public class MsgChatService extends Service
{
	/**
	 * Runs on a Smack thread, not the main thread.
	 */
	private final PacketListener messageListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			// The cast holds because the filter lets only Message packets through.
			Message message = (Message) packet;
			// Messages without a body are skipped.
			if (message.getBody() != null && !isOwnRoomEcho(message))
			{
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setMsg(message);
				MsgChatManager.getInstance(getApplicationContext()).onRevMsg(chatMessage);
			}
		}
	};

	private boolean isOwnRoomEcho(Message message)
	{
		if (message.getType() != Message.Type.groupchat)
		{
			return false;
		}
		String nickname = MsgChatManager.getInstance(getApplicationContext()).getMucNickname();
		// A room message comes from room@service/nick; the resource part is the sender's nick in
		// the room.
		return nickname.equals(StringUtils.parseResource(message.getFrom()));
	}

	/** Listens on each new connection before it logs in, so no message is missed. */
	private final ConnectionCreationListener creationListener = new ConnectionCreationListener()
	{
		@Override
		public void connectionCreated(XMPPConnection connection)
		{
			connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registered before any start, so the connections that init creates get the message
		// listener before login.
		XMPPConnection.addConnectionCreationListener(creationListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start command runs init again, on a new thread, as it does network I/O.
		new Thread("MsgChatService")
		{
			@Override
			public void run()
			{
				MsgChatManager.getInstance(getApplicationContext()).init();
			}
		}.start();
		// The system restarts the service after killing it; the intent is not read, so a null one
		// does no harm.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Removed first so no connection created from here on gets the listener.
		XMPPConnection.removeConnectionCreationListener(creationListener);
		// Closing does network I/O, so it runs on its own thread, which may outlive the service.
		new Thread("MsgChatService-close")
		{
			@Override
			public void run()
			{
				MsgChatManager.getInstance(getApplicationContext()).close();
			}
		}.start();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}
}
