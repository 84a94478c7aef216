/*
 * Lazily creates the only ServerThreadPoolManager, using double-checked locking on the class;
 * ServerThread releases itself here after each job.
 */
package com.selnevio.thread;

public class ServerThreadPoolManager extends PoolManager {
	private static ServerThreadPoolManager instance;

	private ServerThreadPoolManager() throws NotCreateException {
	}

	public static ServerThreadPoolManager getInstance()
			throws NotCreateException {
		if (instance == null) {
			synchronized (ServerThreadPoolManager.class) {
				if (instance == null) {
					instance = new ServerThreadPoolManager();
				}
			}
		}
		return instance;
	}

}
