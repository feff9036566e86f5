/*
 * Routes zhub bus traffic to the users connected on this node. online records the user in a local
 * BitSet, subscribes them to each of their channels and to the per-user im:friend topic, and
 * offline reverses these steps. Channel topics are shared: channelSubscribe maps a channel id to
 * its local user ids, the first local subscriber opens the zhub topic and the last one to leave
 * closes it. Deliveries from both kinds of topic are added to messageQueue. The public
 * subscribeChannel overload broadcasts a change on im:channel, and the handler set up in init
 * applies it only for users online here.
 */
package com.brimerex.zim;

import com.brimerex.base.BaseService;
import com.brimerex.base.util.Kv;
import com.brimerex.base.util.QueueTask;
import com.brimerex.base.util.Utils;
import com.brimerex.zim.entity.ChannelMessage;
import com.brimerex.zim.entity.ChannelUser;
import com.brimerex.zim.entity.FriendMessage;

import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.Resource;

import org.redkale.net.http.RestService;
import org.redkale.net.http.WebSocketNode;
import org.redkale.util.AnyValue;
import org.redkale.util.Comment;
import org.redkale.util.TypeToken;
import org.redkale.util.Utility;

/**
 * 总线消息订阅管理
 *
 */
@RestService(name = "im_message_monitor", comment = "总线消息订阅管理")
public class ImMessageMonitor extends BaseService {

    @Resource
    protected ImChatService chatService;

    @Resource(name = "im_chat")
    protected WebSocketNode wsnode;

    /**
     * Holds the ids of users online on this node, indexed by user id; every access synchronizes on
     * it because BitSet is not thread-safe.
     */
    protected BitSet bitSet = new BitSet();

    /**
     * Maps a channel id to the ids of local users who receive that channel.
     */
    protected ConcurrentHashMap<String, Set<Integer>> channelSubscribe = new ConcurrentHashMap<>();

    protected final QueueTask<Runnable> messageQueue = new QueueTask<>(1);

    @Override
    public void init(AnyValue config) {
        this.messageQueue.init(Logger.getLogger(this.getClass().getSimpleName()), Runnable::run);
        // Applies subscribe and unsubscribe requests broadcast by the public subscribeChannel
        // overload; any other type value is ignored.
        zhub.subscribe("im:channel", new TypeToken<Kv<String, String>>() {
        }, para -> {
            int userid = para.getInt("userid");
            // 只处理本节点在线的用户
            synchronized (bitSet) {
                // Users not marked by online on this node are skipped.
                if (!bitSet.get(userid)) {
                    return;
                }
            }
            String channelid = para.get("channelid");
            String type = para.get("type");
            switch (type) {
                case "subscribe":
                    subscribeChannel(userid, channelid);
                    break;
                case "unsubscribe":
                    unsubscribeChannel(userid, channelid);
                    break;
            }
        });
    }

    @Comment("用户上线")
    public void online(int userid) {
        synchronized (bitSet) {
            bitSet.set(userid);
        }
        List<ChannelUser> list = chatService.userChannels(userid);
        // 频道消息订阅
        list.forEach(x -> subscribeChannel(userid, x.buildChannelid()));

        // 私聊消息订阅
        zhub.subscribe("im:friend:" + userid, new TypeToken<FriendMessage>() {
        }, x -> messageQueue.add(() -> chatService.sendMsg(x, userid)));
    }

    @Comment("用户下线")
    public void offline(int userid) {
        synchronized (bitSet) {
            bitSet.clear(userid);
        }
        // 取消私聊消息订阅
        zhub.unsubscribe("im:friend:" + userid);
        // 取消频道消息订阅
        List<ChannelUser> list = chatService.userChannels(userid);
        list.forEach(x -> unsubscribeChannel(userid, x.buildChannelid()));
    }

    @Comment("订阅频道")
    private synchronized void subscribeChannel(int userid, String channelid) {
        Set<Integer> uids = channelSubscribe.get(channelid);
        if (uids == null) {
            uids = ConcurrentHashMap.newKeySet();
            // Only the first local subscriber of a channel opens its zhub topic, so one topic
            // subscription serves all local members.
            zhub.subscribe("im:channel:" + channelid, new TypeToken<ChannelMessage>() {
            }, x -> messageQueue.add(() -> {
                // The set is read again at delivery time, so it includes users who joined after
                // the topic was opened; it is null once the last member has left.
                Set<Integer> _uids = channelSubscribe.get(channelid);
                if (_uids == null) {
                    return;
                }
                _uids.forEach(uid -> {
                    // 排除自己
                    if (x.getSenduserid() == uid) {
                        return;
                    }
                    wsnode.sendMessage(chatService.buildMessageDetail(x), uid).thenAccept(status -> {
                        // The per-channel hash im:channel records the delivery time for the user
                        // only when sendMessage completes with status 0.
                        if (status != 0) {
                            return;
                        }
                        redisCache.hset("im:channel:" + x.buildChannelid(), "" + uid, System.currentTimeMillis());
                    });
                });
            }));
        }
        uids.add(userid);
        channelSubscribe.put(channelid, uids);
    }

    @Comment("取消订阅频道")
    private synchronized void unsubscribeChannel(int userid, String channelid) {
        Set<Integer> uids = channelSubscribe.get(channelid);
        if (uids == null) {
            return;
        }
        uids.remove(userid);
        // When the last member leaves, the map entry and the topic are both dropped. For example,
        // with members {5, 7}, offline(5) leaves {7}, and offline(7) empties the set and
        // unsubscribes.
        if (uids.isEmpty()) {
            channelSubscribe.remove(channelid);
            zhub.unsubscribe("im:channel:" + channelid);
            return;
        }
        channelSubscribe.put(channelid, uids);
    }

    public void subscribeChannel(int userid, String channelid, boolean subscribe) {
        Kv kv = Kv.of("userid", userid).set("channelid", channelid).set("type", subscribe ? "subscribe" : "unsubscribe");
        zhub.broadcast("im:channel", kv);
    }

    public static void main(String[] args) {
        long millis = System.currentTimeMillis();
        System.out.println(Utils.fmt36(millis));
        System.out.println(millis);
        System.out.println(Utility.uuid());
    }
}
