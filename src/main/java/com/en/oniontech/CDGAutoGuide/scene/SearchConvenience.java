/*
 * Lists amenity spots from the SPOT database grouped under three categories, with a header row for
 * each category followed by one tappable row per spot that opens the map for that spot. onCreate
 * must call setData before setUI, because setUI sizes and fills its rows from the arrays and the
 * count that setData builds. A category whose name or contents cannot be read keeps empty arrays,
 * so it still gets a header row but no spot rows. Tapping a spot row decodes its button tag back
 * into a category and position to look up the content id.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

public class SearchConvenience extends DefaultActivity implements DBContext, View.OnClickListener {

    /**
     * Category index values, queried in this order; entry i also picks the thumbnail
     * THUM_RES_IDS[i], so both arrays must keep the same length and order.
     */
    private static final int[] FIND_CATEGORY = { 8, 9, 7 };
    private static final int[] THUM_RES_IDS = { R.drawable.pic3, R.drawable.pic2,
                R.drawable.pic1 };

    private String[] m_arrThemeText;
    private String[][] m_arrTitleText;
    /**
     * Content ids laid out in the same [category][position] shape as m_arrTitleText, so a title
     * and its id share indices.
     */
    private int[][] m_arrConIds;
    /**
     * Total spot rows across all categories, used both to size the list and as the multiplier in
     * button tags.
     */
    private int m_nContentsNum;

    public SearchConvenience() {
        super(SearchConvenience.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scene_search_convenience);

        setData();
        setUI();
    }

    private void setData() {
        m_arrThemeText = new String[FIND_CATEGORY.length];
        m_arrTitleText = new String[FIND_CATEGORY.length][];
        m_arrConIds = new int[FIND_CATEGORY.length][];
        m_nContentsNum = 0;

        Cursor cursor;
        // The database is opened once for every query and closed after the loop, and each path
        // through the loop closes its cursor before moving on.
        m_DBMgr.openDB("SPOT", true);
        for (int i = 0, arrCnt = m_arrThemeText.length; i < arrCnt; ++i) {

            // 테이블명, 가져올 필드명, where조건, order by조건
            // m_arrThemeText[ ] 카테고리 이름
            // m_arrTitleText[ ] 컨텐츠 타이틀
            cursor = m_DBMgr.DBQuery(new DBContentQuery("CON_SPOT_CATEGORY",
                    new String[] { "CON_CATEGORY_NAME" },
                    "CON_CATEGORY_INDEX='" + FIND_CATEGORY[i] + "'", null));
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                m_arrTitleText[i] = new String[0];
                m_arrConIds[i] = new int[0];
                continue;
            }
            m_arrThemeText[i] = cursor.getString(cursor
                    .getColumnIndex("CON_CATEGORY_NAME"));
            cursor.close();

            cursor = m_DBMgr.DBQuery(new DBContentQuery("CON_SPOT_CONTENT",
                    new String[] { "CON_ID", "CON_TITLE" },
                    "CON_CATEGORY='" + FIND_CATEGORY[i] + "'", null));
            if (cursor == null || !cursor.moveToFirst()) {
                LOG.Log_DEV(TAG, FIND_CATEGORY[i] + "번 카테고리 검색이 안됐다... ");
                if (cursor != null) {
                    LOG.Log_DEV(TAG, FIND_CATEGORY[i] + "번 카테고리 커서는 있다.... ");
                    cursor.close();
                }
                m_arrTitleText[i] = new String[0];
                m_arrConIds[i] = new int[0];
                continue;
            }

            int idColumn = cursor.getColumnIndex("CON_ID");
            int titleColumn = cursor.getColumnIndex("CON_TITLE");
            // Both arrays are sized from getCount and filled by stepping the cursor once per row,
            // so ids and titles stay aligned by position.
            m_arrTitleText[i] = new String[cursor.getCount()];
            m_arrConIds[i] = new int[m_arrTitleText[i].length];

            for (int j = 0, titleCnt = m_arrTitleText[i].length; j < titleCnt; ++j) {
                m_arrConIds[i][j] = cursor.getInt(idColumn);
                m_arrTitleText[i][j] = cursor.getString(titleColumn);
                cursor.moveToNext();
                m_nContentsNum++;
            }

            cursor.close();
        }
        m_DBMgr.closeDB();
    }

    private void setUI() {
        Button btn;

        ((TextView) findViewById(R.id.title_center_text))
                .setText(R.string.amenities);
        findViewById(R.id.btn_title_search).setVisibility(View.GONE);
        findViewById(R.id.btn_title_top).setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One slot per spot plus one header per category; categories with 2, 0 and 3 spots give 5
        // + 3 = 8 rows.
        RelativeLayout[] layout = new RelativeLayout[m_nContentsNum
                + m_arrTitleText.length];

        ListView list = (ListView) findViewById(R.id.listview_search_convenience);
        CustomViewAdapter adapter = new CustomViewAdapter();

        int cnt = 0;

        int[] themeIndex = new int[m_arrTitleText.length];
        for (int i = 0; i < m_arrTitleText.length; i++) {
            layout[cnt] = (RelativeLayout) inflater.inflate(
                    R.layout.list_search_convenience_theme_bar, null);
            ((TextView) layout[cnt]
                    .findViewById(R.id.text_list_search_convein_theme))
                    .setText(m_arrThemeText[i]);
            // Header positions are recorded for the adapter; in the 2, 0, 3 example themeIndex
            // becomes {0, 3, 4}.
            themeIndex[i] = cnt;
            cnt++;
            for (int j = 0; j < m_arrTitleText[i].length; j++) {
                layout[cnt] = (RelativeLayout) inflater.inflate(
                        R.layout.list_search_convenience_bar, null);
                ((TextView) layout[cnt]
                        .findViewById(R.id.text_list_search_conven_bar))
                        .setText(m_arrTitleText[i][j]);
                ((ImageView) layout[cnt]
                        .findViewById(R.id.imgview_list_search_conven_bar))
                        .setImageBitmap(m_BitmapMgr.getBitmap(THUM_RES_IDS[i]));

                // Because j is always below m_nContentsNum, each tag decodes to a single pair:
                // with 5 spots in all, category 2 position 1 gives 2*5+1 = 11.
                btn = (Button) layout[cnt]
                        .findViewById(R.id.btn_list_search_conven_bar);
                // Tag encodes category and item index as i * m_nContentsNum + j
                btn.setTag(i * m_nContentsNum + j);
                btn.setOnClickListener(this);

                cnt++;
            }
        }

        adapter.initAdapter(layout, themeIndex);
        list.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.btn_list_search_conven_bar: {
            int tag = (Integer) v.getTag();
            LOG.Log_DEV(TAG, "OnClick id : " + id + ", tag : " + tag);

            Intent intent = new Intent(m_AppContext, DetailMap.class);
            // 11 / 5 = 2 and 11 % 5 = 1 recover the category and position; m_nContentsNum cannot
            // be zero here because a button exists only when at least one spot was loaded.
            intent.putExtra("route_id", m_arrConIds[tag / m_nContentsNum][tag % m_nContentsNum]);
            intent.putExtra("route_page", 1);
            // REORDER_TO_FRONT brings an already running DetailMap forward instead of stacking a
            // new one, and the finish below removes this list so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startNewDepthPage(intent);
            finish();

            break;
        }
        default:
            break;
        }
    }

}
