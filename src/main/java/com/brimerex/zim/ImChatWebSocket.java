/*
 * Serves the instant-messaging WebSocket endpoint. onOpen takes the imtoken as the session value,
 * createUserid resolves it to a user and stores appid and guserid as socket attributes, and
 * onConnected marks the user online, announces it on zhub and starts delivery through
 * ImMessageMonitor. friend and channel handle client frames: each one first rejects senders set in
 * the im:banned-talk bit and content that fails the swear-word check, then passes the message to
 * ImChatService and echoes an acknowledgement. onClose undoes the online state. The handlers read
 * the attributes that createUserid sets, so they depend on it having run with a positive user id.
 */
package com.brimerex.zim;

import com.brimerex.base.RedissionCacheSourcex;
import com.brimerex.base.info.SwearWordService;
import com.brimerex.base.util.Kv;
import com.brimerex.base.util.Utils;
import com.brimerex.zim.entity.ChannelMessage;
import com.brimerex.zim.entity.FriendMessage;
import com.brimerex.zim.entity.ImUser;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import net.tccn.zhub.ZHubClient;

import org.redkale.net.http.HttpRequest;
import org.redkale.net.http.RestOnMessage;
import org.redkale.net.http.RestWebSocket;
import org.redkale.net.http.WebSocket;
import org.redkale.service.RetResult;
import org.redkale.source.DataSource;
import org.redkale.util.Comment;

@RestWebSocket(name = "im_chat", comment = "IM即使通讯", anyuser = true)
public class ImChatWebSocket extends WebSocket {

    @Resource(name = "z_im")
    protected DataSource zimSource;

    @Resource(name = "redis")
    protected RedissionCacheSourcex redisCache;

    @Resource(name = "zhub")
    protected ZHubClient zhub;

    @Resource
    protected ImAccountService accountService;

    @Resource
    protected ImChatService chatService;

    @Resource
    protected ImMessageMonitor messageMonitor;

    @Resource
    protected SwearWordService swearWordService;

    @Override
    protected CompletableFuture<String> onOpen(HttpRequest request) {
        // Reads the imtoken header and falls back to the imtoken query parameter when the header
        // is absent; createUserid later looks the user up through getSessionid().
        return CompletableFuture.supplyAsync(() -> request.getHeader("imtoken", request.getParameter("imtoken")));
    }

    @Override
    protected CompletableFuture createUserid() {
        return CompletableFuture.supplyAsync(() -> {
            // The user is found from the session value that onOpen produced.
            ImUser user = accountService.currentImUser(this.getSessionid());
            int userid = user.getUserid();
            // Only a positive id triggers the single-connection rule and stores the attributes
            // that the later handlers and onClose read.
            if (userid > 0) {
                // 同一用户只保留一个本地连接
                WebSocket socket = findLocalWebSocket(userid);
                if (socket != null) {
                    forceCloseWebSocket(userid);
                }
                setAttribute("appid", user.getAppid());
                setAttribute("guserid", user.getGuserid());
            }
            return userid;
        });
    }

    @Override
    public CompletableFuture onConnected() {
        return CompletableFuture.runAsync(() -> {
            // The user id is the Integer returned by createUserid.
            int  userid = (Integer) getUserid();
            getLogger().info("im:state-change:" +  userid + "---ws connected---");
            //标记在线
            redisCache.setBit("im:user", userid, true);
            //给在线好友发通知
            zhub.publish("im:online:" + getAttribute("appid"), getAttribute("guserid"));
            // 开启消息监听
            messageMonitor.online(userid);
            // 拉取离线消息
            chatService.pullOfflineMsg(userid);
        });
    }

    /**
     * Handles a private message: extmap carries the recipient's guserid and the client key mck,
     * and bean carries the content.
     */
    @RestOnMessage(name = "friend", comment = "私聊消息")
    public void friend(@Comment("content、type") Map<String, String> bean, @Comment("mck、guserid") Map<String, String> extmap) {
        int userid = (Integer)getUserid();
        String guserid = extmap.get("guserid");
        String appid = (String) getAttribute("appid");
        String mck = extmap.get("mck");
        // Converts the recipient's external guserid, scoped by this socket's appid, into an
        // internal user id.
        int targetuserid = chatService.getUserid(appid, guserid);
        FriendMessage message = FriendMessage.buildFriendMessage(bean.get("content"), userid, targetuserid);
        // Uses the same user-id bit indexing as the im:user online bitmap; a set bit means the
        // message is dropped and tip code 3002 is returned.
        if (redisCache.getBit("im:banned-talk", userid)) {
            this.sendTip("发送失败，你已被禁言", mck, 3002);
            return;
        }
        RetResult check = swearWordService.check(message.getContent());
        if(!check.isSuccess()) {
            sendTip("发送消息含有敏感词", mck, 3001);
            return ;
        }
        chatService.sendFriendMessage(message);
        // The reply carries mck so the client can match the acknowledgement to the message it
        // sent.
        send(chatService.buildBackMessage(message, mck));
    }

    /**
     * Handles a channel message; the target channel is the pair channeltype and channelvalue taken
     * from extmap.
     */
    @RestOnMessage(name = "channel", comment = "频道消息")
    public void channel(@Comment("content、type") Map<String, String> bean, @Comment("mck、channeltype、channelvalue") Map<String, String> extmap) {
        int userid = (Integer)getUserid();
        String appid = (String) getAttribute("appid");
		String channeltype = extmap.get("channeltype");
		String channelvalue = extmap.get("channelvalue");
        String mck = extmap.get("mck");
        if (redisCache.getBit("im:banned-talk", userid)) {
            this.sendTip("发送失败，你已被禁言", mck, 3002);
            return;
        }
        RetResult check = swearWordService.check(bean.get("content"));
        if(!check.isSuccess()) {
            sendTip("发送消息含有敏感词", mck, 3001);
            return ;
        }
        ChannelMessage message = new ChannelMessage();
        message.setContent(bean.get("content"));
        message.setAppid(appid);
        message.setSenduserid(userid);
        message.setChanneltype(channeltype);
        message.setChannelvalue(channelvalue);
        message.setCreatetime(System.currentTimeMillis());
        message.setStatus((short) 20);
        // The id is the sender id and the creation millis in fmt36 form, joined by a dash, so two
        // messages from one sender in the same millisecond get the same id.
        message.setMessageid(Utils.fmt36(message.getSenduserid()) + "-" + Utils.fmt36(message.getCreatetime()));
		chatService.sendChannelMessage(message);
        send(chatService.buildBackMessage(message, mck));
    }

    @Override
    public CompletableFuture onClose(int code, String reason) {
        // onClose sends no frames; it clears the online bit, publishes the offline notice and
        // stops monitoring, then returns an already-completed future.
        int userid = (Integer)getUserid();
        getLogger().info("im:state-change:" +  userid + "---close---" +code + "---"+ reason);
        //取消在线
        redisCache.setBit("im:user", userid, false);
        // 给接连好友发下线通知
        zhub.publish("im:offline:" + getAttribute("appid"), getAttribute("guserid"));
        // 关闭消息监听
        messageMonitor.offline(userid);
        return CompletableFuture.completedFuture(null);
    }

    @Comment("发送提示信息")
    public void sendTip(String tipinfo, String mck, int code) {
        // Sends a frame of type tip; the callers use code 3001 for sensitive words and 3002 for a
        // sender who is banned.
        this.send(Kv.of("type", "tip").set("mck", mck).set("code", code).set("info", tipinfo));
    }
}
