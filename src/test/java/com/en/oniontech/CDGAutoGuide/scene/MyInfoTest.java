/*
 * Drives the My screens end to end under Robolectric. MyCastle's menu opens the course list and
 * the album grid, then their detail screens. The tests check what each screen shows, the mail
 * Intent it builds, and the delete-with-confirmation that removes both the record and its file.
 * setUp runs before every test so records and files from an earlier test are not present. click
 * and confirm are the shared steps: click hands back the Intent the view started, and confirm
 * presses OK on the latest dialog and drains the main looper so the dialog's work has run before
 * the asserts.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingInfo;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.selnevio.map.MMap;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** My tab: My course with its detail, My album with its detail. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

    @Before
    public void setUp() {
        // Storage is reset before the managers are loaded, so they load after the reset rather
        // than before it.
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
    }

    /** Writes a small real JPEG where the camera or the screenshot would. */
    /** Clicks a view of the given screen and returns the Intent it started. */
    static Intent click(Activity activity, int id) {
        // performClick runs the listener synchronously, so any startActivity it makes is already
        // recorded when the next line reads it.
        activity.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded Intent; a second call would return the one
        // after it, or null when nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is the most recently created dialog, so the click before confirm
        // must be the one that opened it.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted (delete, finish) before the caller asserts on
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myCourseListsOpensMailsAndDeletesARecord() throws Exception {
        TrackingManager mgr = TrackingManager.getInstance();
        // The record takes its id from getNewTrackingIndex; the points are added between
        // startTracking and endTracking, and only the finished record is handed to the manager.
        TrackingInfo info = new TrackingInfo(mgr.getNewTrackingIndex());
        info.startTracking();
        info.addTrackingPoint(126.9917, 37.5797);
        info.addTrackingPoint(126.9917, 37.5807);
        info.endTracking();
        mgr.addTrackingInfo(info);
        // The thumbnail path is built from THUM_PATH and the tracking id; the same path is checked
        // later as the mail attachment and as the file removed on delete.
        String thum = ApplicationContext.THUM_PATH + "tracking/Tracking_Thum_" + info.getTrackingId() + ".jpg";
        AppTestSupport.writeJpeg(thum, 0xFF00AA00);

        MyCastle castle = Robolectric.buildActivity(MyCastle.class).setup().get();
        Intent intent = click(castle, R.id.btn_mycastle_menu2);
        assertEquals(MyCourse.class.getName(), intent.getComponent().getClassName());
        ActivityController<MyCourse> listCtl = Robolectric.buildActivity(MyCourse.class, intent).setup();
        ListView list = (ListView) listCtl.get().findViewById(R.id.listview_my_course);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row title must be a date in brackets: four digits, then a one- or two-digit month
        // and day, separated by dots.
        assertTrue(((TextView) row.findViewById(R.id.text_list_mycourse_bar_title)).getText().toString().matches("\\[\\d{4}\\.\\d{1,2}\\.\\d{1,2}\\]"));
        // The distance text is compared exactly with getTrackingDistance, so any change to its
        // rounding or units must change this line too.
        assertEquals("Distance : " + info.getTrackingDistance() + "m", ((TextView) row.findViewById(R.id.text_list_mycourse_bar_content1)).getText().toString());
        // The time text is a start and an end clock time joined by a tilde, each written as
        // digits, a colon, and digits.
        assertTrue(((TextView) row.findViewById(R.id.text_list_mycourse_bar_content2)).getText().toString().matches("Time : \\d+:\\d+~\\d+:\\d+"));
        assertNotNull(((ImageView) row.findViewById(R.id.imgview_list_mycourse_bar)).getDrawable());

        list.performItemClick(row, 0, 0);
        intent = shadowOf(listCtl.get()).getNextStartedActivity();
        assertEquals(DetailCourse.class.getName(), intent.getComponent().getClassName());
        // COURSE_START carries the first point added, with delta 0, so it must come through
        // unrounded.
        assertArrayEquals(new double[] {126.9917, 37.5797}, intent.getDoubleArrayExtra("COURSE_START"), 0);

        // The detail draws the recorded path on its map.
        DetailCourse detail = Robolectric.buildActivity(DetailCourse.class, intent).setup().get();
        // The map view is expected to be the first child of layout_detail_course.
        MMap map = (MMap) ((LinearLayout) detail.findViewById(R.id.layout_detail_course)).getChildAt(0);
        // Path overlays are counted across every layer; one recorded course must draw exactly one
        // Path, whatever other overlays exist.
        int paths = 0;
        for (Layer layer : map.getLayers())
            for (Overlay o : layer.getObjs().values())
                if (o instanceof Path) paths++;
        assertEquals(1, paths);

        // btn3 is the mail button: it must send with the course thumbnail file as EXTRA_STREAM.
        Intent mail = click(detail, R.id.gnb_depth3_my_info_btn3);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(new File(thum)), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // btn4 deletes only after the confirmation dialog. The record, its thumbnail file and the
        // detail screen all go.
        click(detail, R.id.gnb_depth3_my_info_btn4);
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(0, mgr.getTrackingList().length);
        assertFalse(new File(thum).exists());

        // The list screen is paused and resumed so that it re-reads the manager; its adapter must
        // then be empty.
        listCtl.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void myAlbumOpensSwipesMailsAndDeletesPhotos() throws Exception {
        String[] photos = new String[3];
        for (int i = 0; i < 3; i++) {
            // Three photos, Photo_1000 to Photo_1002, each get a different colour: i = 0, 1, 2
            // gives 0xFF000040, 0xFF000080, 0xFF0000C0.
            photos[i] = ApplicationContext.PHOTO_PATH + "Photo_" + (1000 + i) + ".jpg";
            AppTestSupport.writeJpeg(photos[i], 0xFF000000 | (0x40 * (i + 1)));
        }

        MyCastle castle = Robolectric.buildActivity(MyCastle.class).setup().get();
        Intent intent = click(castle, R.id.btn_mycastle_menu1);
        assertEquals(MyAlbum.class.getName(), intent.getComponent().getClassName());
        MyAlbum album = Robolectric.buildActivity(MyAlbum.class, intent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.grid_my_album);
        assertEquals(3, grid.getAdapter().getCount());

        // The middle photo (position 1) is clicked, so the detail screen should open on it rather
        // than on the first.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        intent = shadowOf(album).getNextStartedActivity();
        assertEquals(DetailInfoAlbum.class.getName(), intent.getComponent().getClassName());
        // ALBUM_RES_LIST holds every photo path, not only the clicked one. The detail screen flips
        // through the whole list.
        String[] shown = intent.getStringArrayExtra("ALBUM_RES_LIST");
        assertEquals(3, shown.length);

        DetailInfoAlbum detail = Robolectric.buildActivity(DetailInfoAlbum.class, intent).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.title_center_text);
        ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.filp_detail_info_album);
        // The title is the 1-based position over the count: displayed child 1 of 3 shows "2/3".
        assertEquals("2/3", title.getText().toString());
        assertEquals(1, flipper.getDisplayedChild());

        // A swipe to the left shows the next photo; at the end it stays.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
            detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
        }
        assertEquals("3/3", title.getText().toString());
        assertEquals(2, flipper.getDisplayedChild());

        Intent mail = click(detail, R.id.gnb_depth3_my_info_btn3);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is shown[2], the photo now on screen, not the one first clicked.
        assertEquals(Uri.fromFile(new File(shown[2])), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting the last photo leaves two. The flipper drops that child and the title becomes
        // "2/2".
        click(detail, R.id.gnb_depth3_my_info_btn4);
        confirm();
        assertFalse(new File(shown[2]).exists());
        assertEquals("2/2", title.getText().toString());
        assertEquals(2, flipper.getChildCount());
        // Two more deletes empty the list. The screen then finishes, and the photo directory has
        // no files left.
        click(detail, R.id.gnb_depth3_my_info_btn4);
        confirm();
        click(detail, R.id.gnb_depth3_my_info_btn4);
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(0, new File(ApplicationContext.PHOTO_PATH).list().length);
    }
}
