/*
 * Worker thread that fetches and shows one map tile at a time, then parks until handed another. In
 * NETWORK mode it downloads the bytes from the data manager's current URL plus the tile's path and
 * name, checks that they decode to a Bitmap, caches them in the map's file storage, then sets and
 * draws the tile. In FILE mode it decodes bytes the tile already holds. Between steps, check()
 * aborts a stopped or stale job by throwing. Every job, whether it succeeds or fails, ends in
 * disconnect(), which releases the worker to ServerThreadPoolManager and waits on lockObject until
 * notifyThread().
 */
package com.selnevio.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnevio.data.DataMng;
import com.selnevio.map.MMap;
import com.selnevio.map.Tile;
import com.selnevio.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerThread extends ThreadObject implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(PoolManager.class);
	private static final boolean DEBUG = false;
	/**
	 * Values for mode, chosen through setMode; run() picks its branch from them.
	 */
	public static final int NETWORK = 1;
	public static final int FILE = 2;
	public static final int DBMS = 3;
	public Tile tile;
	public int mode = NETWORK;
	private String trId = "";
	private boolean isRun;
	private Thread runner;
	InputStream in = null;
	OutputStream out = null;
	/**
	 * Reused by copy() for each read of up to 1024 bytes.
	 */
	byte[] buffer = new byte[1024];
	boolean runMode = false;
	HttpURLConnection http = null;
	InputStream httpInput = null;
	/**
	 * Set through setStopMode and read by check(). Once true, the running job throws at its next
	 * check; disconnect() resets it to false.
	 */
	volatile Boolean stopMode = false;
	long stopStartT = 0;

	HttpGet httpRequest = null;
	HttpClient httpclient = null;
	HttpResponse response = null;
	HttpEntity entity = null;
	BufferedHttpEntity bufHttpEntity = null;
	InputStream input = null;
	MMap map;
	DataMng mng = null;
	public int id = 0;

	long startTime = 0;

	/**
	 * run() holds this monitor for a whole job; waitThread and notifyThread wait and notify on it.
	 */
	private Object lockObject;

	/**
	 * id appears only in log lines and exception messages.
	 */
	ServerThread(int i) {
		this.id = i;
		lockObject = new Object();
	}

	private void init() {

	}

	/**
	 * Once a stop is pending, later calls return true and change neither the flag nor the
	 * timestamp. Otherwise the call records the time and stores mode, so setStopMode(false) just
	 * refreshes stopStartT.
	 */
	public boolean setStopMode(Boolean mode) {
		if (this.stopMode) {
			return this.stopMode;
		} else { // 멀티쓰레드인 경우 중간에 호출됨으로 동기화 시켜줌.
			synchronized (this) {
				this.stopStartT = System.currentTimeMillis();
				this.stopMode = mode;
				return this.stopMode;
			}
		}
	}

	public void setTile(Tile tile, MMap map) {
		this.tile = tile;
		this.map = map;
	}

	public void setTile(Tile tile, MMap map, DataMng mng) {
		this.tile = tile;
		this.map = map;
		this.mng = mng;

	}

	public byte[] tileLoad(String query) throws Exception {
		byte[] data = null;
		try {
			System.out.println("http connect  id = " + id);
			return data;
		} catch (Exception e) {
			throw e;

		}
	}

	/**
	 * Fails when a stop is requested, no tile is set, or the tile's downMode no longer matches the
	 * map's current data mode. run() calls this between steps so a stale job is dropped before it
	 * caches or draws.
	 */
	public void check() throws Exception {
		if (stopMode || tile == null) {
			throw new IllegalStateException("check IllegalStateException id="
					+ id);
		}

		if (tile.downMode != map.data.getMode()) {

			throw new IllegalStateException("check IllegalStateException id="
					+ id);
		}

	}

	/**
	 * Copies until read returns -1 and neither flushes nor closes either stream.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException {
		int read = 0;

		while (true) {
			read = in.read(buffer);
			if (read == -1) {
				return;
			}
			out.write(buffer, 0, read);
		}

	}

	/**
	 * Creates TILE_PATH_FILE + tile.path if missing and overwrites tile.name there rather than
	 * appending.
	 */
	void saveFile(byte[] someData) throws IOException {
		File filePath = new File(map.TILE_PATH_FILE + tile.path);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		OutputStream output = new BufferedOutputStream(new FileOutputStream(
				map.TILE_PATH_FILE + tile.path + "/" + tile.name, false), StreamUtils.IO_BUFFER_SIZE);
		output.write(someData);
		output.flush();
		output.close();
	}

	/**
	 * The array is sized from file.length() cast to int.
	 */
	byte[] readFile(File file) throws IOException {

		InputStream reader = new BufferedInputStream(new FileInputStream(file),
				StreamUtils.IO_BUFFER_SIZE);

		long len = file.length();
		byte[] data = new byte[(int) len];

		reader.read(data);
		reader.close();
		return data;
	}

	public void setMode(int mode) {

		this.mode = mode;
	}

	public void run() {
		while (isRun) {
			synchronized (lockObject) {
				startTime = System.currentTimeMillis();

				byte[] data = null;

				try {

					if (this.tile != null) {
						if (mode == NETWORK) {

							String urlStr = map.getDataMng().getCurUrl()
									+ tile.path + "/" + tile.name;

							urlStr = map.getDataMng().getCurUrl() + tile.path
									+ "/" + tile.name;

							URL url = new URL(urlStr);
							check();
							http = (HttpURLConnection) url.openConnection();

							http.setRequestMethod("GET");
							http.setUseCaches(false);
							check();
							ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

							check();
							long stime1 = System.currentTimeMillis();
							// The request goes out here; the time spent is printed per thread.
							this.input = http.getInputStream();
							System.out.println("thread id=" + id
									+ ", getInputStream time="
									+ (System.currentTimeMillis() - stime1));

							check();

							this.in = new BufferedInputStream(this.input, StreamUtils.IO_BUFFER_SIZE);
							check();
							this.out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
							check();
							StreamUtils.copy(this.in, this.out);

							check();

							// Flushing the buffered wrapper pushes its remaining bytes into
							// dataStream; without it toByteArray could miss up to IO_BUFFER_SIZE
							// trailing bytes.
							this.out.flush();
							check();
							dataStream.flush();
							check();
							data = dataStream.toByteArray();

							check();
							// Decoding validates the payload: a null result throws, so the bytes
							// are neither cached nor drawn.
							Bitmap img = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							if (img == null) {
								throw new IOException("not an image id=" + id);
							}
							check();
							// The cache key truncates the envelope corner, e.g. level 3, minX
							// 1234.7, minY 567.2 gives "3_1234_567".
							map.fileStorage.writeData(
									tile.level + "_" + (int) tile.env.getMinX()
											+ "_" + (int) tile.env.getMinY(),
									data);

							check();
							tile.img = img;
							tile.setSuccessDown(true);

							map.drawTile(tile);
						} else if (mode == FILE) {

							// tile.data must already hold the encoded image bytes.
							Bitmap img = BitmapFactory.decodeByteArray(
									tile.data, 0, tile.data.length);

							if (img != null) {
								tile.img = img;
								map.drawTile(tile);
							}
							
							// Unlike the network branch, a mode change here only skips caching and
							// raises nothing.
							if (tile.downMode == map.data.getMode()) {
								map.fileStorage.writeData(
										tile.level + "_" + (int) tile.env.getMinX() + "_"
												+ (int) tile.env.getMinY(), tile.data);
							}
						} else if (mode == DBMS) {

						}
					} else {
						System.out.println("run() this.tile is null");
					}
					this.tile = null;// 상위에 더이상 작업이 없음 표시
					// disconnect() ends in waitThread(), which blocks inside this synchronized
					// block; wait releases lockObject until notified, then the loop runs the next
					// tile set through setTile.
					disconnect();
					Thread.yield();
				} catch (Exception e) {
					e.printStackTrace();

					this.tile = null;
					disconnect();
				}
			}// syncronized
		}
		System.out.println("thread end");
	}

	/**
	 * Any exception stops the remaining close steps and is logged with the elapsed time. The
	 * fields are not cleared, so later calls act on the same objects again.
	 */
	public void closeConnect() {
		long stime = System.currentTimeMillis();
		try {
			if (this.httpRequest != null) {
				System.out.println("thread id=" + id
						+ ", httpRequest.abort()");
				this.httpRequest.abort();
			}
			if (this.httpclient != null) {
				System.out.println("thread id=" + id
						+ ", httpclient().shutdown()");
				this.httpclient.getConnectionManager().shutdown();
			}
			if (this.http != null) {
				if (this.input != null) {
					this.http.disconnect();
				}

			}
			if (this.in != null) {
				this.in.close();
			}
			if (this.out != null) {
				this.out.close();
			}
		} catch (Exception e) {
			System.out.println("closeConnect e=" + e.toString()
					+ "closeConnect time = "
					+ (System.currentTimeMillis() - stime));
		}
	}

	/**
	 * The order is: close streams, clear the tile, reset stopMode, return to the pool, then block.
	 * Errors from release or waiting are ignored.
	 */
	private void disconnect() {
		try {
			this.closeConnect();
			this.tile = null;
		} catch (Exception e) {
						
		} finally {
			try {
				synchronized (this) {
					this.stopMode = false;
				}
				ServerThreadPoolManager.getInstance().release(this);
				waitThread();// 자원 해제
			} catch (Exception e1) {
			}

		}
	}

	// /////////////////////////// Thread Method /////////////////////////////
	public void start() {
		// The first call creates and starts the thread; later calls only wake the parked worker.
		if (runner == null) {
			runner = new Thread(this, "Server Receiver");
			isRun = true;
			runner.start();
		} else {
			notifyThread();
		}
	}

	/**
	 * Clears isRun so the loop exits, interrupts any wait, and joins for at most one second.
	 */
	public void stop() {
		if (runner != null) {
			isRun = false;
			runner.interrupt();
			try {
				runner.join(1000);
			} catch (Exception e) {
			}
			runner = null;
		}
	}

	public void create() throws NotCreateException {
		waitThread();
	}

	/**
	 * Object.wait needs the caller to hold lockObject's monitor; run() meets this through
	 * disconnect(). Interruption and any other exception are ignored.
	 */
	public void waitThread() {
		try {
			if (this.stopStartT != 0) {
				stopStartT = 0;
			}
			this.lockObject.wait();
		} catch (Exception e) {

		}
	}

	/**
	 * If no thread exists yet, this also starts one.
	 */
	public void notifyThread() {
		synchronized (this.lockObject) {
			this.lockObject.notify();
		}
		if (runner == null) {
			start();
		}
	}

	@Override
	public void destroy() {
		this.disconnect();
		this.stop();
	}

	/**
	 * skip keeps calling the wrapped stream until n bytes are skipped or a call skips 0, e.g.
	 * n=100 with calls skipping 60 and then 40 returns 100, but with 60 and then 0 returns 60.
	 */
	public class PatchInputStream extends FilterInputStream {
		public PatchInputStream(InputStream in) {
			super(in);
		}

		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				if (_m == 0L) {
					break;
				}
				m += _m;
			}
			return m;
		}
	}

}
