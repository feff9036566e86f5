/*
 * Records one user's subscription to a channel, identified by appid, channeltype and channelvalue,
 * with its own record id and timestamps. buildChannelUser fills a fresh record from a user id, an
 * app id and a SubscribeBean. buildChannelid turns the channel triple into the same hyphen-joined
 * key that ChannelMessage builds, so subscriptions can be looked up against messages.
 */
package com.brimerex.zim.entity;

import com.brimerex.zim.bean.SubscribeBean;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.redkale.util.Utility;

@Entity
@Table(comment = "用户组信息表")
public class ChannelUser {

    @Id
    @Column(comment = "[记录ID]")
    private String cuid;

    @Column(comment = "[平台ID]")
    private String appid = "";

    //----------平台频道信息----------
    @Column(comment = "[平台频道ID]")
    private String channelvalue = "";

    @Column(comment = "[平台频道类型]")
    private String channeltype = "";

    //----------用户信息----------

    @Column(comment = "[订阅用户]")
    private int userid;

    @Column(comment = "[创建时间]")
    private long createtime;

    @Column(comment = "[最后接收时间]")
    private long lastaccepttime;

    @Column(comment = "[状态]10正常，40禁言，41踢除")
    private short status; // 10正常，40禁言，41踢除

    public String buildChannelid() {
        return appid + '-' + channeltype + '-' + channelvalue;
    }

    /**
     * bean must not be null, because its channel type and value are read directly and a null bean
     * throws NullPointerException.
     */
    public static ChannelUser buildChannelUser(int userid, String appid, SubscribeBean bean) {
        ChannelUser record = new ChannelUser();
        record.userid = userid;
        record.appid = appid;
        record.channeltype = bean.getChanneltype();
        record.channelvalue = bean.getChannelvalue();
        // Reads the clock once and then copies createtime into lastaccepttime, so both start equal
        // (1000 and 1000, for example) instead of differing by the gap between two clock reads.
        record.createtime = System.currentTimeMillis();
        record.lastaccepttime = record.getCreatetime();
        // The key comes from Utility.uuid() rather than from the user and channel fields, so two
        // records for the same user and channel get different keys.
        record.cuid = Utility.uuid();
        // Set directly to 10, the first of the codes listed on the field; later changes go through
        // setStatus.
        record.status = 10;
        return record;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setChannelvalue(String channelvalue) {
        this.channelvalue = channelvalue;
    }

    public void setChanneltype(String channeltype) {
        this.channeltype = channeltype;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setLastaccepttime(long lastaccepttime) {
        this.lastaccepttime = lastaccepttime;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getCuid() {
        return cuid;
    }

    public String getAppid() {
        return appid;
    }

    public String getChannelvalue() {
        return channelvalue;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public int getUserid() {
        return userid;
    }

    public long getCreatetime() {
        return createtime;
    }

    public long getLastaccepttime() {
        return lastaccepttime;
    }

    public short getStatus() {
        return status;
    }
}
