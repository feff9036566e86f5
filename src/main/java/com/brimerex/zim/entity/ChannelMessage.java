/*
 * Represents one message posted to a channel, where a channel is identified by the triple of
 * appid, channeltype and channelvalue. buildChannelid flattens that triple into one hyphen-joined
 * key in the same format ChannelUser builds, so messages and subscriptions can be matched by a
 * single string.
 */
package com.brimerex.zim.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(comment = "频道内容表")
public class ChannelMessage {

    @Id
    @Column(comment = "[消息ID]")
    private String messageid;

    @Column(comment = "[频道内容]")
    private String content = "";

    //----------平台标识----------
    @Column(comment = "[平台ID]")
    private String appid;

    //----------平台频道信息----------
    @Column(comment = "[平台频道类型]")
    private String channeltype;

    @Column(comment = "[平台频道ID]")
    private String channelvalue;

    //----------发送人信息----------
    @Column(comment = "[发送人]")
    private int senduserid;

    @Column(comment = "[创建时间]")
    private long createtime;

    @Column(comment = "[状态]10正常，40发送失败，80屏蔽")
    private short status; // 10正常，40发送失败，80屏蔽

    /**
     * Joins the three channel fields with hyphens: appid "a1", channeltype "room" and channelvalue
     * "7" give "a1-room-7". These three fields have no defaults here, so an unset one shows up as
     * the text "null".
     */
    public String buildChannelid() {
        return appid + '-' + channeltype + '-' + channelvalue;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setChanneltype(String channeltype) {
        this.channeltype = channeltype;
    }

    public void setChannelvalue(String channelvalue) {
        this.channelvalue = channelvalue;
    }

    public void setSenduserid(int senduserid) {
        this.senduserid = senduserid;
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

    public String getContent() {
        return content;
    }

    public String getAppid() {
        return appid;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public String getChannelvalue() {
        return channelvalue;
    }

    public int getSenduserid() {
        return senduserid;
    }

    public long getCreatetime() {
        return createtime;
    }

    public short getStatus() {
        return status;
    }
}
