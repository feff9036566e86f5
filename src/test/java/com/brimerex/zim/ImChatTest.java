/*
 * Drives the chat WebSocket with real clients of the running service: friend messages delivered,
 * echoed and stored, offline messages pulled on the next connect, channel messages fanned out to
 * the other subscribers, swear word and ban tips, and messages sent in over the bus. Each client
 * message is a JSON envelope keyed by its kind whose mck comes back in the echo, and
 * friendmessage.status gives the delivery state: 10 once delivered, 20 while the receiver is
 * offline.
 */
package com.brimerex.zim;

import com.brimerex.base.util.Kv;

import net.tccn.zhub.RpcResult;

import org.junit.jupiter.api.Test;
import org.redkale.convert.json.JsonObject;

import static org.junit.jupiter.api.Assertions.*;

class ImChatTest extends ImTestBase {

    /**
     * Friend messages name the receiver by platform guserid; room() names a channel by type and
     * value instead.
     */
    static Kv friend(String mck, String guserid) {
        return Kv.of("mck", mck).set("guserid", guserid);
    }

    static Kv room(String mck, String value) {
        return Kv.of("mck", mck).set("channeltype", "room").set("channelvalue", value);
    }

    /**
     * Going through Number keeps the check apart from the JDBC integer type.
     */
    static Object status(String messageid) throws Exception {
        return ((Number) sql("SELECT status FROM friendmessage WHERE messageid = ?", messageid)).intValue();
    }

    @Test
    void friendIsDeliveredEchoedAndMarkedSent() throws Exception {
        Client a = Client.connect(token("A"));
        Client b = Client.connect(token("B"));
        // Connecting sets the user's bit in im:user, the online flag.
        assertTrue(redis.getBit("im:user", userid("B")));
        a.send("friend", "hello", friend("m1", "B"));
        JsonObject got = b.next();
        assertEquals("friend-text", got.getString("type"));
        assertEquals("hello", got.getJsonObject("detail").getString("content"));
        assertEquals("A", got.getJsonObject("detail").getString("sendguserid"));
        // The sender's echo carries its mck and the stored messageid.
        JsonObject echo = a.next();
        assertEquals("m1", echo.getString("mck"));
        String messageid = echo.getJsonObject("detail").getString("messageid");
        // The wait gives the status update time to land before it is checked as 10.
        Thread.sleep(1000);
        assertEquals(10, status(messageid));
        a.close();
        b.close();
    }

    @Test
    void offlineFriendMessageIsPulledOnConnectAndCloseClearsOnline() throws Exception {
        Client a = Client.connect(token("A"));
        Client b = Client.connect(token("B"));
        b.close();
        // Closing clears the online bit, so the next message stays at 20 until B reconnects and
        // pulls it, which turns it to 10.
        assertFalse(redis.getBit("im:user", userid("B")));
        a.send("friend", "later", friend("m2", "B"));
        String messageid = a.next().getJsonObject("detail").getString("messageid");
        Thread.sleep(500);
        assertEquals(20, status(messageid));
        b = Client.connect(token("B"));
        assertEquals("later", b.next().getJsonObject("detail").getString("content"));
        assertEquals(10, status(messageid));
        a.close();
        b.close();
    }

    @Test
    void channelGoesToTheOtherSubscribersOnce() throws Exception {
        Client[] c = new Client[3];
        String[] g = {"A", "B", "C"};
        for (int i = 0; i < 3; i++) {
            String t = token(g[i]);
            // Subscribing before connecting puts each socket in room 9 from the start.
            post("subscribe", channel(t, "9"));
            c[i] = Client.connect(t);
        }
        c[0].send("channel", "hi all", room("m3", "9"));
        for (int i = 1; i < 3; i++) {
            JsonObject got = c[i].next();
            assertEquals("channel-text", got.getString("type"));
            assertEquals("hi all", got.getJsonObject("detail").getString("content"));
            assertEquals("A", got.getJsonObject("detail").getString("sendguserid"));
        }
        // The sender receives only its echo, never its own message.
        assertEquals("m3", c[0].next().getString("mck"));
        assertNull(c[0].none());
        // Reconnecting B closes its older socket, so only the new client may receive from now on.
        c[1] = Client.connect(token("B")); // the older socket of B is closed
        assertNull(c[1].none());
        // C is offline when "again" is sent, so it must receive that message once on reconnect and
        // nothing more.
        c[2].close();
        c[0].send("channel", "again", room("m9", "9"));
        assertEquals("again", c[1].next().getJsonObject("detail").getString("content"));
        Thread.sleep(500);
        c[2] = Client.connect(token("C"));
        assertEquals("again", c[2].next().getJsonObject("detail").getString("content"));
        assertNull(c[2].none());
        for (Client x : c) x.close();
    }

    @Test
    void swearWordAndBanGiveTips() throws Exception {
        String t = token("A");
        Client a = Client.connect(t);
        token("B");
        a.send("friend", "you shit", friend("m4", "B"));
        // Code 3001 is the swear-word tip, answered instead of sending.
        assertEquals(3001, a.next().getInt("code"));
        a.send("channel", "you shit", room("m5", "9"));
        assertEquals(3001, a.next().getInt("code"));
        // Once banned, both kinds answer tip 3002 and nothing is stored for A; after unbanning,
        // the same friend message goes through.
        assertEquals(0, zhub.rpc("im:banned-talk", Kv.of("imtoken", t)).getRetcode());
        a.send("friend", "hello", friend("m6", "B"));
        JsonObject tip = a.next();
        assertEquals("tip", tip.getString("type"));
        assertEquals(3002, tip.getInt("code"));
        a.send("channel", "hello", room("m7", "9"));
        assertEquals(3002, a.next().getInt("code"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM friendmessage WHERE senduserid = ?", userid("A")));
        zhub.rpc("im:unbanned-talk", Kv.of("imtoken", t));
        a.send("friend", "hello", friend("m8", "B"));
        assertEquals("friend-text", a.next().getString("type"));
        a.close();
    }

    @Test
    void sendMessageThroughTheBus() throws Exception {
        String tb = token("B");
        Client b = Client.connect(tb);
        post("subscribe", channel(tb, "5")); // B's node starts delivering the channel
        Thread.sleep(500);
        Kv appinfo = Kv.of("appid", appid).set("appsecret", "s1");
        RpcResult r = zhub.rpc("im:send-message", Kv.of("content", "to B").set("appinfo", appinfo).set("messagetype", "notice").set("guserid", "B"));
        assertEquals(0, r.getRetcode());
        JsonObject got = b.next();
        assertEquals("notice", got.getString("type"));
        // Bus messages have no sending user, so sendguserid reads "0".
        assertEquals("0", got.getJsonObject("detail").getString("sendguserid"));
        // An unknown guserid N becomes a user, and the message waits at status 20 since N is
        // offline.
        assertEquals(0, zhub.rpc("im:send-message", Kv.of("content", "to new").set("appinfo", appinfo).set("guserid", "N")).getRetcode());
        Thread.sleep(500);
        assertEquals(20, ((Number) sql("SELECT status FROM friendmessage WHERE receiveuserid = ?", userid("N"))).intValue());
        assertEquals(0, zhub.rpc("im:send-message", Kv.of("content", "to room").set("appinfo", appinfo).set("receivechannel", Kv.of("channeltype", "room").set("channelvalue", "5"))).getRetcode());
        assertEquals("to room", b.next().getJsonObject("detail").getString("content"));
        // Without a guserid or a receivechannel there is no receiver, so the RPC fails.
        assertNotEquals(0, zhub.rpc("im:send-message", Kv.of("content", "nowhere").set("appinfo", appinfo)).getRetcode());
        b.close();
    }
}
