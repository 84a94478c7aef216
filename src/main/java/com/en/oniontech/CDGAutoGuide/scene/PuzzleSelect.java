/*
 * Shows a puzzle picker made of three grids of three thumbnails, one grid per theme, and opens
 * either the puzzle or its detail screen when a thumbnail is tapped. onCreate fetches the shared
 * PuzzleManager and wires the title and tab buttons once. onResume rebuilds all three grids every
 * time the screen returns, so completion markers follow whatever PuzzleManager reports after a
 * puzzle has been played. Puzzle numbers run from 0 to 8 as grid row times three plus cell
 * position, and grid building and tap handling both rely on that same mapping.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.game.PuzzleManager;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

public class PuzzleSelect extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared singleton that reports which puzzle numbers are complete and holds the number chosen
     * for the next game.
     */
    private PuzzleManager m_PuzzleMgr;

    public PuzzleSelect() {
        super(PuzzleSelect.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scene_puzzle_select);

        
        m_PuzzleMgr = PuzzleManager.getInstance();
        setUI();
    }

    private void setUI() {
        findViewById(R.id.btn_title_search).setVisibility(View.GONE);
        findViewById(R.id.btn_title_top).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_center_text)).setText(R.string.puzzle);

        Button btn = null;

        // Tabs 1, 2 and 4 open other screens through onClick; tab 3 stands for this screen and is
        // set up in onResume instead.
        btn = (Button) findViewById(R.id.gnb_depth2_info_btn1);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.gnb_depth2_info_btn2);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.gnb_depth2_info_btn4);
        btn.setOnClickListener(this);

        ((TextView) findViewById(R.id.text_pubzzle_depth1)).setText(R.string.puzzle_theme_1);
        ((TextView) findViewById(R.id.text_pubzzle_depth2)).setText(R.string.puzzle_theme_2);
        ((TextView) findViewById(R.id.text_pubzzle_depth3)).setText(R.string.puzzle_theme_3);
    }

    @Override
    public void onResume() {
        super.onResume();

        Button btn = null;

        // Tab 3 is shown held down and made unclickable to mark the current page; repeating this
        // on every resume keeps it in that state after returning from another screen.
        btn = (Button) findViewById(R.id.gnb_depth2_info_btn3);
        btn.setClickable(false);
        btn.setPressed(true);

        setPuzzleSelectUI();
    }

    /**
     * Row i holds the three thumbnails for the grid at m_GridIdList[i], so both arrays must keep
     * the same order, and each row needs three entries to match the cells built per grid.
     */
    private static final int m_IconResIdList[][] = {
            { R.drawable.puzzle1, R.drawable.puzzle2, R.drawable.puzzle3 },
            { R.drawable.puzzle4, R.drawable.puzzle5, R.drawable.puzzle6 },
            { R.drawable.puzzle7, R.drawable.puzzle8, R.drawable.puzzle9 } };
    private static final int m_GridIdList[] = {
            R.id.grid_puzzle_select_1,
            R.id.grid_puzzle_select_2,
            R.id.grid_puzzle_select_3};

    private void setPuzzleSelectUI() {
        GridView gridView = null;
        FrameLayout[] gridItems = null;

        int length = m_GridIdList.length;

        for (int i = 0; i < length; i++) {
            gridView = (GridView) findViewById(m_GridIdList[i]);

            // Exactly three cells per grid, one for each column of the matching m_IconResIdList
            // row.
            gridItems = new FrameLayout[3];

            for (int j = 0, jLength = gridItems.length; j < jLength; j++) {
                gridItems[j] = new FrameLayout(m_AppContext);
                gridItems[j].setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

                ImageView img = new ImageView(m_AppContext);
                img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                img.setImageBitmap(m_BitmapMgr.getBitmap(m_IconResIdList[i][j]));
                gridItems[j].addView(img);

                // Completed puzzles get an overlay marker
                if (m_PuzzleMgr.checkCompleteId(i * 3 + j)) {
                    // For grid 1, cell 2 this checks puzzle 1*3+2 = 5; the marker is added after
                    // the thumbnail, so the FrameLayout draws it on top.
                    ImageView over = new ImageView(m_AppContext);
                    over.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    over.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.puzzle_end));
                    gridItems[j].addView(over);
                }
            }

            CustomViewAdapter adapter = new CustomViewAdapter();
            adapter.initAdapter(gridItems);

            // A new adapter replaces the previous one on every resume, so cells from an earlier
            // visit are never reused with stale markers.
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
        case R.id.gnb_depth2_info_btn1:
        case R.id.gnb_depth2_info_btn2: {
            Intent intent = new Intent(m_AppContext, (id == R.id.gnb_depth2_info_btn1) ? Brochure.class : GalleryView.class);
            startFootDepthPage(intent);
            break;
        }
        case R.id.gnb_depth2_info_btn4: {
            Intent intent = new Intent(m_AppContext, PanoramaView.class);
            intent.putExtra("GALLERY_UI_INDEX", 1);
            startFootDepthPage(intent);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        LOG.Log_DEV(TAG, "onItemSelected() adapter : " + parent + ", view : " + view + ", index : " + index + ", long : " + id);

        // Any grid other than the first two counts as theme 2; tapping cell 1 in
        // grid_puzzle_select_3 gives 2*3+1 = 7, the same number its completion marker was checked
        // with.
        int selectTheme = (parent.getId() == R.id.grid_puzzle_select_1) ? 0 : (parent.getId() == R.id.grid_puzzle_select_2) ? 1 : 2;
        index += selectTheme * 3;

        // The number is stored in PuzzleManager before either screen starts; a completed puzzle
        // opens DetailInfoPuzzle, and an unfinished one opens Puzzle.
        m_PuzzleMgr.setGameIndex(index);

        if (m_PuzzleMgr.checkCompleteId(index)) {
            Intent intent = new Intent(m_AppContext, DetailInfoPuzzle.class);
            startNewDepthPage(intent);
        }
        else {
            Intent intent = new Intent(m_AppContext, Puzzle.class);
            startNewDepthPage(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen.
        finish();
    }

}
