/*
 * Static helpers for local and network files: copying assets to storage, reading a stream into
 * memory, reading and writing text lines, saving a stream or URL to a file with progress
 * callbacks, listing and deleting files, and storing a bitmap as JPEG. Path arguments are joined
 * by plain string concatenation, so every directory argument must already end with a separator.
 * checkPath creates target directories before writing. The stream overload of saveFile records the
 * file being written in SharedPreperenceUtil, so that singleton must have its context set first.
 */
package com.en.oniontech.common.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.en.oniontech.common.lang.LOG;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/*
 * @File		: FileFilter.java
 * @Description	: File Utility Class
 */

public final class FileFilter
{
	/**
	 * Log tag passed to every LOG.Log_DEV call in this class.
	 */
	private static final String	TAG_NAME	= "FileFilter";

	/**
	 * Holds the streams and reported length returned by networkFileLoad; the caller owns the
	 * streams and releases them with dispose.
	 */
	public final static class NetworkFileData
	{
		public InputStream[]	inputStream;
		/**
		 * Content length taken from URLConnection.getContentLength, which is -1 when the server
		 * does not report it.
		 */
		public int				size;

		/**
		 * Closes every stream and then clears the array; an IOException is printed rather than
		 * thrown.
		 */
		public void dispose()
		{
			try
			{
				for (int idx = 0; idx < inputStream.length; idx++)
					inputStream[idx].close();

				inputStream = null;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Progress callback for saveFile: WRITING fires once per chunk with that chunk's byte count,
	 * and END fires once after the copy.
	 */
	public interface FileSaveStateListener
	{
		public static final int	WRITING	= 0x00;
		public static final int	END		= 0x01;

		public void updateState(int state, int byteSize);
	};

	/**
	 * Returns false when createFlag is set and the directory was missing, even though mkdirs has
	 * just created it. Otherwise it returns whether the path exists. For example, (true, missing
	 * dir) creates it and returns false, while (false, missing dir) only returns false.
	 */
	public static boolean checkPath(boolean createFlag, String uri)
	{
		boolean exist = true;
		File path = new File(uri);
		if ((createFlag == true) && (path.exists() == false))
		{
			LOG.Log_DEV(TAG_NAME, "Create Directory Path : " + uri);
			path.mkdirs();
			exist = false;
		}
		else
		{
			exist = path.exists();
		}
		path = null;

		return exist;
	}

	// The exist flag is not consulted; only the target file's existence decides whether to copy.
	private static void doFileCopy(boolean exist, InputStream is, String uri) throws FileNotFoundException, IOException
	{
		// An existing target is never overwritten; only a missing file is written.
		if (checkPath(false, uri) == false)
		{
			File f = new File(uri);
			OutputStream os = new FileOutputStream(f);
			int size;

			// The buffer is sized from is.available(), so the copy reads in chunks of that size.
			byte[] buff = new byte[size = is.available()];
			int len = 0;

			LOG.Log_DEV(TAG_NAME, "File : " + uri + ", Memory : " + size + "byte");

			while ((len = is.read(buff)) > 0)
			{
				os.write(buff, 0, len);
			}

			os.flush();
			os.close();
			buff = null;
		}
		else
		{
			LOG.Log_DEV(TAG_NAME, uri + " is Exist~~~~");
		}
	}

	/**
	 * localPath is created if absent, and the asset is written to localPath + filename only if
	 * that file does not exist yet.
	 */
	public static void copyFromAssetsFileToSdCard(AssetManager assets, String assetName, String localPath, String filename) throws IOException
	{
		boolean exist = FileFilter.checkPath(true, localPath);

		InputStream is = assets.open(assetName);

		try
		{
			doFileCopy(exist, is, localPath + filename);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Copies each entry listed directly under assetPath; asset names are joined with "/", but
	 * target names are appended to localPath as is.
	 */
	public static void copyFromAssetsFolderToSdCard(AssetManager assets, String assetPath, String localPath) throws IOException
	{
		boolean exist = FileFilter.checkPath(true, localPath);

		String[] files = assets.list(assetPath);
		LOG.Log_DEV(TAG_NAME, " file lenth : " + files.length);

		for (int i = 0; i < files.length; i++)
		{
			InputStream is = assets.open(assetPath + "/" + files[i]);
			try
			{
				doFileCopy(exist, is, localPath + files[i]);
			}
			finally
			{
				is.close();
			}
		}
	}

	/**
	 * Returns null instead of throwing when the asset cannot be opened.
	 */
	public static InputStream getAssetsFileInputStream(AssetManager assets, String assetName)
	{
		InputStream is = null;

		try
		{
			is = assets.open(assetName);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		return is;
	}

	/**
	 * Reads the whole stream and returns it only if its length equals fileSize. For example,
	 * fileSize 100 with 98 bytes read gives null, and so does a fileSize of -1 from an unknown
	 * content length.
	 */
	public static byte[] checkNetworkFileSize(int fileSize, InputStream is)
	{
		byte[] buff = getFileBuffer(is);

		if (buff != null && buff.length != fileSize)
			buff = null;

		return buff;
	}

	/**
	 * Reads until read returns 0 or less, in 25 KB chunks, and returns the collected bytes. It
	 * returns null on IOException and does not close the stream.
	 */
	public static byte[] getFileBuffer(InputStream is)
	{
		byte[] retByte = null;

		try
		{
			byte[] buff = new byte[1024 * 25];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = 0;
			while ((len = is.read(buff)) > 0)
				baos.write(buff, 0, len);

			retByte = baos.toByteArray();
			baos.flush();
			baos.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		return retByte;
	}

	/**
	 * Creates localPath if needed, then overwrites localPath + filename with the whole buffer.
	 */
	public static void copyFromNetworkFileToSdCard(byte[] inbuff, String localPath, String filename) throws FileNotFoundException, IOException
	{
		File f = new File(localPath);
		if (f.exists() == false)
			f.mkdirs();
		f = null;

		File file = new File(localPath + filename);

		FileOutputStream os = new FileOutputStream(file);

		os.write(inbuff);
		os.flush();
		os.close();
	}

	/**
	 * Returns the lines without their terminators; an empty file gives a zero-length array.
	 */
	public static String[] getFileContent(String filename) throws IOException
	{
		ArrayList<String> list = new ArrayList<String>();
		String line;

		BufferedReader br = new BufferedReader(new FileReader(filename));

		while ((line = br.readLine()) != null)
		{
			list.add(line);
		}

		String[] lines = new String[list.size()];
		list.toArray(lines);

		br.close();
		return lines;
	}

	/**
	 * Same as the file overload; closing the reader also closes input.
	 */
	public static String[] getFileContent(InputStream input) throws IOException
	{
		ArrayList<String> list = new ArrayList<String>();
		String line;

		BufferedReader br = new BufferedReader(new InputStreamReader(input));

		while ((line = br.readLine()) != null)
		{
			list.add(line);
		}

		String[] lines = new String[list.size()];
		list.toArray(lines);

		br.close();
		return lines;
	}

	/**
	 * Overwrites the file, writing each entry followed by the platform line separator.
	 */
	public static void writeFileContent(String filename, String[] content) throws IOException
	{
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

		int length = content.length;
		for (int idx = 0; idx < length; idx++)
		{
			bw.write(content[idx]);
			bw.newLine();
		}

		bw.flush();
		bw.close();
	}

	/**
	 * Connects immediately; the returned stream stays open until NetworkFileData.dispose is
	 * called.
	 */
	public static NetworkFileData networkFileLoad(String filePath) throws IOException
	{
		URL fileUrl = new URL(filePath);
		URLConnection urlCon = fileUrl.openConnection();

		urlCon.connect();

		NetworkFileData data = new NetworkFileData();
		data.inputStream = new InputStream[1];
		data.inputStream[0] = urlCon.getInputStream();
		data.size = urlCon.getContentLength();

		return data;
	}

	private static InputStream getInputStream(String url) throws IOException
	{
		LOG.Log_DEV(TAG_NAME, "URL_PATH : " + url);

		URL fileUrl = new URL(url);
		URLConnection urlCon = fileUrl.openConnection();
		urlCon.connect();
		return urlCon.getInputStream();
	}

	/**
	 * Creates savePath, copies the stream in 4 KB chunks with a WRITING callback per chunk, then
	 * closes both streams.
	 */
	public static void saveFile(InputStream is, String savePath, String fileName, FileSaveStateListener listener) throws IOException
	{
		checkPath(true, savePath);

		// Remember the file being written so an interrupted save can be detected later.
		SharedPreperenceUtil.getInstance().setStringValue("FAILLIST", "SAVEFILE", savePath + fileName);
		FileOutputStream os = new FileOutputStream(new File(savePath + fileName));
		int read = 0;
		byte[] buff = new byte[1024 * 4];

		while ((read = is.read(buff)) > 0)
		{
			os.write(buff, 0, read);

			if (listener != null)
				listener.updateState(FileSaveStateListener.WRITING, read);
		}

		LOG.Log_DEV(TAG_NAME, "Save Complete file path = " + savePath + fileName);
		// Cleared only after the loop finishes, so an exception during the copy leaves the path
		// stored.
		SharedPreperenceUtil.getInstance().setStringValue("FAILLIST", "SAVEFILE", "");

		// END receives the read value that stopped the loop, which is -1 at a normal end of
		// stream.
		if (listener != null)
			listener.updateState(FileSaveStateListener.END, read);

		is.close();
		os.flush();
		os.close();
	}

	/**
	 * Same copy as the stream overload, but it records no path in preferences and fires END only
	 * after both streams are closed.
	 */
	public static void saveFile(String url, String savePath, String fileName, FileSaveStateListener listener) throws IOException
	{
		checkPath(true, savePath);
		InputStream is = getInputStream(url);

		FileOutputStream os = new FileOutputStream(new File(savePath + fileName));

		int read = 0;
		byte[] buff = new byte[1024 * 4];

		while ((read = is.read(buff)) > 0)
		{
			os.write(buff, 0, read);

			if (listener != null)
				listener.updateState(FileSaveStateListener.WRITING, read);
		}

		is.close();
		os.flush();
		os.close();

		if (listener != null)
			listener.updateState(FileSaveStateListener.END, read);
	}

	/**
	 * Returns File.list, which is null when filePath is not a readable directory.
	 */
	public static String[] getFileList(String filePath)
	{
		File dir = new File(filePath);
		String[] filenames = dir.list();

		return filenames;
	}

	public static boolean fileDelete(String path)
	{
		LOG.Log_DEV(TAG_NAME, "File Delete path : " + path);
		return (new File(path)).delete();
	}

	/**
	 * Deletes only the directory's direct children and then the directory itself. A child
	 * subdirectory that still has contents is not removed, and then neither is the parent.
	 */
	public static void deleteDir(String removePath)
	{
		File dir = new File(removePath);

		if (dir.exists())
		{
			File[] children = dir.listFiles();

			for (File c : children)
			{
				c.delete();
			}

			dir.delete();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 70; errors are printed, not thrown.
	 */
	public static void saveScreenShot(Bitmap bitmap, String savePath, String fileName)
	{
		checkPath(true, savePath);
		try
		{
			File file = new File(savePath + fileName);
			FileOutputStream os = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
			os.flush();
			os.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
