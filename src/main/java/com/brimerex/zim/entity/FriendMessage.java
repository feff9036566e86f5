/*
 * Represents one private message between two users. buildFriendMessage fills in the content, both
 * user ids and the current time, sets status 20 and derives messageid from the sender and the
 * creation time. messagetype defaults to "friend-text" and changes only through its setter.
 */
package com.brimerex.zim.entity;

import com.brimerex.base.util.Utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(comment = "私聊内容表")
public class FriendMessage {

    @Id
    @Column(comment = "[私聊ID]发送人-时间戳")
    private String messageid = "";

    @Column(comment = "[消息类型]")
    private String messagetype = "friend-text";

    @Column(comment = "[私聊内容]")
    private String content = "";

    @Column(comment = "[发送人]")
    private int senduserid;

    @Column(comment = "[接收人]")
    private int receiveuserid;

    @Column(comment = "[创建时间]")
    private long createtime;

    @Column(comment = "[状态]10已发送，20未发送，21仅在线发送")
    private short status; // 10已发送，20未发送，21仅在线发送

    public static FriendMessage buildFriendMessage(String content, int senduserid, int receiveuserid) {
        FriendMessage message = new FriendMessage();
        message.content = content;
        message.senduserid = senduserid;
        message.receiveuserid = receiveuserid;
        // Must be assigned before messageid is built below, because the id embeds this value.
        message.createtime = System.currentTimeMillis();
        // Starts at 20 rather than 10; any later status must be set through setStatus.
        message.status = 20;

        // Joins Utils.fmt36 of the sender id and of createtime with a hyphen, following the
        // sender-timestamp layout named on the field. The receiver plays no part in the id.
        message.messageid = Utils.fmt36(senduserid) + "-" + Utils.fmt36(message.createtime);
        return message;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSenduserid(int senduserid) {
        this.senduserid = senduserid;
    }

    public void setReceiveuserid(int receiveuserid) {
        this.receiveuserid = receiveuserid;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getMessageid() {
        return messageid;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public String getContent() {
        return content;
    }

    public int getSenduserid() {
        return senduserid;
    }

    public int getReceiveuserid() {
        return receiveuserid;
    }

    public long getCreatetime() {
        return createtime;
    }

    public short getStatus() {
        return status;
    }
}
