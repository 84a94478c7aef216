/*
 * Holds one download: the folder to save into, the file name inside that folder, and the URL to
 * fetch the file from.
 */
package com.en.oniontech.CDGAutoGuide.module.download;

public class DownloadData {

	private String m_strFilePath;
	private String m_strFileURL;
	private String m_strFileName;

	
	public DownloadData(String strFilePath, String strFileName, String strFileURL)
	{
		m_strFilePath = strFilePath;	
		m_strFileURL = strFileURL;
		m_strFileName = strFileName;
	}
	
	public String getFilePath()
	{
		return m_strFilePath;
	}
	
	public String getFileName()
	{
		return m_strFileName;
	}
	
	public String getFileURL()
	{
		return m_strFileURL;
	}
}
