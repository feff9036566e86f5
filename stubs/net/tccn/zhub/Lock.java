package net.tccn.zhub;

import org.redisson.api.RLock;

/**
 * Stand-in for the zhub bus lock: a Redisson lock held in Redis.
 */
public class Lock {

    private final RLock rlock;

    Lock(RLock rlock) {
        this.rlock = rlock;
    }

    public void unLock() {
        rlock.unlock();
    }
}
