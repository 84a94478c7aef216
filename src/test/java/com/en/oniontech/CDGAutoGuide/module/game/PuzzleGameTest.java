/*
 * Robolectric tests drive a SwapGameView through touch helpers from PuzzleTest and record every
 * value it passes to its state listener, and they check PuzzleManager by building fresh instances
 * that read back what earlier ones stored. Before each test, storage is wiped and the managers are
 * reloaded, so completed lists and saved games never carry over between tests. Boards are 24-slot
 * arrays in which slot i holding i means solved. The state listener is expected to emit 0 on
 * start, 1 at the shuffle, 2 after a swap and 3 on the finishing move, with getGameState reading 4
 * once the board is solved.
 */
package com.en.oniontech.CDGAutoGuide.module.game;

import static com.en.oniontech.CDGAutoGuide.scene.PuzzleTest.drag;
import static com.en.oniontech.CDGAutoGuide.scene.PuzzleTest.drop;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.game.swap.SwapGameView;
import com.en.oniontech.CDGAutoGuide.scene.PuzzleTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Swap and solved rules of the swap game, and how PuzzleManager keeps finished and running games. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest {

    /**
     * Keeps every state value in order, so one assertEquals checks both which events fired and
     * that no extra event slipped in.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    private SwapGameView game;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        game = new SwapGameView(RuntimeEnvironment.getApplication());
        game.addGameStateActionListener(events::add);
        // The tests treat this 4 by 6 setup as 24 slots, which is why solvedBoard sizes its array
        // to 24.
        game.setGameResource(R.drawable.pu_game_img1, 4, 6);
    }

    /**
     * Identity board. Scrambled boards are made from it by swapping pairs, so each piece still
     * appears exactly once.
     */
    private static int[] solvedBoard() {
        int[] b = new int[24];
        for (int i = 0; i < b.length; i++) b[i] = i;
        return b;
    }

    @Test
    public void shakeShowsSolvedThenShufflesIntoAPermutation() {
        game.init();
        game.start();
        assertEquals(Arrays.asList(0), events);
        assertNull(game.getGameInfoData()); // solved image, no board yet
        PuzzleTest.idle(500);
        assertEquals(0, game.getGameState());
        PuzzleTest.shuffle(); // one real second of solved image, then the shake
        assertEquals(2, game.getGameState());
        assertEquals(Arrays.asList(0, 1), events);
        // The clone lets the sort work on a copy. If the sorted copy equals the identity, the
        // shuffled board is a permutation: all 24 pieces present, none repeated.
        int[] board = game.getGameInfoData().clone();
        assertFalse(Arrays.equals(solvedBoard(), board));
        Arrays.sort(board);
        assertArrayEquals(solvedBoard(), board);
    }

    @Test
    public void dragSwapsTwoPiecesAndTheLastHomeSolves() {
        int[] board = solvedBoard();
        // Two swapped pairs, (0,1) and (5,22), so exactly two correct drags solve the board.
        board[0] = 1; board[1] = 0; board[5] = 22; board[22] = 5;
        game.init(board);
        game.start();

        // drag returns whether the game took the touch. Swapping slots 0 and 1 puts both pieces
        // home but leaves the 5/22 pair out, so state 2 is emitted, not the solve event.
        assertTrue(drag(game, 0, 1)); // slot 0 can be taken first
        int[] now = game.getGameInfoData();
        assertEquals(0, now[0]);
        assertEquals(1, now[1]);
        assertEquals(Arrays.asList(2), events);
        assertEquals(2, game.getGameState());

        drag(game, 5, 5); // dropped on itself: nothing changes
        drag(game, 5, 1000); // dropped off the board: nothing changes
        assertArrayEquals(now, game.getGameInfoData());
        assertEquals(Arrays.asList(2), events);
        long t = SystemClock.uptimeMillis(); // touch off every piece is not taken
        // 2000,2000 lies outside every piece, so dispatchTouchEvent must report the touch as not
        // handled.
        assertFalse(game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2000, 2000, 0)));

        // The second pair goes home here, so the event list grows by 3 and the board is reported
        // as null.
        drag(game, 22, 5); // last two pieces home
        assertEquals(Arrays.asList(2, 3), events);
        assertEquals(4, game.getGameState());
        assertNull(game.getGameInfoData());
        assertFalse(drag(game, 0, 1)); // a solved board takes no touch
    }

    @Test
    public void managerKeepsFinishedListAndRunningGame() throws Exception {
        // Each newPuzzleManager reads from storage, so making a new one after writes checks that
        // the data survived. The repeated updateComplete(3) must not break the lookup of 3.
        PuzzleManager mgr = PuzzleTest.newPuzzleManager();
        mgr.updateComplete(0);
        mgr.updateComplete(3);
        mgr.updateComplete(3);
        mgr = PuzzleTest.newPuzzleManager(); // read back from storage
        assertTrue(mgr.checkCompleteId(0) && mgr.checkCompleteId(3));
        assertFalse(mgr.checkCompleteId(1));
        mgr.setGameIndex(0);
        // Clears only the game chosen by setGameIndex (0). Game 3 stays complete after the reload.
        mgr.updateCompleteCancle();
        mgr = PuzzleTest.newPuzzleManager();
        assertFalse(mgr.checkCompleteId(0));
        assertTrue(mgr.checkCompleteId(3));

        // The arguments are game id, time, shake count and piece order. All three must come back
        // unchanged from getGameIngInfo for that id, and an id never saved (5) gives null.
        mgr.updateGameInfo(4, 65000, 7, new int[] { 2, 0, 1 });
        PuzzleManager.GameIngInfo info = mgr.getGameIngInfo(4);
        assertEquals(65000, info.gameTime);
        assertEquals(7, info.gameShakeCnt);
        assertArrayEquals(new int[] { 2, 0, 1 }, info.gamePiece);
        assertNull(mgr.getGameIngInfo(5));
        // Saving zeros with null pieces removes the running game, so the same lookup now gives
        // null.
        mgr.updateGameInfo(4, 0, 0, null);
        assertNull(mgr.getGameIngInfo(4));

        mgr.setGameIndex(8);
        // From index 8 the next game wraps to number 0, whose image is pu_game_img1.
        mgr.setNextGameIndex();
        assertEquals(0, mgr.getPuzzleGameData()[PuzzleManager.PUZZLE_GAME_NO]);
        assertEquals(R.drawable.pu_game_img1, mgr.getPuzzleGameData()[PuzzleManager.PUZZLE_GAME_IMG]);
    }

    @Test
    public void boardSavedDuringASwapHoldsEachPieceOnce() {
        int[] board = solvedBoard();
        board[0] = 1; board[1] = 0; board[5] = 22; board[22] = 5;
        game.init(board);
        game.start();
        // slot 0 dropped on slot 1, saved before the swap has animated
        drop(game, 0, 1);
        // drop skips the swap animation, yet the finishing move already reports state 3.
        assertEquals(3, game.getGameState());
        // The expected board has pair 0/1 home and pair 5/22 still swapped. The saved board must
        // have each piece once, never one piece in both slots of the swap.
        board[0] = 0; board[1] = 1;
        assertArrayEquals(board, game.getGameInfoData());
    }
}
