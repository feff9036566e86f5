package net.tccn.zhub;

import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.redkale.annotation.AutoLoad;
import org.redkale.annotation.Priority;
import org.redkale.convert.json.JsonConvert;
import org.redkale.service.Service;
import org.redkale.util.AnyValue;
import org.redkale.util.TypeToken;
import org.redkale.util.Utility;

/**
 * Stand-in for the zhub bus client: topics, RPCs and locks handed on to Redis through Redisson.
 * Loaded as service "zhub"; property address, e.g. redis://127.0.0.1:6379. Values travel as JSON.
 */
@AutoLoad(false)
@Priority(1000) // init before the services that use it
public class ZHubClient implements Service {

    public static final int RPC_TIMEOUT_SECONDS = 10;

    protected final JsonConvert convert = JsonConvert.root();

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

    public void publish(String topic, Object value) {
        topic(topic).publish(convert.convertTo(value));
    }

    public void broadcast(String topic, Object value) {
        publish(topic, value);
    }

    public <T> void subscribe(String topic, TypeToken<T> type, Consumer<T> consumer) {
        subscribe(topic, type.getType(), consumer);
    }

    public void unsubscribe(String topic) {
        topic(topic).removeAllListeners();
    }

    // the handler's answer goes back on the caller's reply topic
    public <T> void rpcSubscribe(String topic, TypeToken<T> type, Function<Rpc<T>, RpcResult> handler) {
        Type rpcType = TypeToken.createParameterizedType(null, Rpc.class, type.getType());
        this.<Rpc<T>>subscribe(topic, rpcType, rpc -> publish(rpc.getRuk(), handler.apply(rpc)));
    }

    public RpcResult rpc(String topic, Object value) {
        Rpc<Object> rpc = new Rpc<>();
        rpc.setRuk(topic + ":back:" + Utility.uuid());
        rpc.setValue(value);
        CompletableFuture<RpcResult> future = new CompletableFuture<>();
        subscribe(rpc.getRuk(), RpcResult.class, future::complete);
        try {
            publish(topic, rpc);
            return future.get(RPC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            return rpc.retError("rpc " + topic + " failed: " + e);
        } finally {
            unsubscribe(rpc.getRuk());
        }
    }

    // held until unLock() or timeout seconds
    public Lock lock(String key, int timeout) {
        RLock rlock = client.getLock(key);
        rlock.lock(timeout, TimeUnit.SECONDS);
        return new Lock(rlock);
    }

    private <T> void subscribe(String topic, Type type, Consumer<T> consumer) {
        topic(topic).addListener(String.class, (channel, msg) -> consumer.accept(convert.convertFrom(type, msg)));
    }

    private RTopic topic(String topic) {
        return client.getTopic(topic, StringCodec.INSTANCE);
    }
}
