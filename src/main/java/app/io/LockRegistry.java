/*
 * Hands out one shared ReentrantLock per name. computeIfAbsent creates the lock atomically on the
 * first request, so concurrent callers with the same name always get the same lock. Locks are
 * never removed.
 */
package app.io;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per name (a device address, "sendBuffer", ...), created on first use.
 */
public class LockRegistry {
    private static final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<>();

    public static Lock lockFor(String name) {
        return locks.computeIfAbsent(name, k -> new ReentrantLock());
    }
}
