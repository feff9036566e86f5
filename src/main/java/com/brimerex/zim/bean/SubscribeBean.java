/*
 * Holds an imtoken and a channel given by channeltype and channelvalue, all defaulting to empty
 * strings rather than null. MessageBean uses it as receivechannel and reads only the channel pair.
 */
package com.brimerex.zim.bean;

import com.brimerex.base.BaseBean;

public class SubscribeBean extends BaseBean {
    private String imtoken = "";
    private String channeltype = "";
    private String channelvalue = "";

    public void setImtoken(String imtoken) {
        this.imtoken = imtoken;
    }

    public void setChanneltype(String channeltype) {
        this.channeltype = channeltype;
    }

    public void setChannelvalue(String channelvalue) {
        this.channelvalue = channelvalue;
    }

    public String getImtoken() {
        return imtoken;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public String getChannelvalue() {
        return channelvalue;
    }
}
