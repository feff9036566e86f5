/*
 * Holds one platform record keyed by appid, with a name, a secret, creation and modification
 * timestamps and a numeric status, all read and written through plain getters and setters.
 */
package com.brimerex.zim.entity;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(comment = "平台信息表")
public class AppInfo {

    @Id
    @Column(comment = "[平台标识]")
    private String appid = "";

    @Column(comment = "[平台名称]")
    private String appname = "";

    @Column(comment = "[校验码]")
    private String appsecret = "";

    @Column(comment = "[创建时间]")
    private long createtime;

    @Column(comment = "[修改时间]")
    private long updatetime;

    @Column(comment = "[状态]10正常, 40停用，80删除")
    private short status; // 10正常, 40停用，80删除

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getAppid() {
        return appid;
    }

    public String getAppname() {
        return appname;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public long getCreatetime() {
        return createtime;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public short getStatus() {
        return status;
    }
}
