package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Castle guide, the search popup and its three searches, and the story spot list. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    static final String THUMB = ApplicationContext.SD_PATH + "download/thum/spot/";

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    static <T extends Activity> T open(Class<T> cls, Intent in) {
        return Robolectric.buildActivity(cls, in.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static Intent next(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static View row(Activity a, int list, int pos) {
        ListView l = a.findViewById(list);
        return l.getAdapter().getView(pos, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void castleGuideKeepsAutoCheckAndOpensMap() {
        SharedPreperenceUtil.getInstance().setBooleanValue("AUTOCHECK", "AUTO_LOGIN", false);
        CastleGuide g = open(CastleGuide.class, new Intent());
        CheckBox check = g.findViewById(R.id.check_castleguide);
        assertFalse(check.isChecked());
        check.performClick();
        assertTrue(SharedPreperenceUtil.getInstance().getBooleanValue("AUTOCHECK", "AUTO_LOGIN"));
        g.findViewById(R.id.btn_castleguide_menu1).performClick();
        Intent map = next(g, DetailMap.class);
        assertEquals(1, map.getIntExtra("con_is_adult", 0));
        assertEquals(1, map.getIntExtra("is_auto", 0));

        CastleGuide again = open(CastleGuide.class, new Intent());
        CheckBox shown = again.findViewById(R.id.check_castleguide);
        assertTrue(shown.isChecked());
        shown.performClick();
        again.findViewById(R.id.btn_castleguide_menu1).performClick();
        Intent manual = next(again, DetailMap.class);
        assertEquals(0, manual.getIntExtra("is_auto", 1));

        // the map's search button and story list open this screens
        DetailMap guideMap = open(DetailMap.class, manual);
        guideMap.findViewById(R.id.btn_title_search).performClick();
        assertEquals(1, next(guideMap, GuidePopUp.class).getIntExtra("con_is_adult", 0));
        guideMap.findViewById(R.id.gnb_depth2_guide_btn4).performClick();
        assertEquals(1, next(guideMap, DownLoad.class).getIntExtra("IS_ADULT", 0));
    }

    @Test
    public void guidePopUpOpensEachSearchAndCloses() {
        Intent fromMap = new Intent().putExtra("con_is_adult", 2);
        int[] buttons = { R.id.btn_story, R.id.btn_amenity, R.id.btn_txt };
        Class<?>[] screens = { SearchStory.class, SearchConvenience.class, SearchTxt.class };
        for (int i = 0; i < buttons.length; i++) {
            GuidePopUp p = open(GuidePopUp.class, fromMap);
            p.findViewById(buttons[i]).performClick();
            Intent search = next(p, screens[i]);
            assertEquals(i == 0 ? 2 : 0, search.getIntExtra("con_is_adult", 0));
            assertTrue(p.isFinishing());
        }
        GuidePopUp p = open(GuidePopUp.class, fromMap);
        p.findViewById(R.id.btn_close).performClick();
        assertTrue(p.isFinishing());
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void searchStoryListsFreeAndThemeCourses() {
        SearchStory s = open(SearchStory.class, new Intent().putExtra("con_is_adult", 2));
        assertEquals(6, count(s, R.id.list_story_free));
        View first = row(s, R.id.list_story_free, 0);
        assertEquals("[North Gate]", text(first, R.id.text_name));
        assertEquals("A gate in the hills", text(first, R.id.text_text));
        assertTrue(AppTestSupport.runUntil(() -> new File(THUMB + "spot106_1_s.png").exists()
                && ((ImageView) row(s, R.id.list_story_free, 5).findViewById(R.id.icon)).getDrawable() != null, 100));

        row(s, R.id.list_story_free, 1).findViewById(R.id.btn_detail).performClick();
        Intent story = next(s, StoryInfo.class);
        assertEquals(102, story.getIntExtra("con_id", 0));
        assertArrayEquals(new int[] { 101, 102, 103, 104, 105, 106 }, story.getIntArrayExtra("con_ids"));
        assertEquals(1, story.getIntExtra("call_page", 0));
        assertEquals(2, story.getIntExtra("con_is_adult", 0));

        s.findViewById(R.id.btn_story_theme).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.list_story_theme).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.list_story_free).getVisibility());
        assertEquals("[North ridge course_North Gate]", text(row(s, R.id.list_story_theme, 0), R.id.text_name));
        assertEquals("[South valley course_East Sluice Gate]", text(row(s, R.id.list_story_theme, 4), R.id.text_name));
        row(s, R.id.list_story_theme, 4).findViewById(R.id.btn_route).performClick();
        Intent route = next(s, DetailMap.class);
        assertEquals(105, route.getIntExtra("route_id", 0));
        assertEquals(1, route.getIntExtra("route_page", 0));
        assertTrue(s.isFinishing());
    }

    @Test
    public void searchTxtFiltersOnCompletedHangulSyllables() {
        SearchTxt t = open(SearchTxt.class, new Intent());
        EditText edit = t.findViewById(R.id.edit_search);
        assertEquals(14, count(t, R.id.list_txt));
        assertEquals("Fortress Wall Museum 성곽 박물관", text(row(t, R.id.list_txt, 0), R.id.text_list_search_bar));

        edit.setText("Wall");   // single-byte letters leave the list alone
        assertEquals(14, count(t, R.id.list_txt));
        edit.setText("성곽");
        assertEquals(4, count(t, R.id.list_txt));
        assertEquals("Inner Wall Section 안쪽 성곽", text(row(t, R.id.list_txt, 1), R.id.text_list_search_bar));
        assertEquals("Wall Side Restaurant 성곽 식당", text(row(t, R.id.list_txt, 3), R.id.text_list_search_bar));
        edit.setText("궁");     // a syllable no title holds
        assertEquals(0, count(t, R.id.list_txt));
        edit.setText("");
        assertEquals(14, count(t, R.id.list_txt));

        edit.setText("혜");
        assertEquals(1, count(t, R.id.list_txt));
        View hit = row(t, R.id.list_txt, 0);
        hit.findViewById(R.id.btn_list_search_bar_1).performClick();
        Intent route = next(t, DetailMap.class);
        assertEquals(201, route.getIntExtra("route_id", 0));
        assertEquals(1, route.getIntExtra("route_page", 0));
        assertTrue(t.isFinishing());
        hit.findViewById(R.id.btn_list_search_bar_2).performClick();
        Intent spot = next(t, DetailMap.class);
        assertEquals(201, spot.getIntExtra("route_id", 0));
        assertEquals(1, spot.getIntExtra("show_spot", 0));
        assertFalse(spot.hasExtra("route_page"));
    }

    @Test
    public void searchConvenienceGroupsAmenitiesUnderCategories() {
        SearchConvenience c = open(SearchConvenience.class, new Intent());
        ListView list = c.findViewById(R.id.listview_search_convenience);
        assertEquals(9, list.getAdapter().getCount());
        String[] expected = { "Parking", "Parking (Museum) 박물관 주차장", "Parking (Wall Park) 공원 주차장",
                "Tourist information", null, null, "Restroom", "Restroom (North Gate) 북문 화장실", null };
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] == null) continue;
            boolean theme = i % 3 == 0;
            assertEquals(!theme, list.getAdapter().isEnabled(i));
            assertEquals(expected[i], text(row(c, R.id.listview_search_convenience, i),
                    theme ? R.id.text_list_search_convein_theme : R.id.text_list_search_conven_bar));
        }
        row(c, R.id.listview_search_convenience, 7).findViewById(R.id.btn_list_search_conven_bar).performClick();
        Intent route = next(c, DetailMap.class);
        assertEquals(207, route.getIntExtra("route_id", 0));
        assertEquals(1, route.getIntExtra("route_page", 0));
        assertTrue(c.isFinishing());
    }

    @Test
    public void downLoadListsStorySpotsAndOpensStory() {
        DownLoad d = open(DownLoad.class, new Intent().putExtra("IS_ADULT", 2));
        assertEquals(6, count(d, R.id.listview_down_load));
        View third = row(d, R.id.listview_down_load, 2);
        assertEquals("3", text(third, R.id.text_list_down_load_bar_num));
        assertEquals("West Wall Path", text(third, R.id.text_list_down_load_bar_title));
        assertTrue(AppTestSupport.runUntil(() -> new File(THUMB + "spot106_1_s.png").length() > 0
                && ((ImageView) row(d, R.id.listview_down_load, 5)
                        .findViewById(R.id.imgview_list_down_load_bar_content)).getDrawable() != null, 100));

        third.findViewById(R.id.btn_list_down_load_bar).performClick();
        Intent story = next(d, StoryInfo.class);
        assertEquals(103, story.getIntExtra("con_id", 0));
        assertEquals(0, story.getIntArrayExtra("con_ids").length);
        assertEquals(1, story.getIntExtra("call_page", 0));
        assertEquals(2, story.getIntExtra("con_is_adult", 0));
    }

    @Test
    public void downLoadWithNoStorySpotsShowsAnEmptyList() {
        AppTestSupport.exec("SPOT", "DELETE FROM CON_SPOT_CONTENT WHERE CON_CATEGORY=0");
        DownLoad d = open(DownLoad.class, new Intent().putExtra("IS_ADULT", 1));
        assertEquals(0, count(d, R.id.listview_down_load));
    }

    @Test
    public void searchConvenienceKeepsCategoriesAfterAnEmptyOrMissingOne() {
        AppTestSupport.exec("SPOT", "DELETE FROM CON_SPOT_CONTENT WHERE CON_CATEGORY=8",
                "DELETE FROM CON_SPOT_CATEGORY WHERE CON_CATEGORY_INDEX=9");
        SearchConvenience c = open(SearchConvenience.class, new Intent());
        assertEquals(5, count(c, R.id.listview_search_convenience));
        assertEquals("Restroom (South Gate) 남문 화장실", text(row(c, R.id.listview_search_convenience, 4), R.id.text_list_search_conven_bar));
    }

    @Test
    public void searchConvenienceOpensTheTappedAmenityPastTheNinth() {
        for (int id = 301; id <= 310; id++)
            AppTestSupport.exec("SPOT", "INSERT INTO CON_SPOT_CONTENT VALUES (" + id + ", 8, 'Parking " + id + "', 37.58, 126.99)");
        SearchConvenience c = open(SearchConvenience.class, new Intent());
        row(c, R.id.listview_search_convenience, 12).findViewById(R.id.btn_list_search_conven_bar).performClick();
        assertEquals(310, next(c, DetailMap.class).getIntExtra("route_id", 0));
    }
}
