/*
 * Stand-in for the shared commons library's TokenLock: one reentrant lock per token (key), created
 * on demand and dropped when nobody holds or waits for it.
 */
package com.tordarel.commons.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TokenLock<T> {

	private static final class Entry {
		final ReentrantLock lock = new ReentrantLock();
		int users;
	}

	private final Map<T, Entry> locks = new HashMap<>();

	/**
	 * Waits until the current thread holds the lock of the token.
	 */
	public void lock(T token) throws InterruptedException {
		Entry entry;
		synchronized (locks) {
			entry = locks.computeIfAbsent(token, k -> new Entry());
			entry.users++;
		}
		try {
			entry.lock.lockInterruptibly();
		} catch (InterruptedException e) {
			release(token, entry);
			throw e;
		}
	}

	/**
	 * @return true if the lock was free and is now held by the current thread
	 */
	public boolean tryLock(T token) {
		synchronized (locks) {
			Entry entry = locks.computeIfAbsent(token, k -> new Entry());
			if (entry.lock.tryLock()) {
				entry.users++;
				return true;
			}
			if (entry.users == 0) {
				locks.remove(token);
			}
			return false;
		}
	}

	/**
	 * Releases the token's lock held by the current thread.
	 *
	 * @throws IllegalMonitorStateException if the current thread does not hold it
	 */
	public void unlock(T token) {
		Entry entry;
		synchronized (locks) {
			entry = locks.get(token);
		}
		if (entry == null || !entry.lock.isHeldByCurrentThread()) {
			throw new IllegalMonitorStateException("Lock of token " + token + " is not held by the current thread");
		}
		entry.lock.unlock();
		release(token, entry);
	}

	/**
	 * Like unlock, but does nothing when the current thread does not hold the lock (e.g. lock()
	 * was interrupted).
	 */
	public void safeUnlock(T token) {
		Entry entry;
		synchronized (locks) {
			entry = locks.get(token);
		}
		if (entry != null && entry.lock.isHeldByCurrentThread()) {
			entry.lock.unlock();
			release(token, entry);
		}
	}

	public boolean isLocked(T token) {
		synchronized (locks) {
			Entry entry = locks.get(token);
			return entry != null && entry.lock.isLocked();
		}
	}

	private void release(T token, Entry entry) {
		synchronized (locks) {
			if (--entry.users == 0 && locks.get(token) == entry) {
				locks.remove(token);
			}
		}
	}
}
