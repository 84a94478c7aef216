/*
 * Drives the puzzle screens as the app joins them: PuzzleSelect opened from CastleInfo, Puzzle
 * with its SwapGameView board, and DetailInfoPuzzle, plus what PuzzleManager keeps across back,
 * reopen and lifecycle changes. A board is an int array in which slot s is correct when it holds
 * s. drop turns two slot numbers into touch events on a 4-column grid, and solve keeps dragging
 * the piece that belongs in the first wrong slot. Timing mixes real sleeps, for the game's
 * wall-clock waits, with Robolectric's paused main looper advanced by idle, so moves should go
 * through shuffle and drag. Every test starts with a fresh manager built through newPuzzleManager.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.game.PuzzleManager;
import com.en.oniontech.CDGAutoGuide.module.game.swap.SwapGameView;
import com.en.oniontech.common.resource.BitmapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Puzzle select, play and solved-info screens, driven as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    /**
     * A fresh PuzzleManager for each test, built in setUp after the storage reset.
     */
    private PuzzleManager mgr;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        // The manager is rebuilt only after the reset, so the finished list it loads is the reset
        // one.
        mgr = newPuzzleManager();
    }

    /** The manager is a singleton that loads the finished list once; each test starts from its own. */
    public static PuzzleManager newPuzzleManager() throws Exception {
        // The private static field Instance is cleared so that getInstance builds and loads a new
        // manager instead of returning the cached one.
        java.lang.reflect.Field f = PuzzleManager.class.getDeclaredField("Instance");
        f.setAccessible(true);
        f.set(null, null);
        return PuzzleManager.getInstance();
    }

    public static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The game shows the solved image for one second of wall-clock time, then shakes frame by frame. */
    public static void shuffle() {
        // The real 1050 ms covers the one-second wall-clock wait with 50 ms to spare; the 10 s of
        // looper time then plays the whole shake. After that the state is 2 and the board is
        // mixed.
        sleep(1050);
        idle(10000);
    }

    static void sleep(long ms) {
        // An interrupt is rethrown as AssertionError, so a cut-short wait fails the test instead
        // of letting it check too early.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Drags the piece in slot from onto slot to of a 4-column board, then lets the swap animate. */
    public static boolean drag(SwapGameView game, int from, int to) {
        boolean taken = drop(game, from, to);
        // 500 ms of looper time lets the swap animation finish, so getGameInfoData already shows
        // the swapped board.
        idle(500);
        return taken;
    }

    /** Drags the piece in slot from onto slot to of a 4-column board; the swap has not animated yet. */
    public static boolean drop(SwapGameView game, int from, int to) {
        // One cell is a quarter of pu_game_img1's width plus one. For example, a 400 px image
        // gives cells of 101, so slot 6 (column 2, row 1) is touched at (252, 151). A drag to slot
        // 7 then moves dx 101 and dy 0.
        int cell = BitmapManager.getInstance().getBitmap(R.drawable.pu_game_img1).getWidth() / 4 + 1;
        float x = (from % 4) * cell + cell / 2, y = (from / 4) * cell + cell / 2;
        float dx = (to % 4 - from % 4) * cell, dy = (to / 4 - from / 4) * cell;
        long t = SystemClock.uptimeMillis();
        // The result of ACTION_DOWN tells whether the game took the touch; drag and drop pass it
        // back to the caller.
        boolean taken = game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // MOVE and UP both land on the target cell's centre, with no steps in between.
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return taken;
    }

    /** Drags pieces home one by one until the board is solved. */
    public static void solve(SwapGameView game) {
        int[] board;
        // Each pass reads the board again and makes one move, at most 30 passes. A null board ends
        // the loop early; a board already solved just finds nothing to do.
        for (int n = 0; n < 30 && (board = game.getGameInfoData()) != null; n++) {
            for (int s = 0; s < board.length; s++) {
                // For a board [1, 0, 2, ...], s is 0 and t is 1, and dragging 1 onto 0 gives [0,
                // 1, 2, ...].
                if (board[s] != s) {
                    // The scan for t needs the board to be a permutation; if s appears nowhere, t
                    // runs past the end.
                    int t = 0;
                    while (board[t] != s) t++;
                    drag(game, t, s);
                    break;
                }
            }
        }
    }

    public static SwapGameView gameOf(Puzzle puzzle) {
        // The game view is the first child of gameFrame.
        return (SwapGameView) ((FrameLayout) puzzle.findViewById(R.id.gameFrame)).getChildAt(0);
    }

    public static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static boolean solved(int[] board) {
        // A board is solved only when every slot i holds i; an empty board counts as solved.
        for (int i = 0; i < board.length; i++) if (board[i] != i) return false;
        return true;
    }

    @Test
    public void selectShowsThemesMarksFinishedAndOpensPuzzleOrInfo() {
        // Puzzles are numbered theme by theme, g * 3 + i, so finished index 4 is the second icon
        // of theme 2. Only that cell gets the extra puzzle_end child.
        mgr.updateComplete(4);
        CastleInfo castle = Robolectric.buildActivity(CastleInfo.class).setup().get();
        castle.findViewById(R.id.btn_castleinfo_menu4).performClick();
        Intent open = shadowOf(castle).getNextStartedActivity();
        assertEquals(PuzzleSelect.class.getName(), open.getComponent().getClassName());

        PuzzleSelect select = Robolectric.buildActivity(PuzzleSelect.class, open).setup().get();
        assertEquals("Theme 1", text(select, R.id.text_pubzzle_depth1));
        assertEquals("Theme 3", text(select, R.id.text_pubzzle_depth3));
        int[] grids = { R.id.grid_puzzle_select_1, R.id.grid_puzzle_select_2, R.id.grid_puzzle_select_3 };
        for (int g = 0; g < 3; g++) {
            GridView grid = select.findViewById(grids[g]);
            assertEquals(3, grid.getAdapter().getCount());
            for (int i = 0; i < 3; i++) // one icon, plus the puzzle_end mark on the finished one
                assertEquals(g * 3 + i == 4 ? 2 : 1, ((FrameLayout) grid.getAdapter().getView(i, null, grid)).getChildCount());
        }

        GridView grid2 = select.findViewById(R.id.grid_puzzle_select_2);
        // Item 1 of theme 2 is the finished index 4, so it opens DetailInfoPuzzle and not the
        // game.
        grid2.performItemClick(grid2.getAdapter().getView(1, null, grid2), 1, 1);
        assertEquals(DetailInfoPuzzle.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        GridView grid3 = select.findViewById(R.id.grid_puzzle_select_3);
        // Item 2 of theme 3 is index 8 and not finished, so it starts Puzzle and records 8 as
        // PUZZLE_GAME_NO.
        grid3.performItemClick(grid3.getAdapter().getView(2, null, grid3), 2, 2);
        assertEquals(Puzzle.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals(8, mgr.getPuzzleGameData()[PuzzleManager.PUZZLE_GAME_NO]);
    }

    @Test
    public void puzzleShufflesCountsTimesResetsAndFinishes() {
        mgr.setGameIndex(0);
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, new Intent()).setup().get();
        SwapGameView game = gameOf(puzzle);
        // Index 0 is titled "Puzzle 1-1": theme, then position within the theme, both counted from
        // 1.
        assertEquals("Puzzle 1-1", text(puzzle, R.id.title_center_text));
        assertEquals(0, game.getGameState()); // solved image shown first
        assertEquals("00 moves", text(puzzle, R.id.text_puzzle_move_cnt));

        shuffle();
        int[] board = game.getGameInfoData();
        // The states used here: 0 shows the solved image, 2 is play, 3 is a swap in progress, and
        // 4 is solved.
        assertEquals(2, game.getGameState());
        assertFalse(solved(board));
        String time = text(puzzle, R.id.text_puzzle_time_cnt);
        // The timer follows wall-clock time, so it takes a real second and a short idle to repaint
        // before the text changes.
        sleep(1000);
        idle(100);
        assertNotEquals(time, text(puzzle, R.id.text_puzzle_time_cnt));

        // s is the first wrong slot and t holds the piece for s. After the drag, slot s holds s
        // and slot t holds what s held before, a plain swap.
        int s = 0;
        while (board[s] == s) s++;
        int t = 0;
        while (board[t] != s) t++;
        assertTrue(drag(game, t, s));
        assertEquals(s, game.getGameInfoData()[s]);
        assertEquals(board[s], game.getGameInfoData()[t]);
        // The move count is padded to two digits.
        assertEquals("01 moves", text(puzzle, R.id.text_puzzle_move_cnt));

        // Reset goes back to the solved image and zero moves, so the board has to shuffle again
        // before it can be played.
        puzzle.findViewById(R.id.btn_puzzle_reset).performClick();
        assertEquals(0, game.getGameState());
        assertEquals("00 moves", text(puzzle, R.id.text_puzzle_move_cnt));
        shuffle();
        assertEquals(2, game.getGameState());
        assertFalse(solved(game.getGameInfoData()));

        // Solving ends in state 4, closes the game and opens DetailInfoPuzzle. A freshly loaded
        // manager still sees index 0 finished, so completion was stored and not only held in
        // memory.
        solve(game);
        assertEquals(4, game.getGameState());
        assertTrue(puzzle.isFinishing());
        assertEquals(DetailInfoPuzzle.class.getName(), shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(newPuzzleManagerQuiet().checkCompleteId(0));
    }

    public static PuzzleManager newPuzzleManagerQuiet() {
        // Wraps the checked exceptions from reflection so the call can sit inside an expression.
        try { return newPuzzleManager(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void timerShowsMinutesSecondsAndHundredths() throws Exception {
        // getStringCurrentTime is private and static, so it is reached through reflection and
        // called with a null target.
        java.lang.reflect.Method format = Puzzle.class.getDeclaredMethod("getStringCurrentTime", long.class);
        format.setAccessible(true);
        // 125340 ms is 125 s, which gives 2 min 5 s, and 340 ms gives 34 hundredths: "02:05:34".
        // 65050 ms gives "01:05:05". For 9 ms the hundredths are cut down to 0, not rounded.
        assertEquals("02:05:34", format.invoke(null, 125340L));
        assertEquals("01:05:05", format.invoke(null, 65050L));
        assertEquals("00:00:00", format.invoke(null, 9L));
    }

    @Test
    public void backStoresTheGameAndPuzzleResumesIt() {
        mgr.setGameIndex(2);
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, new Intent()).setup().get();
        SwapGameView game = gameOf(puzzle);
        shuffle();
        int[] board = game.getGameInfoData();
        // Slot 23 is column 3, row 5, so index 2's board has at least 24 slots. The drag swaps the
        // corner slot 0 with it.
        drag(game, 0, 23);
        int[] moved = game.getGameInfoData();
        assertEquals(board[23], moved[0]);
        // A real second passes before back, so the stored gameTime is at least 1000 ms.
        sleep(1000);
        puzzle.onBackPressed();
        assertTrue(puzzle.isFinishing());
        assertTrue(mgr.getGameIngInfo(2).gameTime >= 1000);

        // A new Puzzle with an empty Intent picks up index 2's stored game: state 2, the moved
        // board and one move.
        Puzzle again = Robolectric.buildActivity(Puzzle.class, new Intent()).setup().get();
        assertEquals(2, gameOf(again).getGameState());
        assertArrayEquals(moved, gameOf(again).getGameInfoData());
        assertEquals("01 moves", text(again, R.id.text_puzzle_move_cnt));
        idle(10);
        // Only the minutes and seconds are compared; the stored time makes them non-zero as soon
        // as the clock repaints.
        assertNotEquals("00:00", text(again, R.id.text_puzzle_time_cnt).substring(0, 5)); // clock carries on
    }

    @Test
    public void detailInfoShowsPuzzleAndGoesOnOrResets() {
        // Indices 0 and 2 are finished and index 0's page is shown, so "go" moves on to index 1.
        mgr.updateComplete(0);
        mgr.updateComplete(2);
        mgr.setGameIndex(0);
        ActivityController<DetailInfoPuzzle> c = Robolectric.buildActivity(DetailInfoPuzzle.class, new Intent()).setup();
        DetailInfoPuzzle info = c.get();
        assertEquals("Puzzle 1-1", text(info, R.id.title_center_text));
        assertEquals("About puzzle 1-1", text(info, R.id.text_detail_info_puzzle_bold));
        assertTrue(text(info, R.id.text_detail_info_puzzle).contains("puzzle 1-1"));
        assertNotNull(info.findViewById(R.id.frame_detail_info_puzzle).getBackground());

        info.findViewById(R.id.btn_detail_info_puzzle_go).performClick(); // 1 is not finished: play it
        assertTrue(info.isFinishing());
        assertEquals(Puzzle.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, mgr.getPuzzleGameData()[PuzzleManager.PUZZLE_GAME_NO]);

        // On index 1's page, the next puzzle, index 2, is finished. Go stays on this screen and
        // shows index 2 ("Puzzle 1-3") instead of starting a game.
        mgr.setGameIndex(1);
        info = Robolectric.buildActivity(DetailInfoPuzzle.class, new Intent()).setup().get();
        info.findViewById(R.id.btn_detail_info_puzzle_go).performClick(); // 2 is finished: show it here
        assertFalse(info.isFinishing());
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals("Puzzle 1-3", text(info, R.id.title_center_text));

        // A saved game is stored for index 2 so that the reset can be seen clearing it.
        mgr.updateGameInfo(2, 5000, 3, new int[] { 1, 0 });
        // Reset acts on the puzzle now shown, index 2. It clears that puzzle's finished mark and
        // saved game, leaves index 0 finished, and starts Puzzle.
        info.findViewById(R.id.btn_detail_info_puzzle_reset).performClick();
        assertFalse(mgr.checkCompleteId(2));
        assertTrue(mgr.checkCompleteId(0));
        assertNull(mgr.getGameIngInfo(2));
        assertEquals(Puzzle.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackKeepsTheGameAndBackStopsItsLoops() {
        mgr.setGameIndex(1);
        ActivityController<Puzzle> c = Robolectric.buildActivity(Puzzle.class, new Intent()).setup();
        SwapGameView game = gameOf(c.get());
        shuffle();
        drag(game, 0, 23);
        int[] board = game.getGameInfoData();
        // A full pause, stop, restart, start and resume cycle on the same activity must keep the
        // play state, the board and the move count.
        c.pause().stop().restart().start().resume();
        assertEquals(2, game.getGameState());
        assertArrayEquals(board, game.getGameInfoData());
        assertEquals("01 moves", text(c.get(), R.id.text_puzzle_move_cnt));
        c.get().onBackPressed();
        c.pause().stop().destroy();
        idle(100);
        // ZERO here means the main looper has no task waiting, so back and destroy have stopped
        // both the timer and the animation loops.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());   // nothing left running
    }

    @Test
    public void backDuringASwapStoresTheSwappedBoard() {
        mgr.setGameIndex(0);
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, new Intent()).setup().get();
        SwapGameView game = gameOf(puzzle);
        shuffle();
        int[] board = game.getGameInfoData();
        // drop does not idle, so the swap is still animating (state 3) when back is pressed.
        drop(game, 0, 1);
        assertEquals(3, game.getGameState());
        puzzle.onBackPressed();
        // The expected board is the shuffled one with slots 0 and 1 swapped by hand; back must
        // store the board as it will be once the swap ends.
        int first = board[0];
        board[0] = board[1];
        board[1] = first;
        Puzzle again = Robolectric.buildActivity(Puzzle.class, new Intent()).setup().get();
        assertArrayEquals(board, gameOf(again).getGameInfoData());
    }
}
