/*
 * Shared steps for the Robolectric tests. resetStorage and loadManagers both wait for
 * ApplicationManager's background init before touching storage or databases. The server steps wrap
 * the test content server and turn its checked failures into unchecked ones. runUntil advances the
 * main looper and real time together so posted work and background threads both make progress. The
 * file helpers create the on-disk state that downloads, the camera or a content update would
 * leave.
 */
package com.en.oniontech.CDGAutoGuide;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/**
 * Shared test steps: storage reset, waiting for ApplicationManager's background init, and the
 * content server stand-in (stubs.ContentServer).
 */
public final class AppTestSupport {

    public static final String SD_DIR = ApplicationContext.SD_PATH;
    public static final String DATA_DIR = ApplicationContext.DATA_PATH;

    static {
        // Point the app at 127.0.0.1 before anything reads NetworkContext.CONNECT_IP, even in
        // tests that never start the server (requests then fail with "connection refused").
        if (System.getProperty(ContentServer.API_URL_PROPERTY) == null) {
            try {
                ContentServer.start();
                ContentServer.stop();
            } catch (Exception e) {
                // An exception here fails the class's static init, so every test that uses
                // AppTestSupport errors out instead of running against a wrong address.
                throw new IllegalStateException(e);
            }
        }
    }

    private AppTestSupport() {
    }

    /**
     * Waits for the application's background init (so nothing writes meanwhile), wipes
     * /sdcard/.com.en.oniontech.CDGAutoGuide/ and /data/data/com.en.oniontech.CDGAutoGuide/, then
     * copies the databases from assets again as the app's first start does. The state is then the
     * one a fresh install has right after ApplicationManager.onCreate.
     */
    public static void resetStorage() {
        waitLoaded();
        delete(new File(SD_DIR));
        delete(new File(DATA_DIR));
        // This runs after both deletes, so the freshly copied databases are not wiped again.
        DatabaseManager.getInstance().setDBFileCopy(RuntimeEnvironment.getApplication());
    }

    /** Waits for ApplicationManager's background init, then DatabaseManager.initDatabase(). */
    public static void loadManagers() {
        waitLoaded();
        DatabaseManager.getInstance().initDatabase();
    }

    /** Starts the stand-in (same ports for the whole JVM; no-op when running). */
    public static void startServer() {
        try {
            ContentServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the stand-in; the app's settings keep pointing at its closed 127.0.0.1 ports. */
    public static void stopServer() {
        ContentServer.stop();
    }

    /**
     * Runs the main looper in steps of 100 ms of looper time (Handler delays follow it) and 10 ms of
     * real time (System.currentTimeMillis, as the splash's 5 s, and background threads follow
     * that), until the condition holds; false after maxSteps.
     */
    public static boolean runUntil(BooleanSupplier condition, int maxSteps) {
        // The condition is checked before each step and once more after the last one, so maxSteps
        // 0 only checks it once. Example: maxSteps 3000 allows up to 300 s of looper time and at
        // least 30 s of real sleep.
        for (int i = 0; i < maxSteps; i++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    private static void waitLoaded() {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        // counted real sleeps: System.currentTimeMillis is Robolectric's app clock here
        for (int i = 0; !app.checkAppMgrLoaded(); i++) {
            // The limit is reached after 1501 sleeps of 20 ms, about 30 s of real time.
            if (i > 1500) throw new AssertionError("ApplicationManager init did not finish");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The state the first-start download leaves: the stand-in's tile database in place. */
    public static void placeMapTiles() throws IOException {
        File db = new File(MapManager.MAP_DB_FILE);
        db.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test call this more than once.
        Files.copy(new File(ContentServer.dataDir(), "contents/TOUR/ETC/1/mapData/en/1_img.sqlite").toPath(),
                db.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A small one-colour JPEG at path, as the camera or a screenshot leaves one. */
    public static void writeJpeg(String path, int color) throws IOException {
        new File(path).getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream os = new FileOutputStream(path);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing path, so the same call removes
        // single files too. Children go first because a directory only deletes once it is empty.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Runs statements on the app's database dbName (SPOT, COUR or INFO), as a content update could have left it. */
    public static void exec(String dbName, String... sql) {
        // Example: dbName "SPOT" with version "100002" opens DB_PATH + "SPOT_100002.db", the file
        // the splash leaves.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ApplicationContext.DB_PATH + dbName + "_"
                + DatabaseManager.getInstance().getDBVersion(dbName) + ".db", null, SQLiteDatabase.OPEN_READWRITE);
        for (String s : sql) db.execSQL(s);
        db.close();
    }
}
