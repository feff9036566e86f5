/*
 * Represents one IM user, keyed by an int userid and linked to a platform through appid and a
 * platform-side guserid. buildImUser creates a record in status 10, stamped with the current time,
 * and leaves the remaining fields for the caller to fill.
 */
package com.brimerex.zim.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(comment = "IM用户")
public class ImUser implements Serializable {

    /**
     * Value 41 for the status field; this class only declares it and never assigns it.
     */
    public static final short STATUS_FREEZE_ACTIVE = 41;

    @Id
    @Column(comment = "[用户标识]")
    private int userid;

    @Column(comment = "[平台自用用户标识]")
    private String guserid = "";

    @Column(comment = "[关联平台标识]")
    private String appid = "";

    @Column(comment = "[创建时间]")
    private long createtime;

    @Column(comment = "[修改时间]")
    private long updatetime;

    @Column(comment = "[接收时间]")
    private long lastaccepttime;

    private String imtoken;

    @Column(comment = "[状态]10正常，40停用，80删除")
    private short status; // 10正常，40停用，80删除

    /**
     * Sets only guserid, appid, status and createtime. userid, updatetime and lastaccepttime stay
     * 0 and imtoken stays null, so on a fresh record updatetime does not match createtime.
     */
    public static ImUser buildImUser(String guserid, String appid) {
        ImUser user = new ImUser();
        user.guserid = guserid;
        user.appid = appid;
        user.status = 10;
        user.createtime = System.currentTimeMillis();
        return user;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setGuserid(String guserid) {
        this.guserid = guserid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public void setLastaccepttime(long lastaccepttime) {
        this.lastaccepttime = lastaccepttime;
    }

    public void setImtoken(String imtoken) {
        this.imtoken = imtoken;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public int getUserid() {
        return userid;
    }

    public String getGuserid() {
        return guserid;
    }

    public String getAppid() {
        return appid;
    }

    public long getCreatetime() {
        return createtime;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public long getLastaccepttime() {
        return lastaccepttime;
    }

    public String getImtoken() {
        return imtoken;
    }

    public short getStatus() {
        return status;
    }
}
