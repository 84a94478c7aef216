/*
 * Application subclass that builds the app-wide singleton managers on a background thread at
 * process start. It publishes completion through a volatile flag that screens poll with
 * checkAppMgrLoaded, and it holds a partial wake lock for the life of the process. Because
 * initialisation runs alongside the first activity, callers must wait for the flag before using
 * any manager. destroyManager tears every manager down, releases the lock, then asks the system to
 * restart the package once this process is in the background, which ends the app.
 */
package com.en.oniontech.CDGAutoGuide;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.en.oniontech.CDGAutoGuide.module.communication.NetworkManager;
import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.CDGAutoGuide.module.download.DownloadManager;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import java.util.List;

public class ApplicationManager extends Application {
    
    /**
     * Written by the init thread and read from the UI thread; volatile makes the true value
     * visible there without locking.
     */
    private volatile boolean        m_bLoaded;
    
    private BitmapManager           m_BitmapMgr;
    private DatabaseManager         m_DatabaseMgr;
    private SharedPreperenceUtil    m_SharedPreperence;
    private NetworkManager          m_NetMgr;
    private MapManager              m_MapMgr;
    private SNSManager              m_SnsMgr;
    
    private DownloadManager         m_downMgr;
    private PowerManager.WakeLock m_WakeLock;
    public ApplicationManager() {
        super();
        
        m_bLoaded = false;
    }
    
    @Override
    public void onCreate() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The flag is set only after initManager returns, so true means every manager
                // below exists; if initManager throws, the thread ends and the flag stays false.
                initManager();
                m_bLoaded = true;
            }
        };
        thread.start();
        // A partial wake lock keeps the CPU running with the screen off. It is acquired once here
        // and released only in destroyManager.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        m_WakeLock.acquire();
    }
    
    /**
     * LOG's header is set first so the managers created after it log with it. Each manager is a
     * singleton fetched through getInstance and bound to the application context, not to an
     * activity.
     */
    private void initManager() {
        
        LOG.setHeader(getString(R.string.app_name), BuildConfig.DEBUG, android.util.Log.DEBUG);
        
        m_BitmapMgr = BitmapManager.getInstance();
        m_BitmapMgr.setContext(getApplicationContext());
        
        m_DatabaseMgr = DatabaseManager.getInstance();
        m_DatabaseMgr.setDBFileCopy(getApplicationContext());
        
        m_SharedPreperence = SharedPreperenceUtil.getInstance();
        m_SharedPreperence.initContext(getApplicationContext());
        
        m_NetMgr = NetworkManager.getInstance();
        m_NetMgr.initNetMgr(getApplicationContext());
        
        m_MapMgr = MapManager.getInstance();
        m_MapMgr.initMapManager(getApplicationContext());
        
        m_SnsMgr = SNSManager.getInstance();
        m_SnsMgr.initSNSManager(getApplicationContext());
        
        m_downMgr = DownloadManager.getInstance();
        m_downMgr.init(getApplicationContext());
    }
    
    public boolean checkAppMgrLoaded() {
        return m_bLoaded;
    }
    
    /**
     * Null checks skip managers that were never created and make the fields null afterwards. The
     * wake lock is released after the managers, and requestKillProcess runs last, so nothing may
     * use a manager once this returns.
     */
    public void destroyManager() {
        if( m_SnsMgr != null ) {
            m_SnsMgr.destroy();
            m_SnsMgr = null;
        }
        
        if( m_BitmapMgr != null ) {
            m_BitmapMgr.destroy();
            m_BitmapMgr = null;
        }
        
        if( m_DatabaseMgr != null ) {
            m_DatabaseMgr.destroy();
            m_DatabaseMgr = null;
        }
        
        if( m_SharedPreperence != null ) {
            m_SharedPreperence.destroy();
            m_SharedPreperence = null;
        }
        
        if( m_NetMgr != null ) {
            m_NetMgr.destroy();
            m_NetMgr = null;
        }
        
        if( m_MapMgr != null ) {
            m_MapMgr.destroy();
            m_MapMgr = null;
        }
        
        if( m_downMgr != null ){
        	m_downMgr.destroy();
        	m_downMgr = null;
        }
        m_WakeLock.release();
        requestKillProcess(getApplicationContext());
    }
    
    @Override
    public void onTerminate() {
        LOG.Log_DEV("ApplicationManager", "ApplicationManager onTerminate() call~!!");
    }
    
    
    // Restarts the package once this process has moved to the background
    public void requestKillProcess(Context context) {
        // Build.VERSION.SDK is the API level as a string and is parsed to an int; below level 8
        // the package is restarted at once on the calling thread.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mActivityManager.restartPackage(getPackageName());
        } else {
            // From API level 8 on, a worker thread polls running processes and restarts the
            // package once this process ranks as background. Polling goes on until the restart
            // has been requested.
            new Thread(new Runnable() {
                public void run() {
                   
                ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // This process is found by matching the process name from ApplicationInfo against
                // each running process entry.
                String mCurrentPackageName = getApplicationInfo().processName;
                    for (;;) {
                        List<ActivityManager.RunningAppProcessInfo> mRunningAppProcessInfoList = mActivityManager.getRunningAppProcesses();
                        for (ActivityManager.RunningAppProcessInfo mRunningAppProcess : mRunningAppProcessInfoList) {
                            if (mRunningAppProcess.processName.equals(mCurrentPackageName)) {
                                // Importance values grow as a process becomes less visible, so >=
                                // IMPORTANCE_BACKGROUND means no screen of this app is in front;
                                // while an activity still shows, the entry ranks lower and the
                                // scan repeats.
                                if (mRunningAppProcess.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                    mActivityManager.restartPackage(getPackageName());
                                    return;
                                } else {
                                    // break leaves only the inner scan; the outer for(;;) then
                                    // re-reads the process list, which it also does when this
                                    // process is not in the list.
                                    java.lang.Thread.yield();
                                    break;
                                }
                            }
                        }
                    }
                }
            }, "Process Killer").start();
        }
    }
}
