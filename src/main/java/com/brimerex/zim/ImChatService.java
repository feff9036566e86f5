/*
 * Routes IM messages: a FriendMessage goes to one receiver and a ChannelMessage fans out to a
 * channel, and both are inserted through dbQueue while delivery proceeds alongside. The
 * im:send-message RPC topic is the entry point and auto-registers unknown receivers through
 * ImAccountService. Live delivery uses zhub publish or broadcast. pullOfflineMsg, run on msgQueue,
 * replays stored private messages and any channel messages after a per-user time mark kept in
 * Redis. The build methods shape the payload pushed over the WebSocket node.
 */
package com.brimerex.zim;

import com.brimerex.base.BaseService;
import com.brimerex.base.util.Kv;
import com.brimerex.base.util.QueueTask;
import com.brimerex.base.util.Utils;
import com.brimerex.zim.bean.ImBean;
import com.brimerex.zim.bean.MessageBean;
import com.brimerex.zim.entity.ChannelMessage;
import com.brimerex.zim.entity.ChannelUser;
import com.brimerex.zim.entity.FriendMessage;
import com.brimerex.zim.entity.ImUser;

import java.util.List;

import javax.annotation.Resource;
import javax.persistence.Transient;

import net.tccn.timer.Timers;
import net.tccn.zhub.ZHubClient;

import org.redkale.net.http.RestService;
import org.redkale.net.http.WebSocketNode;
import org.redkale.service.RetResult;
import org.redkale.source.ColumnValue;
import org.redkale.source.DataSource;
import org.redkale.source.FilterExpress;
import org.redkale.source.FilterNode;
import org.redkale.source.Flipper;
import org.redkale.util.AnyValue;
import org.redkale.util.Comment;
import org.redkale.util.TypeToken;

/**
 * IM message bus, used for sending messages
 *
 */
@RestService(name = "im_chat_x", comment = "IM\u6d88\u606f\u603b\u7ebf")
public class ImChatService extends BaseService {

    @Resource(name = "im_chat")
    protected WebSocketNode wsnode;
    @Resource(name = "z_im")
    protected DataSource zimSource;
    @Resource(name = "zhub")
    protected ZHubClient zhub;

    // queue for pushing messages to users
    @Transient
    protected QueueTask<Runnable> msgQueue = new QueueTask<>(20);
    // queue for database writes
    @Transient
    protected QueueTask<Runnable> dbQueue = new QueueTask<>(1);


    @Resource
    private ImAccountService accountService;

    @Override
    public void init(AnyValue config) {
        // Each queued item is a Runnable, so the queue handler just runs it.
        msgQueue.init(logger, Runnable::run);
        dbQueue.init(logger, Runnable::run);
//message sending endpoint
        zhub.rpcSubscribe("im:send-message", new TypeToken<MessageBean>() {
        }, r -> {
            MessageBean bean = r.getValue();
            // A request needs a guserid, a receive channel, or both; with both set, one request
            // yields a private message and a channel message.
            if (Utils.isEmpty(bean.getGuserid()) && bean.getReceivechannel() == null) return r.retError("\u53d1\u9001\u76ee\u6807\u672a\u660e\u786e");
            if (!Utils.isEmpty(bean.getGuserid())) {
                ImBean imBean = bean.buildImBean();
                ImUser imUser = accountService.getImUser(imBean);
                // An unknown guserid is registered on the spot, which also runs the app credential
                // check and issues a token. The user is then read again to get its new userid.
                if (imUser == null) {//user not registered yet
                    RetResult<Kv> result = accountService.register(imBean);
                    if (!result.isSuccess()) return r.retError(result.getRetinfo());
                    imUser = accountService.getImUser(imBean);
                }
                // Sender id 0 is passed here, and getGuserid renders it as the string 0.
                FriendMessage message = bean.buildFriendMessage(0, imUser.getUserid());
                sendFriendMessage(message);
            }
            if (bean.getReceivechannel() != null) {
                ChannelMessage message = bean.buildChannelMessage(0);
                sendChannelMessage(message);
            }
            return r.render();
        });
    }

//---------------------------------------------------------------------------------------------

    /**
     * @param bean private message
     * @param uid  target online user
     */
    @Comment("\u53d1\u9001\u79c1\u804a\u6d88\u606f")
    public void sendMsg(FriendMessage bean, int uid) {
//on successful delivery mark the message status as 10
        wsnode.sendMessage(buildFriendMessageDetail(bean), uid).thenAccept((Integer x) -> {
            // A non-zero result means the push did not reach the user, so the stored status is
            // left for a later offline pull.
            if (x != 0) return;
            Timers.tryDelay(() -> {
                // The update counts as success only when a row changed. Because the insert goes
                // through dbQueue and may not have landed yet, Timers.tryDelay can try again.
                FilterNode node = FilterNode.create("messageid", bean.getMessageid());
                return zimSource.updateColumn(FriendMessage.class, node, ColumnValue.create("status", 10)) != 0;
            }, 200, 3);
        });
    }

//---------------------------------------------------------------------------------------------

    @Comment("\u62c9\u53d6\u79bb\u7ebf\u6d88\u606f")
    public void pullOfflineMsg(int userid) {
        msgQueue.add(() -> {
//private messages
            List<FriendMessage> list = zimSource.queryList(FriendMessage.class, new Flipper(0, "createtime"), FilterNode.create("receiveuserid", userid).and("status", 20));
            list.forEach(x -> {
                if (wsnode.sendMessage(buildFriendMessageDetail(x), userid).join() == 0) {
                    zimSource.updateColumn(FriendMessage.class, x.getMessageid(), ColumnValue.create("status", 10));
                }
            });

//channel messages
            List<ChannelUser> userGroups = userChannels(userid);
            for (ChannelUser userGroup : userGroups) {
                // The mark lives in the hash im:channel:<channelid> under the userid. With no
                // mark, the subscription createtime is used, so a new subscriber gets nothing sent
                // before joining.
                Long lastAcceptTime = redisCache.hgetLong("im:channel:" + userGroup.buildChannelid(), "" + userGroup.getUserid(), 0L);
                if (lastAcceptTime == null || lastAcceptTime == 0L) lastAcceptTime = userGroup.getCreatetime();
                // The filter excludes the user's own messages and statuses 80 and 21, and takes
                // only messages between the mark and now.
                FilterNode node = FilterNode.create("appid", userGroup.getAppid())
                        .and("channeltype", userGroup.getChanneltype())
                        .and("channelvalue", userGroup.getChannelvalue())
                        .and("senduserid", FilterExpress.NOTEQUAL, userid)
                        .and("createtime", FilterExpress.GREATERTHAN, lastAcceptTime)
                        .and("createtime", FilterExpress.LESSTHAN, System.currentTimeMillis())
                        .and("status", FilterExpress.NOTEQUAL, 80)
                        .and("status", FilterExpress.NOTEQUAL, 21);

                try {
                    // Only the newest 50 are fetched, newest first, and the loop walks backwards
                    // to send oldest first. With 120 pending, the 70 older ones are never sent
                    // because the mark moves past them.
                    List<ChannelMessage> messages = zimSource.queryList(ChannelMessage.class, new Flipper(50, "createtime desc"), node);
                    for (int i = messages.size() - 1; i > -1; i--) {
                        ChannelMessage message = messages.get(i);
                        int status = wsnode.sendMessage(buildMessageDetail(message), userid).join();
                        // A failed push ends the whole queued task and skips the remaining
                        // channels. The finally block still saves the time of the last delivered
                        // message, so the next pull resumes at the first undelivered one.
                        if (status != 0) return;
                        lastAcceptTime = message.getCreatetime();
                    }
                } finally {
                    // remember the last delivered message time for this channel
                    redisCache.hsetLong("im:channel:" + userGroup.buildChannelid(), "" + userGroup.getUserid(), lastAcceptTime);
                }
            }
        });
    }


    public List<ChannelUser> userChannels(int userid) {
        // Only subscriptions with status 10 or 40 count.
        FilterNode node = FilterNode.create("userid", userid).and(FilterNode.create("status", 10).or("status", 40));
        return zimSource.queryList(ChannelUser.class, node);
    }

    @Comment("\u7528\u6237IM\u662f\u5426\u5728\u7ebf")
    public boolean userOnline(int userid) {
        // Online state is one bit per user in the Redis bitmap im:user, at offset userid.
        return redisCache.getBit("im:user", userid);
    }

    @Comment("\u7528\u6237\u5728\u7ebf\u76f4\u63a5\u53d1\u9001\uff0c \u5982\u679c\u4e0d\u5728\u7ebf\u5148\u8bb0\u5f55\u5230\u6570\u636e\u5e93")
    public void sendFriendMessage(FriendMessage message) {
        // The insert is queued, not awaited. An offline receiver gets no publish and sees the
        // message only through a later pullOfflineMsg.
        dbQueue.add(() -> zimSource.insert(message));
        int receiveuserid = message.getReceiveuserid();
        if (userOnline(receiveuserid)) {
            zhub.publish("im:friend:" + receiveuserid, message);
        }
    }

    public void sendChannelMessage(ChannelMessage message) {
// --------------------save to database first
        dbQueue.add(() -> zimSource.insert(message));
        // The broadcast does not wait for the queued insert.
        zhub.broadcast("im:channel:" + message.buildChannelid(), message);
    }


//look up guserid by userid, or userid by guserid
    protected String getGuserid(int userid) {
        // User 0 is the sender used by im:send-message, so it maps to the string 0 without a
        // lookup.
        if (userid == 0) {
            return "0";
        }
        ImUser user = zimSource.find(ImUser.class, userid);
        return user.getGuserid();
    }

    public int getUserid(String appid, String guserid) {
        ImUser user = zimSource.find(ImUser.class, FilterNode.create("appid", appid).and("guserid", guserid));
        return user.getUserid();
    }


    public Kv buildFriendMessageDetail(FriendMessage message) {
        // The payload is a detail map of content, messageid, sendtime and the sender's guserid,
        // wrapped under detail next to a type taken from the message.
        Kv detail = Kv.toKv(message, "content", "messageid", "sendtime");
        detail.set("sendguserid", getGuserid(message.getSenduserid()));
        return Kv.of("detail", detail).set("type", message.getMessagetype());
    }

    public Kv buildBackMessage(FriendMessage message, String mck) {
        Kv detail = Kv.toKv(message, "content", "messageid", "sendtime");
        detail.set("sendguserid", getGuserid(message.getSenduserid()));
        // Same detail as buildFriendMessageDetail, but with the fixed type friend-text and the
        // caller's mck echoed alongside.
        return Kv.of("detail", detail).set("type", "friend-text").set("mck", mck);
    }

    public Kv buildMessageDetail(ChannelMessage message) {
        // Channel payloads add channeltype and channelvalue to the detail, and the type is always
        // channel-text.
        Kv detail = Kv.toKv(message, "content", "messageid", "sendtime", "channeltype", "channelvalue");
        detail.set("sendguserid", getGuserid(message.getSenduserid())); //sendUserId
        return Kv.of("detail", detail).set("type", "channel-text");
    }


    public Kv buildBackMessage(ChannelMessage message, String mck) {
        Kv detail = Kv.toKv(message, "content", "messageid", "sendtime", "channeltype", "channelvalue");
        detail.set("sendguserid", getGuserid(message.getSenduserid())); //sendUserId
        // Channel counterpart of the back message: the channel detail plus the caller's mck.
        return Kv.of("detail", detail).set("type", "channel-text").set("mck", mck);
    }
}
