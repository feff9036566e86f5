/*
 * Manages IM accounts and their channel subscriptions, exposing each operation as a REST endpoint
 * and, through init, as a zhub RPC topic. An account maps an app's guserid to an internal numeric
 * userid drawn from a Redis counter and to an imtoken that is cached in the Redis hash
 * im:user-token. register and getToken first pass check against the stored app credentials. The
 * subscription and ban paths resolve the caller through currentImUser, so they only succeed with a
 * token issued by register. Subscribing stores a ChannelUser row and notifies ImMessageMonitor,
 * and unsubscribing reverses both.
 */
package com.brimerex.zim;

import com.brimerex.base.BaseService;
import com.brimerex.base.util.Kv;
import com.brimerex.zim.bean.ImBean;
import com.brimerex.zim.bean.SubscribeBean;
import com.brimerex.zim.entity.AppInfo;
import com.brimerex.zim.entity.ChannelUser;
import com.brimerex.zim.entity.ImUser;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import net.tccn.zhub.Lock;
import net.tccn.zhub.RpcResult;

import org.redkale.net.http.RestMapping;
import org.redkale.net.http.RestService;
import org.redkale.service.RetResult;
import org.redkale.source.ColumnValue;
import org.redkale.source.FilterBean;
import org.redkale.source.FilterNode;
import org.redkale.source.Flipper;
import org.redkale.util.AnyValue;
import org.redkale.util.Comment;
import org.redkale.util.TypeToken;
import org.redkale.util.Utility;

/**
 * IM account management and channel subscription
 *
 */
@RestService(name = "im_account", comment = "\u8d26\u53f7\u670d\u52a1")
public class ImAccountService extends BaseService {


    /**
     * Told about each subscription added or removed here: after the insert in subscribe, and
     * before the delete in unsubscribe.
     */
    @Resource
    protected ImMessageMonitor messageMonitor;

    @Override
    public void init(AnyValue config) {
        super.init(config);
        // Runs off the init thread. The counter holds the current maximum, so register's incr
        // yields max plus one: a stored max of 10234 gives next id 10235, and an empty table seeds
        // 10000 so the first id is 10001.
        CompletableFuture.runAsync(() -> {
//seed the userid counter from the highest stored userid
            List<Serializable> list = zimSource.queryColumnList("userid", ImUser.class, new Flipper(1, "userid DESC"), (FilterBean) null);
            int userid = 10000;
            if (!list.isEmpty()) {
                userid = Kv.toAs(list.get(0), int.class);
            }
            redisCache.setLongAsync("im:max-userid", userid);
        });

//register
        zhub.rpcSubscribe("im:account-register", new TypeToken<ImBean>() {
        }, r -> {
            ImBean bean = r.getValue();
            RetResult<Kv> result = register(bean);
            // Every RPC handler here follows this shape: a failed RetResult becomes an RPC error
            // carrying its retinfo, otherwise the result payload is rendered back.
            if (!result.isSuccess()) return r.retError(result.getRetinfo());
            return r.render(result.getResult());
        });
//get token
        zhub.rpcSubscribe("im:account-token", new TypeToken<ImBean>() {
        }, r -> {
            ImBean bean = r.getValue();
            RetResult<Kv> result = getToken(bean);
            if (!result.isSuccess()) return r.retError(result.getRetinfo());
            return r.render(result.getResult());
        });
//subscribe channel
        zhub.rpcSubscribe("im:subscribe", new TypeToken<SubscribeBean>() {
        }, r -> {
            SubscribeBean bean = r.getValue();
            RetResult result = subscribe(bean);
            if (!result.isSuccess()) return r.retError(result.getRetinfo());
            return r.render(result.getResult());
        });
//unsubscribe channel
        zhub.rpcSubscribe("im:unsubscribe", new TypeToken<SubscribeBean>() {
        }, r -> {
            SubscribeBean bean = r.getValue();
            RetResult result = unsubscribe(bean);
            if (!result.isSuccess()) return r.retError(result.getRetinfo());
            return r.render(result.getResult());
        });
//ban talking
        zhub.rpcSubscribe("im:banned-talk", new TypeToken<SubscribeBean>() {
        }, r -> {
            SubscribeBean bean = r.getValue();
            String imtoken = bean.getImtoken();
            ImUser user = currentImUser(imtoken);
            if (user == null) return r.retError("imtoken invalid");
            int userid = user.getUserid();
            // The ban is stored twice: the row status becomes STATUS_FREEZE_ACTIVE, and the bit at
            // offset userid in the Redis bitmap im:banned-talk is set, so userid 10235 flips bit
            // 10235.
            zimSource.updateColumn(ImUser.class, userid, ColumnValue.create("status", ImUser.STATUS_FREEZE_ACTIVE));
            redisCache.setBit("im:banned-talk", userid, true);
            return r.render();
        });
//lift talking ban
        zhub.rpcSubscribe("im:unbanned-talk", new TypeToken<SubscribeBean>() {
        }, r -> {
            SubscribeBean bean = r.getValue();
            String imtoken = bean.getImtoken();
            ImUser user = currentImUser(imtoken);
            if (user == null) return r.retError("imtoken invalid");
            int userid = user.getUserid();
            // Lifting the ban writes status 10 and clears the same bit.
            zimSource.updateColumn(ImUser.class, userid, ColumnValue.create("status", 10));
            redisCache.setBit("im:banned-talk", userid, false);
            return r.render();
        });
    }

    @Comment("\u83b7\u53d6\u5f53\u524d\u7528\u6237ID")
    public ImUser currentImUser(String token) {
        // This is a read-through lookup: it checks the im:user-token hash first, then the imtoken
        // column, and caches a database hit. Null means no user has this token.
        ImUser user = redisCache.hget("im:user-token", token, ImUser.class);
        if (user == null) {
            user = zimSource.find(ImUser.class, FilterNode.create("imtoken", token));
            if (user != null) redisCache.hset("im:user-token", token, user);
        }
        return user;
    }

    public ImUser getImUser(ImBean bean) {
        // Matches on guserid plus appid, so the same guserid under two apps is two accounts.
        // Returns null when that pair was never registered.
        return zimSource.find(ImUser.class, FilterNode.create("guserid", bean.getGuserid()).and("appid", bean.getAppid()));
    }

    @RestMapping(name = "register", auth = false, comment = "\u83b7\u53d6\u5f53\u524d\u767b\u5f55\u7528\u6237ID")
    public RetResult<Kv> register(ImBean bean) {
//platform check
        RetResult<Kv> result = check(bean);
        if (!result.isSuccess()) return result;
        FilterNode node = FilterNode.create("guserid", bean.getGuserid()).and("appid", bean.getAppid());
        ImUser user = zimSource.find(ImUser.class, node);
        // A first registration takes a userid from the Redis counter and a fresh uuid token. A
        // repeat registration keeps the userid but rotates the token, evicting the old cache entry
        // so the old token no longer resolves from cache or database.
        if (user == null) {
            user = ImUser.buildImUser(bean.getGuserid(), bean.getAppid());
            int userid = (int) redisCache.incr("im:max-userid");
            user.setUserid(userid);
            user.setImtoken(Utility.uuid());
            zimSource.insert(user);
        } else {
            redisCache.hdel("im:user-token", user.getImtoken());
            user.setImtoken(Utility.uuid());
            zimSource.updateColumn(ImUser.class, user.getUserid(), ColumnValue.create("imtoken", user.getImtoken()));
        }
        // Both branches cache the user under its current token, so the next currentImUser call for
        // it needs no database read.
        redisCache.hset("im:user-token", user.getImtoken(), user);
        return RetResult.success(Kv.of("token", user.getImtoken()));
    }

    @RestMapping(name = "get_token", auth = false, comment = "\u83b7\u53d6\u5e73\u53f0\u8bc6\u522bToken")
    public RetResult<Kv> getToken(ImBean bean) {
//platform check
        RetResult<Kv> result = check(bean);
        if (!result.isSuccess()) return result;
        FilterNode node = FilterNode.create("appid", bean.getAppid()).and("guserid", bean.getGuserid());
        // Unlike register, this neither creates the account nor rotates the token; it returns
        // whatever token is stored for the appid and guserid pair.
        Serializable imtoken = zimSource.findColumn(ImUser.class, "imtoken", node);
        return RetResult.success(Kv.of("token", imtoken));
    }

//---------------------------------------subscription----------------------------------------

    @RestMapping(name = "subscribe", auth = false, comment = "\u7ed9\u7528\u6237\u8ba2\u9605\u9891\u9053\u4fe1\u606f")
    public RetResult subscribe(SubscribeBean bean) {
        ImUser user = currentImUser(bean.getImtoken());
        if (user == null) return retError("imtoken invalid");
        int userid = user.getUserid();
        // A per-user lock wraps the exists-then-insert pair, so two concurrent subscribe calls for
        // one user cannot both pass the check and insert duplicate rows.
        Lock lock = zhub.lock("im:channel-create:" + userid, 500);
        try {
            FilterNode node = FilterNode.create("appid", user.getAppid())
                    .and("channeltype", bean.getChanneltype())
                    .and("channelvalue", bean.getChannelvalue())
                    .and("userid", userid);
            // An existing subscription is left untouched and the call still reports success, so
            // repeating it changes nothing.
            if (!zimSource.exists(ChannelUser.class, node)) {
                ChannelUser record = ChannelUser.buildChannelUser(userid, user.getAppid(), bean);
                zimSource.insert(record);
                messageMonitor.subscribeChannel(userid, record.buildChannelid(), true);
            }
        } finally {
            lock.unLock();
        }
        return RET_SUCCESS;
    }

    @RestMapping(name = "unsubscribe", auth = false, comment = "\u53d6\u6d88\u9891\u9053\u8ba2\u9605")
    public RetResult unsubscribe(SubscribeBean bean) {
        ImUser user = currentImUser(bean.getImtoken());
        if (user == null) return retError("imtoken invalid");
        int userid = user.getUserid();
        // The channel id joins appid, channeltype and channelvalue with dashes: appid a1, type 2
        // and value 100 give a1-2-100.
        String channelid = user.getAppid() + "-" + bean.getChanneltype() + "-" + bean.getChannelvalue();
        // There is no lock and no existence check. The monitor is told first, and the delete runs
        // and success is returned even when nothing was subscribed.
        messageMonitor.subscribeChannel(userid, channelid, false);
        FilterNode node = FilterNode.create("appid", user.getAppid())
                .and("channeltype", bean.getChanneltype())
                .and("channelvalue", bean.getChannelvalue())
                .and("userid", userid);
        zimSource.delete(ChannelUser.class, node);
        return RET_SUCCESS;
    }

    @Comment("\u5e73\u53f0\u5b89\u5168\u6821\u9a8c")
    public RetResult check(ImBean bean) {
        // Passes only when an AppInfo row has this exact appid and appsecret with status 10. Any
        // other status fails the same way as a wrong secret.
        FilterNode node = FilterNode.create("appid", bean.getAppid()).and("appsecret", bean.getAppsecret()).and("status", 10);
        if (!zimSource.exists(AppInfo.class, node)) {
            return retError("\u5e73\u53f0\u4fe1\u606f\u6821\u9a8c\u5931\u8d25");
        }
        return RET_SUCCESS;
    }

//---------------------------------------RPC tests--------------------------------------------------

    //------------------------------------------------
    @RestMapping(name = "test_account_register", auth = false, comment = "rpc\u6d4b\u8bd5")
    public RpcResult testAccountRegister(ImBean bean) {
        // These test endpoints send the bean through zhub to the matching topic, so each call
        // reaches the handler registered in init rather than the method directly.
        return zhub.rpc("im:account-register", bean);
    }

    @RestMapping(name = "test_account_token", auth = false, comment = "rpc\u6d4b\u8bd5")
    public RpcResult testAccountToken(ImBean bean) {
        return zhub.rpc("im:account-token", bean);
    }

    //------------------------------------------------
    @RestMapping(name = "test_subscribe", auth = false, comment = "rpc\u6d4b\u8bd5")
    public RpcResult testSubscribe(SubscribeBean bean) {
        return zhub.rpc("im:subscribe", bean);
    }

    @RestMapping(name = "test_unsubscribe", auth = false, comment = "rpc\u6d4b\u8bd5")
    public RpcResult testUnsubscribe(SubscribeBean bean) {
        return zhub.rpc("im:unsubscribe", bean);
    }
}
