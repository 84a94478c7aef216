/*
 * Keeps workers in two vectors. getThreadObject reuses the oldest parked worker or creates a
 * numbered one, and records it in usedPool. release moves it back to freePool, and destroyAll
 * empties both pools and stops every worker. All pool changes happen under the instance lock.
 */
package com.selnevio.thread;

import java.util.Vector;

/**
 * Pool of tile workers. getThreadObject hands out a parked worker (or a new one) and moves it to
 * usedPool; release moves it back to the free pool when its job is done.
 */
public class PoolManager {
	public Vector freePool = new Vector();
	public Vector usedPool = new Vector();
	/**
	 * Grows by one for each created worker and is never lowered, so worker numbers are not reused.
	 */
	private int count = 0;

	protected PoolManager() throws NotCreateException {
	}

	/**
	 * A new worker is started right away; it parks until notifyThread() hands it a job.
	 */
	protected ThreadObject createThreadObject() throws NotCreateException {
		return new ServerThread(count++);
	}

	public synchronized ThreadObject getThreadObject() throws NotCreateException {
		ThreadObject to;
		if (freePool.size() > 0) {
			to = (ThreadObject) freePool.remove(0);
		} else {
			to = createThreadObject();
		}
		usedPool.addElement(to);
		return to;
	}

	public synchronized void release(ThreadObject to) {
		usedPool.removeElement(to);
		// The check stops a worker from appearing twice in freePool when release is called again
		// for it.
		if (!freePool.contains(to)) {
			freePool.addElement(to);
		}
	}

	/**
	 * Stops every worker, used or free, and empties both pools.
	 */
	public void destroyAll() {
		Vector all = new Vector();
		synchronized (this) {
			all.addAll(usedPool);
			all.addAll(freePool);
			usedPool.clear();
			freePool.clear();
		}
		// The stop calls run after the lock is dropped, so a concurrent release or getThreadObject
		// does not wait for them.
		for (int i = 0; i < all.size(); i++) {
			((ServerThread) all.get(i)).stop();
		}
	}
}
