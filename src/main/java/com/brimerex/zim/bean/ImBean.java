/*
 * Carries the app credentials appid and appsecret with the external user id guserid;
 * MessageBean.buildImBean fills it from its appinfo and guserid.
 */
package com.brimerex.zim.bean;

import com.brimerex.base.BaseBean;

public class ImBean extends BaseBean {

	private String appid;
	private String appsecret;
	private String guserid;

	public void setAppid(String appid) {
		this.appid = appid;
	}
	public void setAppsecret(String appsecret) {
		this.appsecret = appsecret;
	}
	public void setGuserid(String guserid) {
		this.guserid = guserid;
	}
	public String getAppid() {
		return appid;
	}
	public String getAppsecret() {
		return appsecret;
	}
	public String getGuserid() {
		return guserid;
	}
}
