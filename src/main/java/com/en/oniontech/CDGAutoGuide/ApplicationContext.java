/*
 * Shared constants: client type codes sent as strings, on-device and SD-card directory paths, and
 * default download URLs.
 */
package com.en.oniontech.CDGAutoGuide;

public interface ApplicationContext {
	
	/**
	 * The type codes are String constants, so any comparison against them must use equals rather
	 * than ==.
	 */
	public static final String	APP_VERSION	= "1.0.0";
	public static final String	LANG_TYPE	= "2";
	public static final String	AREA_TYPE	= "1";
	public static final String	OS_TYPE		= "2";
	
	/**
	 * Every path ends with a slash, so child folders and file names are joined by plain
	 * concatenation; a new directory constant must keep the trailing slash.
	 */
	public static final String	DATA_PATH		= "/data/data/com.en.oniontech.CDGAutoGuide/";
	public static final String	DB_PATH			= DATA_PATH + "databases/";
	
	public static final String	SD_PATH			= "/sdcard/.com.en.oniontech.CDGAutoGuide/";
	
	public static final String	THUM_PATH		= SD_PATH + "thum_img/";
	
	public static final String	MAP_DATA_PATH	= SD_PATH + "mapdata/db/";
	
	public static final String	DOWNLOAD_PATH				= SD_PATH + "download/";
	/**
	 * The download tree nests: the spot, pano and course thumbnail folders sit under
	 * DOWNLOAD_THUM_PATH, which sits under DOWNLOAD_PATH inside SD_PATH.
	 */
	public static final String	DOWNLOAD_THUM_PATH			= DOWNLOAD_PATH + "thum/";
	public static final String	DOWNLOAD_THUM_SPOT_PATH		= DOWNLOAD_THUM_PATH + "spot/";
	public static final String	DOWNLOAD_THUM_PANO_PATH		= DOWNLOAD_THUM_PATH + "pano/";
	public static final String	DOWNLOAD_THUM_COURSE_PATH	= DOWNLOAD_THUM_PATH + "course/";
	public static final String	DOWNLOAD_IMG_PATH			= DOWNLOAD_PATH + "image/";
	public static final String	DOWNLOAD_VOICE_PATH			= DOWNLOAD_PATH + "voice/";
	public static final String	DOWNLOAD_MOVIE_PATH			= DOWNLOAD_PATH + "movie/";
	public static final String	DOWNLOAD_RES_PATH			= DOWNLOAD_PATH + "res/";
	
	public static final String	PHOTO_PATH				= SD_PATH + "photo/";
	
	public static final String	TRACKING_PATH			= SD_PATH + "tracking/";
	
	/**
	 * The two gallery URLs end with a slash so a file name can be appended; the map URL names one
	 * file directly.
	 */
	public static final String	DEFULT_DOWN_MAP_URL				= "http://203.0.113.10/contents/TOUR/ETC/1/mapData/en/1_img.sqlite";
	public static final String	DEFULT_DOWN_GALLERY_URL			= "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/gallery_en/";
	public static final String	DEFULT_DOWN_GALLERYTHUMB_URL	= "http://203.0.113.10/contents/TOUR/ETC/1/galleryImages/gallery_sum/";
	
}
