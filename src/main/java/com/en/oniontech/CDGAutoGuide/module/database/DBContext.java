/*
 * Names the SQLite tables read by the database layer and the database type keys.
 */
package com.en.oniontech.CDGAutoGuide.module.database;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;

public interface DBContext extends ApplicationContext
{
	public static final String TB_SPOT_CATEGORY			 = "CON_SPOT_CATEGORY";
	public static final String TB_SPOT_CONTENT			 = "CON_SPOT_CONTENT";
	public static final String TB_SPOT_CONTENT_TEXT		 = "CON_SPOT_CONTENT_TEXT";
	public static final String TB_SPOT_IMAGE_GALLERY	 = "CON_IMAGE_GALLERY";
	public static final String TB_SPOT_MOVIE_MNG 		 = "CON_MOVIE_MNG";
	public static final String TB_SPOT_VOICE_MNG 		 = "CON_VOICE_MNG";
	
	public static final String TB_SPOT_PANORAMA			 = "SVC_PANORAMA";
	public static final String TB_SPOT_PANORAMA_GALLERY	 = "SVC_PANORAMA_GALLERY";
	
	public static final String TB_COURSE_MNG			 = "SVR_COURSE_MNG";
	public static final String TB_COURSE_NODE			 = "SVR_COURSE_NODE";
	public static final String TB_COURSE_SPOT_INFO		 = "SVR_COURSE_SPOT_INFO";
	
	public static final String TB_FACILITY_POI_INFO		 = "GEO_POI_INFO";
	public static final String TB_FACILITY_POI_CATEGORY	 = "GEO_POI_CATEGORY";
	
	/**
	 * DatabaseManager passes each of the first three keys to
	 * StringFilter.getSearchTextFromStringArray to pick a file name from the databases folder, and
	 * uses the same key to look up that file's helper and recorded name.
	 */
	public static final String DB_TYPE_SPOT 			= "SPOT";
	public static final String DB_TYPE_COURSE 			= "COUR";
	public static final String DB_TYPE_FACILITY 		= "INFO";
	public static final String DB_TYPE_GUIDE 			= "GUID";
}
