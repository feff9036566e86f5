/*
 * Describes a message to send, from the app's credentials down to one recipient or one channel,
 * and turns itself into entity objects. Both builders copy content, stamp the current time, and
 * set status 21 when onlinereceive is 1 and 20 otherwise. They also derive messageid from the
 * sender id and the creation time. The internal user ids come from the caller, not from guserid.
 */
package com.brimerex.zim.bean;

import com.brimerex.base.util.Utils;
import com.brimerex.zim.entity.AppInfo;
import com.brimerex.zim.entity.ChannelMessage;
import com.brimerex.zim.entity.FriendMessage;

import javax.persistence.Column;

import org.redkale.util.Comment;

public class MessageBean {

    @Column(comment = "[消息内容]")
    private String content = "";
    @Column(comment = "[平台信息]{appid, appsecret}")
    private AppInfo appinfo;
    @Column(comment = "[消息类型]用于点对点模式下的消息类别标注")
    private String messagetype = "";

	@Column(comment = "[接收人]")
	private String guserid;
    @Comment("[接收群组]{channeltype, channelvalue}")
    private SubscribeBean receivechannel;
    @Column(comment = "[仅在线接收]0否、1是")
    private short onlinereceive = 0;

    /**
     * userid is the receiver's internal id, supplied by the caller; guserid is not read here.
     */
    public FriendMessage buildFriendMessage(int senduserid, int userid) {
        FriendMessage message = new FriendMessage();
        message.setContent(content);
        message.setMessagetype(messagetype);
        message.setSenduserid(senduserid);
        message.setReceiveuserid(userid);
        message.setCreatetime(System.currentTimeMillis());
        // For example, onlinereceive 1 gives status 21, and 0 (the default) or any other value
        // gives 20.
        message.setStatus(onlinereceive == 1 ? (short) 21 : (short) 20);
        message.setMessageid(Utils.fmt36(senduserid) + "-" + Utils.fmt36(message.getCreatetime()));
        return message;
    }

    /**
     * Requires appinfo and receivechannel to be set, because both are dereferenced; messagetype is
     * not copied to channel messages.
     */
    public ChannelMessage buildChannelMessage(int senduserid) {
        ChannelMessage message = new ChannelMessage();
        message.setContent(content);
        message.setAppid(appinfo.getAppid());
        message.setSenduserid(senduserid);
        message.setChanneltype(receivechannel.getChanneltype());
        message.setChannelvalue(receivechannel.getChannelvalue());
        message.setCreatetime(System.currentTimeMillis());
        message.setStatus(onlinereceive == 1 ? (short) 21 : (short) 20);
        message.setMessageid(Utils.fmt36(message.getSenduserid()) + "-" + Utils.fmt36(message.getCreatetime()));
        return message;
    }

	/**
	 * Requires appinfo to be set.
	 */
	public ImBean buildImBean() {
		ImBean bean = new ImBean();
		bean.setAppid(this.appinfo.getAppid());
		bean.setAppsecret(this.appinfo.getAppsecret());
		bean.setGuserid(this.guserid);
		return bean;
	}

	public void setContent(String content) {
		this.content = content;
	}
	public void setAppinfo(AppInfo appinfo) {
		this.appinfo = appinfo;
	}
	public void setMessagetype(String messagetype) {
		this.messagetype = messagetype;
	}
	public void setGuserid(String guserid) {
		this.guserid = guserid;
	}
	public void setReceivechannel(SubscribeBean receivechannel) {
		this.receivechannel = receivechannel;
	}
	public void setOnlinereceive(short onlinereceive) {
		this.onlinereceive = onlinereceive;
	}
	public String getContent() {
		return content;
	}
	public AppInfo getAppinfo() {
		return appinfo;
	}
	public String getMessagetype() {
		return messagetype;
	}
	public String getGuserid() {
		return guserid;
	}
	public SubscribeBean getReceivechannel() {
		return receivechannel;
	}
	public short getOnlinereceive() {
		return onlinereceive;
	}
}
