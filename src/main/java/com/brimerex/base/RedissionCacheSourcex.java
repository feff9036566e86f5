/*
 * Wraps one Redisson client as the Redis cache of the services: init reads properties.address from
 * the service config and connects to a single server, and destroy shuts the client down, so every
 * other method needs init to have run first. Counters are Redis atomic longs, flags are bit sets,
 * and hashes are opened with a string codec so that each field holds text: objects are stored as
 * JSON through the root JsonConvert, longs as decimal strings.
 */
package com.brimerex.base;

import java.util.concurrent.CompletableFuture;

import org.redisson.Redisson;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.redkale.annotation.AutoLoad;
import org.redkale.annotation.Priority;
import org.redkale.convert.json.JsonConvert;
import org.redkale.service.Service;
import org.redkale.util.AnyValue;

/**
 * Redis cache on Redisson, loaded as service "redis"; property address, e.g. redis://127.0.0.1:6379.
 * Hash values are stored as JSON text.
 */
@AutoLoad(false)
@Priority(1000) // init before the services that use it
public class RedissionCacheSourcex implements Service {

    protected RedissonClient client;

    @Override
    public void init(AnyValue conf) {
        Config config = new Config();
        config.useSingleServer().setAddress(conf.getAnyValue("properties").getValue("address"));
        client = Redisson.create(config);
    }

    @Override
    public void destroy(AnyValue conf) {
        client.shutdown();
    }

    public CompletableFuture<Void> setLongAsync(String key, long value) {
        return client.getAtomicLong(key).setAsync(value).toCompletableFuture();
    }

    public long incr(String key) {
        // A missing key starts from 0, so the first call returns 1.
        return client.getAtomicLong(key).incrementAndGet();
    }

    public void setBit(String key, long offset, boolean value) {
        client.getBitSet(key).set(offset, value);
    }

    public boolean getBit(String key, long offset) {
        return client.getBitSet(key).get(offset);
    }

    public <T> T hget(String key, String field, Class<T> type) {
        String value = map(key).get(field);
        // A missing field gives null, not an empty object.
        return value == null ? null : JsonConvert.root().convertFrom(type, value);
    }

    public void hset(String key, String field, Object value) {
        map(key).fastPut(field, JsonConvert.root().convertTo(value));
    }

    public void hdel(String key, String field) {
        map(key).fastRemove(field);
    }

    public long hgetLong(String key, String field, long defValue) {
        String value = map(key).get(field);
        // A missing field gives defValue; a field written by hset with a non-numeric JSON value
        // makes parseLong throw NumberFormatException.
        return value == null ? defValue : Long.parseLong(value);
    }

    public void hsetLong(String key, String field, long value) {
        map(key).fastPut(field, String.valueOf(value));
    }

    /**
     * Both kinds of hash access share this codec, so a field written by hsetLong reads the same
     * through hget as a JSON number.
     */
    private RMap<String, String> map(String key) {
        return client.getMap(key, StringCodec.INSTANCE);
    }
}
