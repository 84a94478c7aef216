/*
 * Covers sign-in and sharing. Setting keeps auto-login checkboxes and login or logout buttons; a
 * Twitter sign-in goes through SNSLogin's WebView handing over the PIN; MySNS composes and posts
 * from the album and course detail screens; and SNSManager reports failed sign-ins and posts to a
 * listener. TwitterStandIn is started again for each test and FacebookStandIn's posts are read
 * statically, so the tests take the post count before posting and index from it. Sign-in and
 * posting finish asynchronously, so waitStarted and the runUntil calls poll for up to 1000 ms
 * instead of asserting at once.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingInfo;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.FacebookStandIn;
import stubs.TwitterStandIn;
import twitter4j.TwitterException;

/** Setting's sign-in, sharing a photo and a course through MySNS, and the rules SNSManager keeps. */
@RunWith(RobolectricTestRunner.class)
public class SNSTest {

    /**
     * Records what the app posted to TWITTER during this test.
     */
    private TwitterStandIn twitter;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        // Started after the storage reset, once per test, so its post list belongs to this test.
        twitter = TwitterStandIn.start();
    }

    static Intent waitStarted(Activity from, Class<?> cls) {
        // peek leaves the Intent recorded, so getNextStartedActivity below takes that same one;
        // polling stops when any activity has started, whatever its class.
        assertTrue(AppTestSupport.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 1000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // which is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE;
        // idling afterwards runs what the handler posted.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int background(Activity a, int id) {
        // getCreatedFromResId gives the drawable resource that built the background. It tells the
        // login selector from the logout selector.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * SNSLogin as its WebView would run it: the page at LOAD_UI is loaded (fetched here, since
     * Robolectric's WebView renders nothing), onPageFinished injects its script, and the script's
     * getElementById('oauth_pin').innerHTML is handed to the page's HTMLOUT interface. With a wrong
     * pin the element's contents are replaced first.
     */
    static SNSLogin signInThroughSNSLogin(Intent login, String wrongPin) throws Exception {
        SNSLogin screen = Robolectric.buildActivity(SNSLogin.class, login).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webview_twitter_login);
        ShadowWebView sw = shadowOf(web);
        String url = login.getStringExtra("LOAD_UI");
        assertEquals(url, sw.getLastLoadedUrl());
        String page;
        // The LOAD_UI address is opened directly, so whatever serves it must be reachable while
        // the test runs.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        sw.getWebViewClient().onPageFinished(web, url);
        // The injected script must read exactly the oauth_pin element's innerHTML and pass it to
        // HTMLOUT.showHTML.
        assertEquals("javascript:window.HTMLOUT.showHTML(document.getElementById('oauth_pin').innerHTML);", sw.getLastLoadedUrl());
        // The non-greedy DOTALL match takes everything inside the oauth_pin div up to the first
        // closing div, across line breaks.
        Matcher m = Pattern.compile("id=\"oauth_pin\">(.*?)</div>", Pattern.DOTALL).matcher(page);
        assertTrue(m.find());
        // Only the text between code tags is swapped for wrongPin; the rest of the markup the
        // script would pass on is kept.
        String inner = wrongPin == null ? m.group(1) : m.group(1).replaceAll("<code>.*</code>", "<code>" + wrongPin + "</code>");
        ((SNSLogin.MyJavaScriptInterface) sw.getJavascriptInterface("HTMLOUT")).showHTML(inner);
        // With a wrong PIN, showHTML throws before this point, and the exception leaves this
        // method for the caller.
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** Types text into MySNS, commits it and waits for the completion popup; OK closes the screen. */
    static void commit(Intent intent, String text, String title, int expectedChars) {
        ActivityController<MySNS> ctl = Robolectric.buildActivity(MySNS.class, intent).setup();
        MySNS sns = ctl.get();
        assertEquals(title, ((TextView) sns.findViewById(R.id.title_center_text)).getText().toString());
        assertNotNull(((ImageView) sns.findViewById(R.id.imgview_my_sns)).getDrawable());
        ((EditText) sns.findViewById(R.id.edittext_mysns)).setText(text);
        // The counter shows the characters kept over 140, so a longer text must already have been
        // cut to 140.
        assertEquals(expectedChars + "/140", ((TextView) sns.findViewById(R.id.text_mysns_txtnum)).getText().toString());
        sns.findViewById(R.id.btn_mysns_commit).performClick();
        // ProgressDialog is an AlertDialog too, so it is excluded explicitly; the wait ends only
        // when the result dialog is showing.
        assertTrue(AppTestSupport.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        }, 1000));
        assertEquals("Sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sns.isFinishing());
    }

    @Test
    public void settingKeepsAutoLoginAndSignsInAndOut() throws Exception {
        // Both boxes start checked, as the app's first run leaves them (DownloadManager).
        SharedPreperenceUtil.getInstance().setBooleanValue("FACEBOOK", "AUTO_LOGIN", true);
        // Both keys start true, so unchecking the Twitter box below can be seen writing false.
        SharedPreperenceUtil.getInstance().setBooleanValue("TWITTER", "AUTO_LOGIN", true);
        MyCastle castle = Robolectric.buildActivity(MyCastle.class).setup().get();
        castle.findViewById(R.id.btn_mycastle_menu4).performClick();
        Intent toSetting = shadowOf(castle).getNextStartedActivity();
        assertEquals(Setting.class.getName(), toSetting.getComponent().getClassName());
        Setting setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        CheckBox twAuto = (CheckBox) setting.findViewById(R.id.check_setting_2);
        assertTrue(((CheckBox) setting.findViewById(R.id.check_setting_1)).isChecked());
        assertTrue(twAuto.isChecked());
        twAuto.performClick();
        assertFalse(SharedPreperenceUtil.getInstance().getBooleanValue("TWITTER", "AUTO_LOGIN"));
        // Neither service is signed in yet, so both buttons show the login selector.
        assertEquals(R.drawable.login_btn_selector, background(setting, R.id.btn_setting_1));
        assertEquals(R.drawable.login_btn_selector, background(setting, R.id.btn_setting_2));

        // Facebook: the stand-in's sign-in dialog, "Sign in".
        setting.findViewById(R.id.btn_setting_1).performClick();
        // Pressing the sign-in dialog's positive button signs in, and the button turns to the
        // logout selector.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.logout_btn_selector, background(setting, R.id.btn_setting_1));

        // Twitter: request token, then SNSLogin's authorisation page hands over the PIN.
        setting.findViewById(R.id.btn_setting_2).performClick();
        signInThroughSNSLogin(waitStarted(setting, SNSLogin.class), null);
        assertEquals(R.drawable.logout_btn_selector, background(setting, R.id.btn_setting_2));
        // A click while signed in signs out at once, with no dialog, and the login selector
        // returns.
        setting.findViewById(R.id.btn_setting_2).performClick();
        assertEquals(R.drawable.login_btn_selector, background(setting, R.id.btn_setting_2));
        setting.findViewById(R.id.btn_setting_2).performClick();
        signInThroughSNSLogin(waitStarted(setting, SNSLogin.class), null);
        assertTrue(SNSManager.getInstance().isLogin("TWITTER"));

        // Restart: only the service with auto-login stays signed in, and Setting shows it so.
        SNSManager.getInstance().destroy();
        SNSManager.getInstance().initSNSManager(RuntimeEnvironment.getApplication());
        setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        assertTrue(((CheckBox) setting.findViewById(R.id.check_setting_1)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.check_setting_2)).isChecked());
        assertEquals(R.drawable.logout_btn_selector, background(setting, R.id.btn_setting_1));
        assertEquals(R.drawable.login_btn_selector, background(setting, R.id.btn_setting_2));
        // Clicking the signed-in FACEBOOK button signs out, and isLogin then reports false.
        setting.findViewById(R.id.btn_setting_1).performClick();
        assertEquals(R.drawable.login_btn_selector, background(setting, R.id.btn_setting_1));
        assertFalse(SNSManager.getInstance().isLogin("FACEBOOK"));
    }

    @Test
    public void sharesAlbumPhotoOnTwitter() throws Exception {
        String photo = ApplicationContext.PHOTO_PATH + "Photo_2000.jpg";
        AppTestSupport.writeJpeg(photo, 0xFF2040C0);
        MyAlbum album = Robolectric.buildActivity(MyAlbum.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.grid_my_album);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        DetailInfoAlbum detail = Robolectric.buildActivity(DetailInfoAlbum.class, shadowOf(album).getNextStartedActivity()).setup().get();

        // btn2 shares on Twitter. Not signed in, it first runs the SNSLogin sign-in, and MySNS
        // starts only afterwards.
        detail.findViewById(R.id.gnb_depth3_my_info_btn2).performClick();
        signInThroughSNSLogin(waitStarted(detail, SNSLogin.class), null);
        Intent share = waitStarted(detail, MySNS.class);
        assertEquals("TWITTER", share.getStringExtra("SNS_TYPE"));
        // SUM_DATA is the photo's own path, so the posted media must be that file's bytes.
        assertEquals(photo, share.getStringExtra("SUM_DATA"));

        // The box takes at most 140 characters; exactly those are posted with the photo.
        StringBuilder text = new StringBuilder("Palace garden ");
        while (text.length() < 150) text.append('*');
        int before = twitter.posts().size();
        commit(share, text.toString(), "Share on Twitter", 140);
        assertEquals(before + 1, twitter.posts().size());
        TwitterStandIn.Post post = twitter.posts().get(before);
        // The post carries exactly the first 140 characters typed.
        assertEquals(text.substring(0, 140), post.text);
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), post.media);
    }

    @Test
    public void sharesCourseScreenshotOnFacebook() throws Exception {
        TrackingManager mgr = TrackingManager.getInstance();
        TrackingInfo info = new TrackingInfo(mgr.getNewTrackingIndex());
        info.startTracking();
        info.addTrackingPoint(126.9917, 37.5797);
        info.addTrackingPoint(126.9927, 37.5807);
        info.endTracking();
        mgr.addTrackingInfo(info);
        // The thumbnail is written so that the course list row has an image to load.
        AppTestSupport.writeJpeg(ApplicationContext.THUM_PATH + "tracking/Tracking_Thum_" + info.getTrackingId() + ".jpg", 0xFF00AA00);
        MyCourse course = Robolectric.buildActivity(MyCourse.class).setup().get();
        ListView list = (ListView) course.findViewById(R.id.listview_my_course);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DetailCourse detail = Robolectric.buildActivity(DetailCourse.class, shadowOf(course).getNextStartedActivity()).setup().get();

        detail.findViewById(R.id.gnb_depth3_my_info_btn1).performClick();
        // btn1 shares on Facebook. Not signed in, it shows the sign-in dialog; the positive button
        // signs in and then starts MySNS.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent share = waitStarted(detail, MySNS.class);
        assertEquals("FACEBOOK", share.getStringExtra("SNS_TYPE"));
        String shot = share.getStringExtra("SUM_DATA");
        // The screenshot is written to a separate tracking_ file named by the tracking id, not to
        // the list thumbnail.
        assertEquals("/sdcard/.com.en.oniontech.CDGAutoGuide/tracking/tracking_" + info.getTrackingId() + ".jpg", shot);
        byte[] image = Files.readAllBytes(new File(shot).toPath());

        int before = FacebookStandIn.posts().size();
        // "Our walk round the palace" is 25 characters, under the 140 limit, so it is posted
        // whole.
        commit(share, "Our walk round the palace", "Share on Facebook", 25);
        FacebookStandIn.Post post = FacebookStandIn.posts().get(before);
        assertEquals("Our walk round the palace", post.message);
        assertArrayEquals(image, post.picture);

        // Signed in already: the next share opens MySNS at once.
        detail.findViewById(R.id.gnb_depth3_my_info_btn1).performClick();
        assertEquals(MySNS.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedSignInsAndPostsAreReported() throws Exception {
        final List<String> reports = new ArrayList<String>();
        // Each report is the service name followed by the action number, for example "FACEBOOK1".
        SNSContext.SNSActionListener listener = (action, sub) -> reports.add(sub + action);
        SNSManager mgr = SNSManager.getInstance();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        // A wrong PIN: twitter4j's error reaches SNSLogin's caller, the listener hears of it.
        mgr.loginSNS("TWITTER", setting, listener, false);
        try {
            signInThroughSNSLogin(waitStarted(setting, SNSLogin.class), "0000000");
            fail();
        } catch (TwitterException e) {
            // The wrong PIN comes back from the service as HTTP 401 and is not caught on the way
            // out.
            assertEquals(401, e.getStatusCode());
        }
        assertFalse(mgr.isLogin("TWITTER"));

        // Facebook's dialog cancelled.
        mgr.loginSNS("FACEBOOK", setting, listener, false);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mgr.isLogin("FACEBOOK"));

        // A session the service no longer knows: the post starts, then fails.
        String photo = ApplicationContext.PHOTO_PATH + "Photo_2001.jpg";
        AppTestSupport.writeJpeg(photo, 0xFF000000);
        mgr.loginSNS("FACEBOOK", setting, listener, false);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The stored ACCESS_TOKEN is logged out at the service, so the app still holds a token
        // that the service no longer accepts.
        FacebookStandIn.logout(RuntimeEnvironment.getApplication().getSharedPreferences("FACEBOOK", 0).getString("ACCESS_TOKEN", null));
        try {
            // When called directly, updateMySNS lets the IOException from the failed post reach
            // the caller.
            mgr.updateMySNS("FACEBOOK", photo, "text", listener);
            fail();
        } catch (java.io.IOException expected) {
        }
        // In order: Twitter sign-in failed (-1), Facebook dialog cancelled (-1), Facebook signed
        // in (1), post started (0), post failed (-1).
        assertEquals("[TWITTER-1, FACEBOOK-1, FACEBOOK1, FACEBOOK0, FACEBOOK-1]", reports.toString());
    }

    @Test
    public void thumbnailSurvivesLeavingWithHomeAndReturning() throws Exception {
        String photo = ApplicationContext.PHOTO_PATH + "Photo_2002.jpg";
        AppTestSupport.writeJpeg(photo, 0xFF808080);
        ActivityController<MySNS> ctl = Robolectric.buildActivity(MySNS.class,
                new Intent().putExtra("SNS_TYPE", "TWITTER").putExtra("SUM_DATA", photo)).setup();
        // This is what leaving with Home and coming back does to the activity. The thumbnail's
        // bitmap must not be recycled on the way.
        ctl.pause().stop().restart().start().resume();
        ImageView view = (ImageView) ctl.get().findViewById(R.id.imgview_my_sns);
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void failedPostIsShownAsFailed() throws Exception {
        String photo = ApplicationContext.PHOTO_PATH + "Photo_2003.jpg";
        AppTestSupport.writeJpeg(photo, 0xFF000000);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // A null listener is accepted; nothing here needs the reports.
        SNSManager.getInstance().loginSNS("FACEBOOK", setting, null, false);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The token is logged out at the service after the sign-in, so the post below fails.
        FacebookStandIn.logout(RuntimeEnvironment.getApplication().getSharedPreferences("FACEBOOK", 0).getString("ACCESS_TOKEN", null));
        MySNS sns = Robolectric.buildActivity(MySNS.class,
                new Intent().putExtra("SNS_TYPE", "FACEBOOK").putExtra("SUM_DATA", photo)).setup().get();
        ((EditText) sns.findViewById(R.id.edittext_mysns)).setText("Our walk");
        sns.findViewById(R.id.btn_mysns_commit).performClick();
        // This waits until the progress dialog has given way to the result dialog.
        assertTrue(AppTestSupport.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return !(d instanceof ProgressDialog) && d.isShowing();
        }, 1000));
        assertEquals("Sending failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pinPageWithoutPinClosesSignIn() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        SNSManager.getInstance().loginSNS("TWITTER", setting, null, false);
        SNSLogin screen = Robolectric.buildActivity(SNSLogin.class, waitStarted(setting, SNSLogin.class)).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webview_twitter_login);
        ((SNSLogin.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).showHTML("");
        assertTrue(screen.isFinishing());
        assertFalse(SNSManager.getInstance().isLogin("TWITTER"));
    }
}
