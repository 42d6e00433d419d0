/*
 * Wraps a Smack XMPP Message together with chat fields that travel as a JSON object in the message
 * body. setMsg parses an incoming body into the fields, and creatMsgForSend builds a new outgoing
 * Message from the same fields under the same nine keys, so one undoes the other for content,
 * time, avatar, nickname, username, url, type, usage_type and extra. Addressing and the XMPP type
 * live on the wrapped Message; getFrom and getTo strip server and resource parts from its JIDs,
 * while msgState and unreadCount stay local.
 */
package com.melvalor.xuanwen.entity;

import com.melvalor.appbuild.manager.MsgChatManager;
import com.wgf.util.CommonUtil;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatMessage {
	public static final String CHAT_CONTENT_TYPE_TXT = "txt";
	public static final String CHAT_CONTENT_TYPE_AUDIO = "audio";
	public static final String CHAT_CONTENT_TYPE_PIC = "pic";
	public static final String CHAT_USAGE_TYPE_NORMAL = "normal";
	public static final String CHAT_USAGE_TYPE_SERVICE = "service";
	
	/**
	 * Holds addressing and the XMPP type; setFrom, setTo and setType write into this instance, so
	 * a later setMsg replaces them with the new message's values.
	 */
	private Message msg = new Message();
	private String content = "";
	private String time = "";
	private String avatar = "";
	private String nickname = "";
	private String url = "";
	/**
	 * Content kind, distinct from the XMPP message type that getType returns.
	 */
	private String type = CHAT_CONTENT_TYPE_TXT;
	private String usageType = CHAT_USAGE_TYPE_NORMAL;
	private String extra = "";
	
	private String username = "";
	/**
	 * msgState and unreadCount are neither written to nor read from the JSON body.
	 */
	private String msgState = "";
	private int unreadCount = 0;
	
	public ChatMessage()
	{
		
	}
	
	public Message creatMsgForSend()
	{
		// Only the recipient and XMPP type are copied to the outgoing message; the sender is not
		// set here.
		Message chatMsg = new Message();
		chatMsg.setTo(this.msg.getTo());
		chatMsg.setType(this.msg.getType());
		
		// values are quoted and escaped so the body stays valid JSON
		String content = "\"content\":"+JSONObject.quote(this.content);
		String time = "\"time\":"+JSONObject.quote(this.time);
		String avatar = "\"avatar\":"+JSONObject.quote(this.avatar);
		String nickname = "\"nickname\":"+JSONObject.quote(this.nickname);
		String username = "\"username\":"+JSONObject.quote(this.username);
		String url = "\"url\":"+JSONObject.quote(this.url);
		String type = "\"type\":"+JSONObject.quote(this.type);
		String usage_type = "\"usage_type\":"+JSONObject.quote(this.usageType);
		String extra = "\"extra\":"+JSONObject.quote(this.extra);
		
		// setMsg looks keys up by name, so their order here does not matter. Example: content "hi"
		// on a fresh instance gives
		// {"content":"hi","time":"",...,"type":"txt","usage_type":"normal","extra":""}.
		chatMsg.setBody( "{"+content+","+time+","+avatar+","+nickname+","+username+","+url+","+type+","+usage_type+","+extra+"}" );
		
		return chatMsg;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * Preview text: audio and pic yield fixed placeholders, while txt and any other or empty type
	 * fall back to the raw content.
	 */
	public String getContentDescr()
	{
		if( this.type.equals( ChatMessage.CHAT_CONTENT_TYPE_TXT ) )
		{
			return this.content;
		}
		else if( this.type.equals( ChatMessage.CHAT_CONTENT_TYPE_AUDIO ) )
		{
			return "[语音]";
		}
		else if( this.type.equals( ChatMessage.CHAT_CONTENT_TYPE_PIC ) )
		{
			return "[图片]";
		}
		else
		{
			return this.content;
		}
	}
	public String getContentType() {
		return type;
	}
	public String getExtra() {
		return extra;
	}
	public String getFrom(){
		String jid = this.msg.getFrom();
		// A blank sender, as judged by CommonUtil.isBlank, yields "" rather than null.
		if( CommonUtil.isBlank( jid ) )
		{
			return "";
		}
		
		// Group JIDs keep only the room name, e.g. "room1@conference.<SERVER_HOST>/nick" gives
		// "room1", and skip the replacements below.
		if( jid.contains( "@conference."+MsgChatManager.SERVER_HOST ) )
		{
			return jid.substring( 0, jid.indexOf( "@conference."+MsgChatManager.SERVER_HOST ) );
		}
		else if( jid.contains( "|" ) )
		{
			// Drops everything up to and including the first "|", e.g. "a|b@<SERVER_HOST>/Smack"
			// becomes "b@<SERVER_HOST>/Smack".
			jid = jid.substring( jid.indexOf( "|" )+1, jid.length() );
		}
		return jid.replace( "@"+MsgChatManager.SERVER_HOST, "" ).replace( "/Smack", "" ).replace( "[at]", "@" );
	}
	
	public Message getMsg() {
		return msg;
	}
	public String getMsgState() {
		return msgState;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getTo(){
		// Same decoding as getFrom, applied to the recipient JID.
		String jid = this.msg.getTo();
		if( CommonUtil.isBlank( jid ) )
		{
			return "";
		}
		
		if( jid.contains( "@conference."+MsgChatManager.SERVER_HOST ) )
		{
			return jid.substring( 0, jid.indexOf( "@conference."+MsgChatManager.SERVER_HOST ) );
		}
		else if( jid.contains( "|" ) )
		{
			jid = jid.substring( jid.indexOf( "|" )+1, jid.length() );
		}
		return jid.replace( "@"+MsgChatManager.SERVER_HOST, "" ).replace( "/Smack", "" ).replace( "[at]", "@" );
	}
	
	public String getType(){
		// XMPP-level type of the wrapped message, not the content kind.
		return this.msg.getType().toString();
	}
	public int getUnreadCount() {
		return unreadCount;
	}

	public String getUrl() {
		return url;
	}

	public String getUsageType() {
		return usageType;
	}

	public String getUserName() {
		return username;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentType(String type) {
		this.type = type;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public void setFrom(String name) {
		this.msg.setFrom(name);
	}

	public void setMsg(Message msg) {
		// The message is stored before parsing, so its addressing is kept even when the body fails
		// to parse.
		this.msg = msg;
		try
		{
			// A body that does not parse lands in the catch and leaves the earlier field values; a
			// parsed body sets each absent key to "" through optString, including type, so
			// getContentDescr then falls back to content.
			JSONObject root = new JSONObject(this.msg.getBody());
			this.content = root.optString("content");
			this.time = root.optString("time");
			this.avatar = root.optString("avatar");
			this.nickname = root.optString("nickname");
			this.username = root.optString("username");
			this.url = root.optString("url");
			this.type = root.optString("type");
			this.usageType = root.optString("usage_type");
			this.extra = root.optString("extra");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void setMsgState(String msgState) {
		this.msgState = msgState;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public void setTo(String to) {
		this.msg.setTo(to);
	}
	
	public void setType(String type) {
		// Converts the string with Smack's Message.Type.fromString and stores it on the wrapped
		// message.
		this.msg.setType(Message.Type.fromString(type));
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsageType(String usageType) {
		this.usageType = usageType;
	}
	public void setUserName(String username) {
		this.username = username;
	}

}
