/*
 * Abstract lifecycle of create, wait, notify and destroy that ServerThread implements.
 */
package com.selnevio.thread;

abstract public class ThreadObject {
	abstract public void create() throws NotCreateException;

	abstract public void destroy();

	abstract public void waitThread();

	abstract public void notifyThread();

}
