/*
 * Exercises the account HTTP endpoints and bus RPCs of the running service, each test on its own
 * platform appid, and checks the replies and then the imuser and channeluser rows directly in
 * MariaDB. It covers registration and token renewal, token lookup, the appsecret check, channel
 * subscription with its bus event, the test_ endpoints, and the talk ban kept both as a user
 * status and as a Redis bit.
 */
package com.brimerex.zim;

import com.brimerex.base.util.Kv;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.tccn.zhub.RpcResult;

import org.junit.jupiter.api.Test;
import org.redkale.convert.json.JsonObject;
import org.redkale.util.TypeToken;

import static org.junit.jupiter.api.Assertions.*;

class ImAccountTest extends ImTestBase {

    @Test
    void registerCountsUseridsAndRenewsToken() throws Exception {
        String t1 = token("g1");
        String t2 = token("g2");
        assertNotEquals(t1, t2);
        // Users get consecutive userids: g2 registered right after g1 must get g1's id plus one.
        assertEquals(userid("g1") + 1, userid("g2"));
        // Registering g1 again must issue a new token and keep a single row, after which the old
        // token t1 can no longer subscribe.
        String t3 = token("g1");
        assertNotEquals(t1, t3);
        assertFalse(post("subscribe", channel(t1, "7")).getBoolean("success"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM imuser WHERE appid = ? AND guserid = ?", appid, "g1"));
        assertEquals(t3, sql("SELECT imtoken FROM imuser WHERE appid = ? AND guserid = ?", appid, "g1"));
    }

    @Test
    void getTokenAnswersTheStoredToken() throws Exception {
        String t = token("g1");
        assertEquals(t, post("get_token", account("g1")).getJsonObject("result").getString("token"));
    }

    @Test
    void wrongAppsecretFailsThePlatformCheck() throws Exception {
        JsonObject r = post("register", account("g1").set("appsecret", "wrong"));
        assertFalse(r.getBoolean("success"));
        assertNotEquals(0, r.getInt("retcode"));
        // A failed check must write nothing, so the platform has no users.
        assertEquals(0L, sql("SELECT COUNT(*) FROM imuser WHERE appid = ?", appid));
        assertFalse(post("get_token", account("g1").set("appsecret", "wrong")).getBoolean("success"));
    }

    @Test
    void subscribeKeepsOneRowAndBroadcastsUnsubscribeDropsIt() throws Exception {
        String t = token("g1");
        CompletableFuture<Kv<String, String>> event = new CompletableFuture<>();
        // The listener is added before subscribing so that the event cannot be missed; it matches
        // only this test's channelid, appid followed by "-room-" and the channel value.
        zhub.subscribe("im:channel", new TypeToken<Kv<String, String>>() {
        }, kv -> {
            if (kv.get("channelid").equals(appid + "-room-7")) event.complete(kv);
        });
        assertTrue(post("subscribe", channel(t, "7")).getBoolean("success"));
        // A repeated subscribe still succeeds but must not add a second channeluser row.
        assertTrue(post("subscribe", channel(t, "7")).getBoolean("success"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM channeluser WHERE appid = ? AND userid = ? AND channelvalue = ?", appid, userid("g1"), "7"));
        Kv<String, String> kv = event.get(5, TimeUnit.SECONDS);
        assertEquals("subscribe", kv.get("type"));
        assertEquals(userid("g1"), kv.getInt("userid"));
        assertTrue(post("unsubscribe", channel(t, "7")).getBoolean("success"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM channeluser WHERE appid = ?", appid));
        // Drops the listener so later tests do not collect its events.
        zhub.unsubscribe("im:channel");
    }

    @Test
    void testEndpointsAnswerThroughTheBus() throws Exception {
        // The test_ endpoints answer with retcode 0 on success and a non-zero retcode on a wrong
        // appsecret.
        JsonObject r = post("test_account_register", account("g1"));
        assertEquals(0, r.getInt("retcode"));
        String t = r.getJsonObject("result").getString("token");
        assertEquals(t, sql("SELECT imtoken FROM imuser WHERE appid = ? AND guserid = ?", appid, "g1"));
        assertEquals(t, post("test_account_token", account("g1")).getJsonObject("result").getString("token"));
        assertNotEquals(0, post("test_account_token", account("g1").set("appsecret", "wrong")).getInt("retcode"));
        assertEquals(0, post("test_subscribe", channel(t, "8")).getInt("retcode"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM channeluser WHERE appid = ?", appid));
        assertEquals(0, post("test_unsubscribe", channel(t, "8")).getInt("retcode"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM channeluser WHERE appid = ?", appid));
    }

    @Test
    void bannedTalkSetsStatusAndBit() throws Exception {
        String t = token("g1");
        int userid = userid("g1");
        // The ban is called over the bus with only the imtoken; status 41 marks a banned user and
        // 10 a normal one, and bit userid of im:banned-talk follows it.
        RpcResult r = zhub.rpc("im:banned-talk", Kv.of("imtoken", t));
        assertEquals(0, r.getRetcode());
        assertEquals(41, ((Number) sql("SELECT status FROM imuser WHERE userid = ?", userid)).intValue());
        assertTrue(redis.getBit("im:banned-talk", userid));
        assertEquals(0, zhub.rpc("im:unbanned-talk", Kv.of("imtoken", t)).getRetcode());
        assertEquals(10, ((Number) sql("SELECT status FROM imuser WHERE userid = ?", userid)).intValue());
        assertFalse(redis.getBit("im:banned-talk", userid));
    }
}
