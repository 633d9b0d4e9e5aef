/*
 * Wraps one ReentrantLock so the same thread may lock it again; each lock needs a matching unlock,
 * and the id argument is ignored.
 */
package im.getsocial.sdk.core.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock that is re-entrant per thread. The id only labels the call site.
 */
public class TransferableLock {

    private final ReentrantLock lock = new ReentrantLock();

    public void lock(String id) {
        lock.lock();
    }

    public void unlock(String id) {
        lock.unlock();
    }
}
