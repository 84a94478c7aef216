/*
 * Builds a queue of media files and fetches them into folders under /sdcard. One of three list
 * builders fills m_TableDownload with every candidate, keyed by URL. It queues in
 * m_ListNeedDownload only those URLs whose target path fails FileFilter.checkPath. Its public
 * caller then records the table size as the progress total. startDownload walks the queue on the
 * calling thread and reports through DownLoadActionListener, and stopDownload ends the walk before
 * the next file. init must run first, because it creates the table and queue; builders add to them
 * without clearing, and destroy empties them.
 */
package com.en.oniontech.CDGAutoGuide.module.download;

import android.content.Context;
import android.database.Cursor;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.SharedPreperenceUtil;
import com.en.oniontech.common.util.StringFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DownloadManager implements ApplicationContext, DBContext {

	/**
	 * Asset folder that checkDownloadFile searches when a file is not in its sdcard folder.
	 */
	private final static String ASSET_PATH = "download";
	/**
	 * Results of checkDownloadFile: found nowhere, found in the sdcard folder, or found among the
	 * bundled assets.
	 */
	public static final int FILE_TYPE_NON = 0;
	public static final int FILE_TYPE_SDCARD = 1;
	public static final int FILE_TYPE_ASSETS = 2;
	/**
	 * Type codes for checkDownloadFile; any value other than IMAGE_PATH or VOICE_PATH selects the
	 * movie folder.
	 */
	public static final int IMAGE_PATH			= 0;
	public static final int VOICE_PATH			= 1;
	public static final int MOVIE_PATH			= 2;
	/**
	 * This list and m_GalleryImageList are walked with one shared index bounded by this list's length, so
	 * both must keep the same length (51 entries each).
	 */
	private final String[] m_GalleryThumbList = {
			"gallery_img1_s.png", "gallery_img2_s.png",  "gallery_img3_s.png",  "gallery_img4_s.png",  "gallery_img5_s.png",  "gallery_img6_s.png",  "gallery_img7_s.png",  "gallery_img8_s.png",  "gallery_img9_s.png",  "gallery_img10_s.png",
			"gallery_img11_s.png", "gallery_img12_s.png", "gallery_img13_s.png", "gallery_img14_s.png", "gallery_img15_s.png", "gallery_img16_s.png", "gallery_img17_s.png", "gallery_img18_s.png", "gallery_img19_s.png", "gallery_img20_s.png",
			"gallery_img21_s.png", "gallery_img22_s.png", "gallery_img23_s.png", "gallery_img24_s.png", "gallery_img25_s.png", "gallery_img26_s.png", "gallery_img27_s.png", "gallery_img28_s.png", "gallery_img29_s.png", "gallery_img30_s.png",
			"gallery_img31_s.png", "gallery_img32_s.png", "gallery_img33_s.png", "gallery_img34_s.png", "gallery_img35_s.png", "gallery_img36_s.png", "gallery_img37_s.png", "gallery_img38_s.png", "gallery_img39_s.png", "gallery_img40_s.png",
			"gallery_img41_s.png", "gallery_img42_s.png", "gallery_img43_s.png", "gallery_img44_s.png", "gallery_img45_s.png", "gallery_img46_s.png", "gallery_img47_s.png", "gallery_img48_s.png", "gallery_img49_s.png", "gallery_img50_s.png",
			"gallery_img51_s.png"
	};
	
	/**
	 * Full-size names, fetched from the gallery_en folder while the thumbnail with the same index
	 * comes from gallery_sum.
	 */
	private final String[] m_GalleryImageList = {
			"gallery_img1.png",		"gallery_img2.png",		"gallery_img3.png",		"gallery_img4.png",		"gallery_img5.png",		"gallery_img6.png",		"gallery_img7.png",		"gallery_img8.png",		"gallery_img9.png",		"gallery_img10.png", 
			"gallery_img11.png",	"gallery_img12.png",	"gallery_img13.png",	"gallery_img14.png",	"gallery_img15.png",	"gallery_img16.png",	"gallery_img17.png",	"gallery_img18.png",	"gallery_img19.png",	"gallery_img20.png", 
			"gallery_img21.png",	"gallery_img22.png",	"gallery_img23.png",	"gallery_img24.png",	"gallery_img25.png",	"gallery_img26.png",	"gallery_img27.png",	"gallery_img28.png",	"gallery_img29.png",	"gallery_img30.png",
			"gallery_img31.png",	"gallery_img32.png",	"gallery_img33.png",	"gallery_img34.png",	"gallery_img35.png",	"gallery_img36.png",	"gallery_img37.png",	"gallery_img38.png",	"gallery_img39.png",	"gallery_img40.png",
			"gallery_img41.png",	"gallery_img42.png",	"gallery_img43.png",	"gallery_img44.png",	"gallery_img45.png",	"gallery_img46.png",	"gallery_img47.png",	"gallery_img48.png",	"gallery_img49.png",	"gallery_img50.png",	
			"gallery_img51.png"
	};
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DownloadManager Instance = null;
	
	private Context m_Context;
	
	/**
	 * Every candidate file, keyed by URL, whether or not it is already on disk; its size becomes
	 * the progress total.
	 */
	private Hashtable<String, DownloadData> m_TableDownload;
	/**
	 * URLs still to fetch, in the order the builders found them; the same URL can appear more than
	 * once.
	 */
	private ArrayList<String>				m_ListNeedDownload;
	/**
	 * Table size at the last build, used as the progress total; it is not the queue length.
	 */
	private int								m_nDownMaxCnt;
	/**
	 * Cleared by stopDownload and read before each file in downLoadFiles; volatile so that a
	 * change made on another thread is seen.
	 */
	private volatile boolean				m_bDownloadLive;
	/**
	 * Value of STARTING/FLAG as read before the constructor writes it, so it stays false for the
	 * whole first run.
	 */
	private boolean							m_bStarted;
	
	/**
	 * Progress callback. INIT carries the file's position and size, UPDATE and END carry a byte
	 * count from the save, and COMPLETE and FAIL carry zeros. This class never sends CANCELE.
	 */
	public interface DownLoadActionListener {
		public static final int INIT = 0;
		public static final int UPDATE = 1;
		public static final int END = 2;
		public static final int COMPLETE = 3;
		public static final int CANCELE = 4;
		public static final int FAIL = 5;
		
		public void downloadAction(int nState, int nCurrentState, int nEndState);
	}
	
	/**
	 * Returns the shared instance and builds it on the first call; init(Context) must still run
	 * before the lists are used.
	 */
	public static DownloadManager getInstance() {
		if(Instance == null) {
			Instance = new DownloadManager();
		}
		
		return Instance;
	}
	
	/**
	 * When the flag is unset, writes it and switches on three auto-login preferences; m_bStarted
	 * keeps the value read before the write.
	 */
	private DownloadManager() {
		m_bStarted = SharedPreperenceUtil.getInstance().getBooleanValue("STARTING", "FLAG");
		if(!m_bStarted) {
			SharedPreperenceUtil.getInstance().setBooleanValue("STARTING", "FLAG", true);
			SharedPreperenceUtil.getInstance().setBooleanValue("FACEBOOK", "AUTO_LOGIN", true);
			SharedPreperenceUtil.getInstance().setBooleanValue("TWITTER", "AUTO_LOGIN", true);
			SharedPreperenceUtil.getInstance().setBooleanValue("AUTOCHECK", "AUTO_LOGIN", true);
		}
	}
	
	/**
	 * Keeps the context for asset lookups and replaces the table and queue with empty ones, so any
	 * earlier lists are dropped.
	 */
	public void init(Context context) {
		m_Context = context;
		
		m_TableDownload = new Hashtable<String, DownloadData>();
		m_ListNeedDownload = new ArrayList<String>();
	}
	
	/**
	 * Builds the full list from the content databases and then takes the table size as the total.
	 * Builds add to earlier ones, so the total counts every entry collected since init.
	 */
	public void initDownload()
	{
		initDownLoadList();
		m_nDownMaxCnt = m_TableDownload.size();
	}
	
	/**
	 * Queues the map database, the gallery images and one adult voice file per content, then
	 * records the total.
	 */
	public void defaultallDownload()
	{
		defaultallDownLoadList();
		m_nDownMaxCnt = m_TableDownload.size();
	}
	
	/**
	 * Queues the map database and the gallery images only; no database is read.
	 */
	public void defaultDownload()
	{
		defaultDownLoadList();
		m_nDownMaxCnt = m_TableDownload.size();
	}
	
	public boolean checkStarted() {
		return m_bStarted;
	}

	/**
	 * True when at least one URL is queued; false when none is, or when init has not run.
	 */
	public boolean checkDownload() {
		return !(m_ListNeedDownload == null || m_ListNeedDownload.size() <= 0);
	}
	
	/**
	 * Keys are URLs, so a repeated URL replaces its table entry but adds one more queue copy each
	 * time the target fails the check. Example: the same URL given twice with the file absent
	 * leaves one table entry and two queue items.
	 */
	private void setDownLoadFileInfo(String strFilePath, String strFileName, String strFileURL)
	{
		m_TableDownload.put(strFileURL, new DownloadData(strFilePath, strFileName, strFileURL));
		if(!FileFilter.checkPath(false, strFilePath + strFileName)) {
			m_ListNeedDownload.add(strFileURL);
		}
	}
	
	/**
	 * 다운로드 리스트를 생성한다.
	 */
	private void initDownLoadList() {
		DBContentQuery query;
		
		DatabaseManager.getInstance().openDB("SPOT", true);
		query = new DBContentQuery("CON_SPOT_CONTENT", new String[] { "CON_ID" });
		Cursor DetailListCursor = DatabaseManager.getInstance().DBQuery(query);
		// With no content rows, nothing is queued at all, including movies, panoramas and course
		// images. Only the cursor and the database are closed.
		if (DetailListCursor != null && DetailListCursor.moveToFirst()) {
			// The outer cursor advances at the end of each pass, so each content row is read once.
			int conId = 0;
			for (int i = 0, count = DetailListCursor.getCount(); i < count; i++) {
				conId = DetailListCursor.getInt(DetailListCursor.getColumnIndex("CON_ID"));
				// Gallery rows for this content id; the id goes into the where clause as a quoted
				// string.
				query = new DBContentQuery("CON_IMAGE_GALLERY", new String[] {
						"CON_IMG_FILENAME", "CON_IMG_URL_PATH", "CON_IMG_THUMB_FILENAME", "CON_IMG_THUMB_URL_PATH" },
						"CON_ID" + "=" + "'" + conId + "'", null);
				Cursor mImageListCursor = DatabaseManager.getInstance().DBQuery(query);
				if (mImageListCursor != null && mImageListCursor.moveToFirst()) {
					// Queues only the first gallery row's thumbnail, into the spot thumbnail
					// folder; the loop below queues every row's full image.
					setDownLoadFileInfo(
							"/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/spot/",
							mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_IMG_THUMB_FILENAME")),
							mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_IMG_THUMB_URL_PATH")));
					for(int j = 0, nGalleryCount = mImageListCursor.getCount(); j < nGalleryCount; j++) {
						setDownLoadFileInfo(
								"/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/",
								mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_IMG_FILENAME")),
								mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_IMG_URL_PATH")));
						mImageListCursor.moveToNext();
					}
				}
				mImageListCursor.close();

				// Voice rows for the same content id; every row is queued into the voice folder.
				query = new DBContentQuery("CON_VOICE_MNG", new String[] {
						"CON_VOICE_FILENAME", "CON_VOICE_URL_PATH" },
						"CON_ID" + "=" + "'" + conId + "'", null);
				mImageListCursor = DatabaseManager.getInstance().DBQuery(query);
				if (mImageListCursor != null && mImageListCursor.moveToFirst()) {
					for(int j = 0, nCount = mImageListCursor.getCount(); j < nCount; j++) {						
						setDownLoadFileInfo(
								"/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/",
								mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_VOICE_FILENAME")),
								mImageListCursor.getString(mImageListCursor.getColumnIndex("CON_VOICE_URL_PATH")));
						
						mImageListCursor.moveToNext();
					}
				}
				mImageListCursor.close();
				DetailListCursor.moveToNext();
			}

			// 무비 파일 데이터를 받아옴
			query = new DBContentQuery("CON_MOVIE_MNG", new String[] {
					"CON_MOVIE_FILENAME", "CON_MOVIE_URL_PATH"});
			// Movies and panoramas are read once, not once per content row, from the same SPOT
			// database.
			Cursor movieMngCursor = DatabaseManager.getInstance().DBQuery(query);
			if (movieMngCursor != null && movieMngCursor.moveToFirst()) {
				for(int i = 0, ncnt = movieMngCursor.getCount(); i < ncnt; i ++) {
					setDownLoadFileInfo(
							"/sdcard/.com.en.oniontech.CDGAutoGuide/download/movie/",
							movieMngCursor.getString(movieMngCursor.getColumnIndex("CON_MOVIE_FILENAME")),
							movieMngCursor.getString(movieMngCursor.getColumnIndex("CON_MOVIE_URL_PATH")));
					movieMngCursor.moveToNext();
					
				}
			}
			movieMngCursor.close();

			
			
			// The empty where clause takes every panorama row.
			query = new DBContentQuery("SVC_PANORAMA", new String[] { "PANO_THUMB_IMG_URL", "PANO_THUMB_IMG_FILENAME" }, "", null);
			Cursor mPanoramaListCursor = DatabaseManager.getInstance().DBQuery(query);
			if (mPanoramaListCursor != null && mPanoramaListCursor.moveToFirst()) {
				for(int j = 0, nImageCount = mPanoramaListCursor.getCount(); j < nImageCount; j++) {
					setDownLoadFileInfo(
							"/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/pano/",
							mPanoramaListCursor.getString(mPanoramaListCursor.getColumnIndex("PANO_THUMB_IMG_FILENAME")),
							mPanoramaListCursor.getString(mPanoramaListCursor.getColumnIndex("PANO_THUMB_IMG_URL")));
					mPanoramaListCursor.moveToNext();
				}
			}
			// SPOT is closed before COUR is opened, so the two databases are handled one after the
			// other.
			DetailListCursor.close();
			mPanoramaListCursor.close();
			DatabaseManager.getInstance().closeDB();

			// Course images come from the COUR database and are read only when the content table
			// has rows.
			DatabaseManager.getInstance().openDB("COUR",true);
			DBContentQuery SQuery = new DBContentQuery("SVR_COURSE_MNG",new String[]{"COURSE_IMG_FILENAME", "COURSE_IMG_URL_PATH"});
			Cursor CourseFileCursor = DatabaseManager.getInstance().DBQuery(SQuery);
			if (CourseFileCursor != null && CourseFileCursor.moveToFirst()) {
				for(int j = 0, nImageCount = CourseFileCursor.getCount(); j < nImageCount; j++) {
					setDownLoadFileInfo(
							"/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/course/",
							CourseFileCursor.getString(CourseFileCursor.getColumnIndex("COURSE_IMG_FILENAME")),
							CourseFileCursor.getString(CourseFileCursor.getColumnIndex("COURSE_IMG_URL_PATH")));
					CourseFileCursor.moveToNext();
				}
			}
			CourseFileCursor.close();
			DatabaseManager.getInstance().closeDB();
		} else {
			if (DetailListCursor != null) DetailListCursor.close();
			DatabaseManager.getInstance().closeDB();
		}
	}
	
	/**
	 * The map database comes first, then the gallery pairs, so both sit ahead of the voice files
	 * in the queue.
	 */
	private void defaultallDownLoadList() {
		
		setDownLoadFileInfo(
				"/sdcard/.com.en.oniontech.CDGAutoGuide/mapdata/db/",
				"img.sqlite", "http://203.0.113.10/contents/TOUR/ETC/1/mapData/en/1_img.sqlite");

		// One index drives both arrays: thumbnail i from gallery_sum, then image i from
		// gallery_en, both saved into download/res/.
		for(int i = 0; i < m_GalleryThumbList.length; i ++) {
			setDownLoadFileInfo("/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/", m_GalleryThumbList[i], "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/" + "gallery_sum/" + m_GalleryThumbList[i]); 			
			setDownLoadFileInfo("/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/", m_GalleryImageList[i], "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/" + "gallery_en/" + m_GalleryImageList[i]); 			
		}
		
		DBContentQuery query;
		
		DatabaseManager.getInstance().openDB("SPOT", true);
		query = new DBContentQuery("CON_SPOT_CONTENT", new String[] { "CON_ID" });
		Cursor DetailListCursor = DatabaseManager.getInstance().DBQuery(query);
		if (DetailListCursor != null && DetailListCursor.moveToFirst()) {
			int conId = 0;
			for (int i = 0, count = DetailListCursor.getCount(); i < count; i++) {
				conId = DetailListCursor.getInt(DetailListCursor.getColumnIndex("CON_ID"));

				// Asks only for voice rows whose CON_IS_ADULT is '1' for this content id.
				query = new DBContentQuery("CON_VOICE_MNG", new String[] {
						"CON_VOICE_FILENAME","CON_VOICE_URL_PATH" },
						"CON_ID" + "=" + "'" + conId + "'"
								+"AND "+"CON_IS_ADULT"+"='1'", null);
				
				Cursor mVoiceListCursor =DatabaseManager.getInstance().DBQuery(query);
				// Queues only the first matching voice row per content, whereas initDownLoadList
				// takes every row.
				if (mVoiceListCursor != null && mVoiceListCursor.moveToFirst()) {
						setDownLoadFileInfo(
								"/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/",
								mVoiceListCursor.getString(mVoiceListCursor
										.getColumnIndex("CON_VOICE_FILENAME")),
								mVoiceListCursor.getString(mVoiceListCursor
										.getColumnIndex("CON_VOICE_URL_PATH")));											
				}
				mVoiceListCursor.close();

				
				DetailListCursor.moveToNext();
			}
			
			DetailListCursor.close();
			DatabaseManager.getInstance().closeDB();
		} else {
			if (DetailListCursor != null) DetailListCursor.close();
			DatabaseManager.getInstance().closeDB();
		}
		
	}
	/**
	 * Same map and gallery entries as defaultallDownLoadList, without any database reads.
	 */
	private void defaultDownLoadList() {
		
		setDownLoadFileInfo(
				"/sdcard/.com.en.oniontech.CDGAutoGuide/mapdata/db/",
				"img.sqlite", "http://203.0.113.10/contents/TOUR/ETC/1/mapData/en/1_img.sqlite");
		for(int i = 0; i < m_GalleryThumbList.length; i ++) {
			setDownLoadFileInfo("/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/", m_GalleryThumbList[i], "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/" + "gallery_sum/" + m_GalleryThumbList[i]); 			
			setDownLoadFileInfo("/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/", m_GalleryImageList[i], "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/" + "gallery_en/" + m_GalleryImageList[i]); 			
		}
	}
	
	/**
	 * Total recorded by the last builder call; zero before any build.
	 */
	public int getDownTotalNum() {
		return m_nDownMaxCnt;
	}
	
	/**
	 * For example, a total of 103 with 40 still queued gives 63. The queue shrinks only after a
	 * stop, a failure or a complete run.
	 */
	public int getCurrentNum() {
		return (m_nDownMaxCnt - m_ListNeedDownload.size());
	}
	
	/**
	 * Blocks the caller until the queue is walked, a stop is seen, or a save throws IOException.
	 */
	public void startDownload(final DownLoadActionListener actionListener) {
		m_bDownloadLive = true;
		downLoadFiles(actionListener);
	}
	
	/**
	 * Takes effect before the next file. A save in progress finishes, the loop returns without a
	 * listener call, and URLs already saved leave the queue.
	 */
	public void stopDownload() {
		m_bDownloadLive = false;
	}
	
	/**
	 * The queue length is read once. Downloaded entries are removed after a stop, a failure or a
	 * complete run.
	 */
	private void downLoadFiles(final DownLoadActionListener actionListener) {
		// Collects URLs saved in this run. They leave the queue only when the method returns, so
		// m_ListNeedDownload.get(i) stays lined up with i during the loop.
		ArrayList<String> downlist = new ArrayList<String>();
		int n = 0;
		int cnt = 0;
		String filePath = null;
		
		n = m_ListNeedDownload.size();
		cnt = downlist.size();
		
		for(int i = 0; i < n; i ++) {
			if(m_bDownloadLive) {
				try {
					DownloadData downFile = m_TableDownload.get(m_ListNeedDownload.get(i));
					
					// Set before connecting, so a failure deletes this file and not the one before.
					filePath = downFile.getFilePath() + downFile.getFileName();
					FileFilter.NetworkFileData netFile = FileFilter.networkFileLoad(downFile.getFileURL());
					// Position of this file within the total. Example: with a total of 103 and 40
					// queued, the first file gives 103 - (40 - 0 - 1) = 64, and the next, once cnt
					// is 1, gives 65.
					actionListener.downloadAction(DownLoadActionListener.INIT, m_nDownMaxCnt - (m_ListNeedDownload.size() - cnt - 1), netFile.size);
					// Forwards WRITING as UPDATE and every other save state as END, each with its
					// size and a zero position.
					FileFilter.saveFile(netFile.inputStream[0], downFile.getFilePath(), downFile.getFileName(), new FileFilter.FileSaveStateListener() {
						public void updateState(int nState, int nSize) {
							if(nState == FileFilter.FileSaveStateListener.WRITING) {
								actionListener.downloadAction(DownLoadActionListener.UPDATE, 0, nSize);
							} else {
								actionListener.downloadAction(DownLoadActionListener.END, 0, nSize);
							}
						}
					});
					// Recorded only after saveFile returns, so a file that fails partway stays in
					// the queue.
					downlist.add(m_ListNeedDownload.get(i));
					cnt = downlist.size();
				} catch (IOException e) {
					e.printStackTrace();
					for(int j = 0; j < downlist.size(); j ++) {
						m_ListNeedDownload.remove(downlist.get(j));
					}
					if(filePath != null)
					{
						FileFilter.fileDelete(filePath);
					}
					actionListener.downloadAction(DownLoadActionListener.FAIL, 0, 0);
					return;
				}
			} else {
				// Stopped: drop the URLs saved so far and return without notifying the listener.
				for(int j = 0; j < downlist.size(); j ++) {
					m_ListNeedDownload.remove(downlist.get(j));
				}
				return;
			}
		}
		// Walked to the end: removing each saved URL once clears every queue entry walked,
		// duplicates included, before COMPLETE is sent.
		for(int j = 0; j < downlist.size(); j ++) {
			m_ListNeedDownload.remove(downlist.get(j));
		}
		actionListener.downloadAction(DownLoadActionListener.COMPLETE, 0, 0);
	}

	/**
	 * Checks the type's sdcard folder first, then looks for a name match in the asset folder;
	 * otherwise it returns FILE_TYPE_NON, which an asset listing error also gives. Example: a
	 * voice name absent on sdcard but listed in assets gives FILE_TYPE_ASSETS.
	 */
	public int checkDownloadFile(final int nType, String strFileName) {
		String path;
		if(nType == IMAGE_PATH)					path = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/";
		else if(nType == VOICE_PATH)			path = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/";
		else									path = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/movie/";
		
		if(!FileFilter.checkPath(false, path + strFileName)) {
			try {
				String files[] = m_Context.getAssets().list(ASSET_PATH);
				return (StringFilter.getSearchTextFromStringArray(files, strFileName) == null ? FILE_TYPE_NON : FILE_TYPE_ASSETS);
			} catch (IOException e) {}
		} else
			return FILE_TYPE_SDCARD;
		
		return FILE_TYPE_NON;
	}
	
	/**
	 * Saves one image from a URL into download/image/ and blocks until it is done. Only WRITING
	 * progress is passed on, as UPDATE with conId in the position slot. Failures reach the caller,
	 * and the queue is left untouched.
	 */
	public void downloadFile(final int conId, String strURL, String strFileName, final DownLoadActionListener listener) throws IOException {
		String path = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/";
		FileFilter.saveFile(strURL, path, strFileName, new FileFilter.FileSaveStateListener() {
			public void updateState(int nState, int nSize) {
				if(nState == FileFilter.FileSaveStateListener.WRITING) {
					listener.downloadAction(DownLoadActionListener.UPDATE, conId, nSize);
				}
			}
		});
	}
	
	/**
	 * Empties the table and queue but keeps the instance and the old total; init or a builder must
	 * run again before new downloads.
	 */
	public void destroy() {
		m_TableDownload.clear();
		m_ListNeedDownload.clear();
	}
}
