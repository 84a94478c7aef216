/*
 * Maps each tracking id to a file under ApplicationContext.TRACKING_PATH and back. The id list
 * comes from scanning that directory for names with the record extension, and each new id is one
 * above the highest seen. Records are written and read through FileFilter as arrays of lines in
 * TrackingInfo's record form. m_nLastIndex only grows, so an id freed by removeTrackingInfo is not
 * handed out again in the same process.
 */
package com.en.oniontech.CDGAutoGuide.module.map;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.util.FileFilter;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stores the tracking records, one small text file per record ("&lt;id&gt;.trk") under
 * TRACKING_PATH, so they outlive the app.
 */
public class TrackingManager {
	private static final String TAG = TrackingManager.class.getSimpleName();
	
	private static final String RECORD_EXT = ".trk";
	
	private static TrackingManager Instance = null;
	
	/**
	 * Highest id listed or handed out in this process. Ids are not reused while the app runs,
	 * because BitmapManager keeps thumbnails cached by their id-based path.
	 */
	private int m_nLastIndex = 0;
	
	private TrackingManager() {
	}
	
	public static TrackingManager getInstance() {
		if (Instance == null)
			Instance = new TrackingManager();
		return Instance;
	}
	
	/**
	 * One more than the highest id stored, listed or handed out, 1 at first.
	 */
	public int getNewTrackingIndex() {
		// Refreshing the list first raises m_nLastIndex to the highest stored id: with 3.trk and
		// 7.trk stored the next id is 8, and a second call before any save gives 9.
		getTrackingList();
		return ++m_nLastIndex;
	}
	
	public void addTrackingInfo(TrackingInfo info) {
		FileFilter.checkPath(true, ApplicationContext.TRACKING_PATH);
		// A write failure is only printed; the caller gets no signal.
		try {
			FileFilter.writeFileContent(getRecordPath(info.getTrackingId()), info.toRecord());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stored ids in ascending order; an empty array when none are stored.
	 */
	public int[] getTrackingList() {
		String[] files = FileFilter.getFileList(ApplicationContext.TRACKING_PATH);
		// A null listing gives an empty array.
		if (files == null)
			return new int[0];
		
		int[] ids = new int[files.length];
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(RECORD_EXT)) {
				// Strips the extension, so "12.trk" gives 12; files with other endings are
				// skipped.
				ids[count++] = Integer.parseInt(files[i].substring(0, files[i].length() - RECORD_EXT.length()));
			}
		}
		// Trims to the number of matching files before sorting, so the unused zero slots are not
		// sorted to the front.
		ids = Arrays.copyOf(ids, count);
		Arrays.sort(ids);
		if (count > 0 && ids[count - 1] > m_nLastIndex)
			m_nLastIndex = ids[count - 1];
		return ids;
	}
	
	/**
	 * Null when no record with this id is stored.
	 */
	public TrackingInfo getTrackingInfo(int id) {
		try {
			return TrackingInfo.fromRecord(FileFilter.getFileContent(getRecordPath(id)));
		} catch (IOException e) {
			LOG.Log_DEV(TAG, "No tracking record : " + id);
			return null;
		}
	}
	
	public boolean removeTrackingInfo(int id) {
		return FileFilter.fileDelete(getRecordPath(id));
	}
	
	private static String getRecordPath(int id) {
		return ApplicationContext.TRACKING_PATH + id + RECORD_EXT;
	}
}
