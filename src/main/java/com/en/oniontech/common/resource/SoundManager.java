/*
 * A singleton holding one MediaPlayer, plus content-id and stream-flag fields that callers set and
 * read back. initSoundManager creates a player only when none exists, and setMediaPlayer releases
 * the current one before adopting the given one. The start, stop, pause and release calls all skip
 * a null player. Stop, pause and release consult checkPlaying first, so they never call stop or
 * pause on a player that reports it is idle.
 */
package com.en.oniontech.common.resource;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundManager {
	private static SoundManager Instance;
	
	private int m_currentConId;
	private int[] m_currentConIds;
	
	private MediaPlayer m_Player;
	private boolean isStream = false;
	
	private SoundManager() {
	}
	
	public static SoundManager getInstance() {
		if(Instance == null)
			Instance = new SoundManager();
		return Instance;
	}
	
	public void initSoundManager(Context context)
	{
		if ( m_Player == null )
		{
			m_Player = new MediaPlayer();
		}
	}
	
	public MediaPlayer getMedia() {
		return m_Player;
	}
	public boolean setMediaPlayer(MediaPlayer mp)
	{
		if ( m_Player != null )
		{
			m_Player.release();
			m_Player = null;
		}
		m_Player = mp;
		
		return true;
	}
	
	public boolean checkPlaying() {
		boolean bPlaying=false;
		if ( m_Player != null )
		{
			try {
				// isPlaying throws IllegalStateException in some player states; that is caught
				// here and reported as not playing.
				bPlaying = m_Player.isPlaying();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bPlaying;
	}
	
	public void startSound() {
		if (m_Player != null)
		{
			m_Player.start();
		}
	}
	
	public void stopSound()
	{
		if(m_Player != null)
		{
			if ( checkPlaying() )
			{
				m_Player.stop();
			}
			// reset returns the player to its idle state, so a data source must be set and
			// prepared again before startSound.
			m_Player.reset();
		}
	}
	
	public void pauseSound()
	{
		if(m_Player != null && checkPlaying())
		{
			m_Player.pause();
		}			
	}
	
	public void releaseSound()
	{
		if(m_Player != null)
		{
			if ( checkPlaying() )
				m_Player.stop();
			m_Player.release();
			// Clearing the field makes the other methods skip the player until initSoundManager or
			// setMediaPlayer provides a new one.
			m_Player = null;
		}
	}
	
	/**
	 * Unlike releaseSound, this also drops the singleton, so the next getInstance creates a new
	 * manager without a player.
	 */
	public void destroy() {
		if(m_Player != null) {
			if ( checkPlaying() )
				m_Player.stop();
			m_Player.release();
			m_Player=null;
		}
		
		Instance = null;
	}
	
	public void setCurrentConId(int conid)
	{
		m_currentConId = conid;
	}
	
	public int getCurrentConId()
	{
		return m_currentConId;
	}
	
	public void setCurrentConIds(int[] conids)
	{
		m_currentConIds = conids;
	}
	
	public int[] getCurrentConIds()
	{
		return m_currentConIds;
	}
	
	public boolean getIsStream()
	{
		return isStream;
	}
	
	public void setIsStream(boolean bStream)
	{
		isStream = bStream;
	}

}
