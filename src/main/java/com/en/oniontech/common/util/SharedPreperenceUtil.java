/*
 * Lazily created singleton that reads and writes single values in private SharedPreferences files,
 * named per call. initContext must be called before any getter or setter, because each one uses
 * the stored context. Setters use commit, which writes synchronously and returns whether the write
 * succeeded. destroy drops both the context and the instance, so the next getInstance returns a
 * fresh object that needs initContext again.
 */
package com.en.oniontech.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreperenceUtil
{
	private static SharedPreperenceUtil	Instance	= null;
	private Context						m_Context;

	private SharedPreperenceUtil()
	{

	}

	public static SharedPreperenceUtil getInstance()
	{
		if (SharedPreperenceUtil.Instance == null)
			SharedPreperenceUtil.Instance = new SharedPreperenceUtil();
		return SharedPreperenceUtil.Instance;
	}

	public void initContext(Context con)
	{
		m_Context = con;
	}

	public SharedPreferences getSharedPreference(String prefFileName)
	{
		return m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
	}

	/**
	 * Returns false when the key is absent.
	 */
	public boolean getBooleanValue(final String prefFileName, final String key)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	/**
	 * Returns 0 when the key is absent.
	 */
	public int getIntValue(final String prefFileName, final String key)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getStringValue(final String prefFileName, final String key)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	public boolean setBooleanValue(final String prefFileName, final String key, boolean value)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = sp.edit();
		editer.putBoolean(key, value);
		return editer.commit();
	}

	public boolean setIntValue(final String prefFileName, final String key, int value)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = sp.edit();
		editer.putInt(key, value);
		return editer.commit();
	}

	public boolean setStringValue(final String prefFileName, final String key, String value)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = sp.edit();
		editer.putString(key, value);
		return editer.commit();
	}

	/**
	 * Pairs keys and values by index in a single commit, so valueList must be at least as long as
	 * keyList.
	 */
	public boolean setStringArrayValues(final String prefFileName, final String[] keyList, final String[] valueList)
	{
		SharedPreferences sp = m_Context.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = sp.edit();

		int length = keyList.length;
		for (int idx = 0; idx < length; idx++)
			editer.putString(keyList[idx], valueList[idx]);

		return editer.commit();
	}

	public void destroy()
	{
		m_Context = null;
		Instance = null;
	}
}
