/*
 * Runs a tile-swap puzzle inside a custom view: a picture is cut into a grid of SwapPiece cells,
 * shown solved, scrambled by animated random swaps, and then put back in order by the player
 * dragging one cell onto another. A Handler posts run() every GAME_SLEEP ms, and onProcess moves a
 * state index from READY through SHAKE to WAIT, CHANGE and END, while onDraw repaints on its own
 * delayed loop from the same fields. Moving cards are drawn by MovePiece copies, and the slot
 * underneath is hidden with setEnable(true). Calls must come in the order setGameResource,
 * addGameStateActionListener, init or init(int[]), then start; dispose ends the loop and frees the
 * bitmaps.
 */
package com.en.oniontech.CDGAutoGuide.module.game.swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.en.oniontech.CDGAutoGuide.module.game.GameContext;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.util.SpaceMath;

import java.util.ArrayList;
import java.util.Random;

/**
 * swap game view
 */
public class SwapGameView extends View implements Runnable, GameContext {
    private final static String TAG = SwapGameView.class.getSimpleName();

    // data
    private GameStateActionListener m_gameStateListener;
    private Paint m_Paint;
    /**
     * m_nShakeObjNum equals the column count passed to setGameResource; it sets how many pairs
     * each shake round swaps and also how onDraw lays out the solved picture.
     */
    private int m_nGameStateIndex, m_nPieceWidth, m_nPieceHeight, m_nShakeObjNum;
    private int m_nSelectIndex; // choice card index.
    private SwapPiece[] m_Pieces; // game card list
    /**
     * Copy that follows the finger during a drag and then animates the swapped card back into the
     * selected slot.
     */
    private MovePiece m_TempPiece;
    /**
     * One moving copy per swapped pair during the shake, m_nShakeObjNum in all.
     */
    private MovePiece[] m_ShakePiece;
    private int m_nShakeCnt; // count shake frame
    private long m_lReadyStartTime; // calculate ready time
    /**
     * Finger position at ACTION_DOWN; drag offsets are measured from it.
     */
    private float m_fSaveX, m_fSaveY;
    private Handler m_Handler;
    private boolean m_bRun;
    // common bmp
    private Bitmap[] m_ImgPiece;
    /**
     * Row k holds a pair of slot indices: [0] is the slot whose card moves out, [1] the slot it
     * trades with.
     */
    private int[][] m_arrShakeTargetIndex; // shake index data.
    private int m_nBitmapID;

    /**
     * Constructor
     */
    public SwapGameView(Context context) {
        super(context);
    }

    /**
     * addGameStateActionListener
     */
    public void addGameStateActionListener(GameStateActionListener listener) {
        this.m_gameStateListener = listener;
    }

    /**
     * getGameState
     */
    public int getGameState() {
        return this.m_nGameStateIndex;
    }

    /**
     * set source and init paint and handler
     * param id : stage resource id
     * param widthlen : game piece count width
     * param heightlen : game piece count height
     */
    public void setGameResource(int id, int widthlen, int heightlen) {
        m_nBitmapID = id;
        m_nSelectIndex = -1; // no card picked yet, so slot 0 can be picked first.
        // Piece width and height are read from the first cut bitmap only. Slot i starts with image
        // i, the solved order that checkComplete looks for.
        m_ImgPiece = BitmapManager.getInstance().getTempBitmap(id, widthlen, heightlen);
        m_nPieceWidth = m_ImgPiece[0].getWidth();
        m_nPieceHeight = m_ImgPiece[0].getHeight();
        int len = m_ImgPiece.length;
        m_Pieces = new SwapPiece[len];
        for (int index = 0; index < len; index++)
            m_Pieces[index] = new SwapPiece(index, m_ImgPiece[index], widthlen);
        m_TempPiece = new MovePiece();
        m_Handler = new Handler();
        m_Paint = new Paint();
        m_Paint.setColor(Color.YELLOW);
        m_nShakeObjNum = widthlen;
    }

    /**
     * game data init
     */
    public void init() {
        // READY shows the solved picture for at least 1000 ms before onProcess switches to SHAKE.
        // The listener must be set before this call, as it is used with no null check.
        this.m_nGameStateIndex = GAME_STATE_READY;
        this.m_gameStateListener.actionPerformed(GameStateActionListener.GAME_SHAKE); // counters shown from zero.
        // Pairs for the first shake round are drawn here; later rounds redraw them in shakeStart.
        initShakeData();
        m_nShakeCnt = 0; // init shake count.
        m_lReadyStartTime = System.currentTimeMillis();
    }

    /**
     * game data init
     * param datalist : initialize card state data.
     */
    public void init(int[] datalist) {
        // Restores a saved board, such as an array from getGameInfoData, and goes straight to WAIT
        // with no ready view or shake. Each value must be a valid image index and the array no
        // longer than the board; datalist[i] = 4 puts image 4 in slot i.
        this.m_nGameStateIndex = GAME_STATE_WAIT;
        for (int index = 0; index < datalist.length; index++) {
            m_Pieces[index].changePiece(datalist[index], m_ImgPiece[datalist[index]]);
        }
    }

    /**
     * game start.
     */
    public void start() {
        // run() re-posts itself while m_bRun holds, so the logic ticks every GAME_SLEEP ms until
        // dispose clears the flag and removes the pending callback. setGameResource must run
        // first, as it creates the Handler.
        m_bRun = true;
        m_Handler.postDelayed(this, GAME_SLEEP);
    }

    /**
     * RE-Start game
     */
    public void reStart(int id, int widthlen, int heightlen) {
        // dispose nulls the Handler and frees the bitmaps, so setGameResource has to run again
        // before start.
        dispose();
        // RE-Init
        setGameResource(id, widthlen, heightlen);
        init();
        start();
    }

    /**
     * stop game
     */
    public void stop() {
        // Only the state changes: the Handler keeps ticking and onDraw switches to the solved
        // picture, while touches stop being handled since they need WAIT.
        this.m_nGameStateIndex = GAME_STATE_END;
    }

    /**
     * handler run method.
     */
    @Override
    public void run() {
        if (m_bRun) {
            onProcess();
            m_Handler.postDelayed(this, GAME_SLEEP);
        }
    }

    /**
     * view game logic process loop.
     */
    private void onProcess() {
        switch (m_nGameStateIndex) {
            case GAME_STATE_READY:
                // Ready lasts at least one second; the check runs once per tick, so the switch can
                // come up to GAME_SLEEP ms later.
                if ((System.currentTimeMillis() - m_lReadyStartTime) >= 1000) {
                    m_nGameStateIndex = GAME_STATE_SHAKE;
                }
                break;
            case GAME_STATE_SHAKE:
                // A new shake phase begins only when every copy has finished its move.
                if (updateShake()) shakeStart();
                break;
            case GAME_STATE_CHANGE:
                // When the copy has reached the selected slot, that slot takes the card the copy
                // carries and is shown again, completing the swap started in onTouchEvent.
                if (!m_TempPiece.update()) { // card change complete.
                    m_Pieces[m_nSelectIndex].changePiece(m_TempPiece.getPieceId(), m_TempPiece.getPieceRes());
                    m_Pieces[m_nSelectIndex].setEnable(false);
                    m_TempPiece.dispose();
                    m_nSelectIndex = -1;
                    // A finished board reports GAME_END in place of GAME_MOVE and takes no further
                    // input, as touches need WAIT.
                    if (checkComplete()) {
                        m_nGameStateIndex = GAME_STATE_END;
                        this.m_gameStateListener.actionPerformed(GameStateActionListener.GAME_END);
                    } else {
                        this.m_gameStateListener.actionPerformed(GameStateActionListener.GAME_MOVE);
                        m_nGameStateIndex = GAME_STATE_WAIT;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * draw view
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (m_Pieces != null) {
            // In END and READY the cut images are drawn straight from m_ImgPiece in index order,
            // giving the solved picture whatever the slots hold. Column is index % m_nShakeObjNum
            // and row index / m_nShakeObjNum: with 3 columns, image 5 goes to (2 × width, 1 ×
            // height).
            if (this.m_nGameStateIndex == GAME_STATE_END
                    || this.m_nGameStateIndex == GAME_STATE_READY) { // draw answer image
                int len = m_ImgPiece.length;
                for (int index = 0; index < len; index++) {
                    canvas.drawBitmap(m_ImgPiece[index], (index % m_nShakeObjNum) * m_nPieceWidth,
                            (index / m_nShakeObjNum) * m_nPieceHeight, m_Paint);
                }
                // Each draw asks for the next one after GAME_SLEEP ms, so repainting keeps going
                // by itself; once dispose nulls m_Pieces the chain stops.
                postInvalidateDelayed(GAME_SLEEP);
                return;
            } else {
                int len = m_Pieces.length;
                for (int index = 0; index < len; index++)
                    m_Pieces[index].paint(canvas, m_Paint);
                if (m_nGameStateIndex == GAME_STATE_SHAKE) {
                    for (int index = 0; index < m_nShakeObjNum; index++)
                        m_ShakePiece[index].paint(canvas, m_Paint);
                } else m_TempPiece.paint(canvas, m_Paint);
                postInvalidateDelayed(GAME_SLEEP);
            }
        }
    }

    /**
     * choice card
     * return m_Pieces index(if not choice return -1)
     */
    private int getPieceIndex(float x, float y) {
        // Returns the first slot whose rectangle holds the point. A hit on the slot already
        // selected gives -1, so dropping a card back on its own slot is handled like a drop off
        // the board.
        int len = m_Pieces.length;
        for (int index = 0; index < len; index++)
            if (m_Pieces[index].checkSelect(x, y))
                return m_nSelectIndex == index ? -1 : index;
        return -1;
    }

    /**
     * card shake run handler
     */
    private boolean updateShake() {
        int count = 0;
        for (int index = 0; index < m_nShakeObjNum; index++) { // update move
            if (!m_ShakePiece[index].update()) count++;
        }
        // True only when update() returned false for all copies in this call.
        return count == m_nShakeObjNum;
    }

    /**
     * shake target index random data
     */
    private void initShakeData() {
        // Chooses m_nShakeObjNum distinct source slots, then as many distinct target slots that
        // are not sources, drawing random indices until enough are new. The board needs at least
        // twice m_nShakeObjNum slots for the second loop to finish; a 3 by 3 board with 3 columns
        // needs 6 of its 9.
        m_arrShakeTargetIndex = new int[m_nShakeObjNum][2];
        Random random = new Random();
        ArrayList<Integer> selectArray = new ArrayList<Integer>();
        ArrayList<Integer> changeArray = new ArrayList<Integer>();
        m_ShakePiece = new MovePiece[m_nShakeObjNum];
        for (int index = 0; index < m_nShakeObjNum; index++)
            m_ShakePiece[index] = new MovePiece();
        // select piece
        int temp;
        int count = 0;
        while (count < m_nShakeObjNum) {
            temp = random.nextInt(m_Pieces.length);
            if (!selectArray.contains(temp)) {
                selectArray.add(temp);
                m_arrShakeTargetIndex[count][0] = temp;
                count++;
            }
        }
        // select random piece
        count = 0;
        while (count < m_nShakeObjNum) {
            temp = random.nextInt(m_Pieces.length);
            if (!selectArray.contains(temp) && !changeArray.contains(temp)) {
                changeArray.add(temp);
                m_arrShakeTargetIndex[count][1] = temp;
                count++;
            }
        }
    }

    /**
     * Plays one shake round as three phases, one per call, chosen by m_nShakeCnt % 3. Phase 0
     * hides each source slot and sends a copy of its card toward its target. Phase 1 gives the
     * target slot the source's card and sends a copy of the target's old card back toward the
     * source. Phase 2 puts that old card into the source slot and shows it again, so each pair has
     * traded cards.
     */
    private void shakeStart() {
        int start, next;
        MovePiece movePiece;
        switch (m_nShakeCnt % 3) {
            case 0:
                for (int index = 0; index < m_nShakeObjNum; index++) { // init move piece data to shake piece
                    start = m_arrShakeTargetIndex[index][0];
                    next = m_arrShakeTargetIndex[index][1];
                    m_Pieces[start].setEnable(true);
                    m_ShakePiece[index].setPiece(m_Pieces[start]);
                    m_ShakePiece[index].setDistCoordi(SpaceMath.getMoveSmoothCoordi(
                            20, m_Pieces[start].getLocation(), m_Pieces[next].getLocation()));
                }
                break;
            case 1:
                for (int index = 0; index < m_nShakeObjNum; index++) {
                    start = m_arrShakeTargetIndex[index][0];
                    next = m_arrShakeTargetIndex[index][1];
                    movePiece = new MovePiece();
                    // The new copy is set from the target before the target takes the source's
                    // card, so it carries the target's old card back to the source.
                    movePiece.setPiece(m_Pieces[next]);
                    m_Pieces[next].changePiece(m_ShakePiece[index].getPieceId(), m_ShakePiece[index].getPieceRes());
                    m_ShakePiece[index] = movePiece;
                    m_ShakePiece[index].setDistCoordi(SpaceMath.getMoveSmoothCoordi(20,
                            m_Pieces[next].getLocation(), m_Pieces[start].getLocation()));
                }
                break;
            case 2:
                for (int index = 0; index < m_nShakeObjNum; index++) {
                    start = m_arrShakeTargetIndex[index][0];
                    next = m_arrShakeTargetIndex[index][1];
                    // m_ShakePiece[index] is now the copy made in phase 1, so the source slot gets
                    // the target's old card.
                    m_Pieces[start].changePiece(m_ShakePiece[index].getPieceId(), m_ShakePiece[index].getPieceRes());
                    m_Pieces[start].setEnable(false);
                }
                break;
            default:
                break;
        }

        m_nShakeCnt++;
        // The third call of round r makes m_nShakeCnt equal 3r, so the shake ends after SHAKE_MAX
        // full rounds; between rounds new random pairs are drawn.
        if ((m_nShakeCnt / 3) == SHAKE_MAX) { // finish shake
            this.m_gameStateListener.actionPerformed(GameStateActionListener.GAME_START);
            m_nGameStateIndex = GAME_STATE_WAIT;
        } else if ((m_nShakeCnt % 3) == 0) { // shake cycle finish.
            initShakeData();
        }
    }

    /**
     * check card complete
     */
    private boolean checkComplete() {
        int len = m_Pieces.length;
        for (int i = 0; i < len; i++)
            if (i != m_Pieces[i].getPieceId()) return false;
        return true;
    }

    /**
     * touch view action
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int target;
        // Touches are taken only in WAIT, so drags are ignored while the board shakes or a swap
        // animates.
        if (m_nGameStateIndex == GAME_STATE_WAIT) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m_fSaveX = event.getX();
                    m_fSaveY = event.getY();
                    // The down point picks the slot; a miss leaves m_nSelectIndex at -1 and the
                    // event is not consumed.
                    m_nSelectIndex = getPieceIndex(m_fSaveX, m_fSaveY);
                    if (m_nSelectIndex >= 0) {
                        m_TempPiece.setPiece(m_Pieces[m_nSelectIndex]);
                        // The picked slot is hidden so only the dragged copy shows its card.
                        m_Pieces[m_nSelectIndex].setEnable(true);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The copy is moved by the offset from the down point, truncated to whole
                    // pixels.
                    int dx = (int) (event.getX() - m_fSaveX);
                    int dy = (int) (event.getY() - m_fSaveY);
                    m_TempPiece.setMove(dx, dy);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (m_nSelectIndex >= 0) {
                        // The drop target comes from the dragged copy's location, not from the
                        // finger. A cancelled drag puts the picked card back, as a drop off the
                        // board does.
                        target = event.getAction() == MotionEvent.ACTION_CANCEL ? -1
                                : getPieceIndex(m_TempPiece.getLocation().x, m_TempPiece.getLocation().y);
                        LOG.Log_DEV(TAG, "####### CHANGE " + target + "th PIECE #########");
                        // With no valid target the copy is dropped and the picked slot shown
                        // again, leaving the board unchanged.
                        if (target < 0) {
                            m_TempPiece.dispose();
                            m_Pieces[m_nSelectIndex].setEnable(false);
                            m_nSelectIndex = -1;
                            m_nGameStateIndex = GAME_STATE_WAIT;
                            return true;
                        } else {
                            // The copy is placed on the target slot and animated back to the
                            // picked slot. Order matters: it is loaded from the target before the
                            // target takes the picked card, so it carries the target's old card,
                            // which onProcess writes into the picked slot once the move ends.
                            m_TempPiece.setDistCoordi(SpaceMath.getMoveSmoothCoordi(10,
                                    m_Pieces[target].getLocation(), m_Pieces[m_nSelectIndex].getLocation()));
                            m_TempPiece.setPiece(m_Pieces[target]);
                            m_Pieces[target].changePiece(m_Pieces[m_nSelectIndex].getPieceId(),
                                    m_Pieces[m_nSelectIndex].getPieceRes());
                            m_nGameStateIndex = GAME_STATE_CHANGE;
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    /**
     * get game card state data
     */
    public int[] getGameInfoData() {
        int[] datalist = null;
        // Returns null outside states 2 and 3. In state 3 the swap is half done, so the selected
        // slot is given the target's old id, which the moving copy still carries.
        if (this.m_nGameStateIndex == GAME_STATE_WAIT || this.m_nGameStateIndex == GAME_STATE_CHANGE) {
            datalist = new int[m_Pieces.length];
            int len = datalist.length;
            for (int index = 0; index < len; index++) {
                datalist[index] = m_Pieces[index].getPieceId();
            }
            if (this.m_nGameStateIndex == GAME_STATE_CHANGE) datalist[m_nSelectIndex] = m_TempPiece.getPieceId();
        }
        return datalist;
    }

    /**
     * dispose game data and view.
     */
    public void dispose() {
        // Clearing the flag and removing callbacks ends the tick loop; with the Handler nulled,
        // start cannot run again until setGameResource makes a new one.
        m_bRun = false;
        m_Handler.removeCallbacks(this);
        m_Handler = null;
        // Every slot was loaded from m_ImgPiece, so the slots and m_ImgPiece refer to the same
        // Bitmap objects.
        if (m_Pieces != null) {
            for (int index = 0, len = m_Pieces.length; index < len; index++) {
                if (m_Pieces[index] != null)
                    m_Pieces[index].flush();
            }
            m_Pieces = null;
        }
        m_Paint = null;
        if (m_TempPiece != null) {
            m_TempPiece.dispose();
            m_TempPiece = null;
        }

        if (m_ImgPiece != null) {
            for (int index = 0, len = m_ImgPiece.length; index < len; index++) {
                if (m_ImgPiece[index] != null) {
                    m_ImgPiece[index].recycle();
                    m_ImgPiece[index] = null;
                }
            }
            m_ImgPiece = null;
        }

        if (m_ShakePiece != null) {
            for (int index = 0, len = m_ShakePiece.length; index < len; index++)
                if (m_ShakePiece[index] != null)
                    m_ShakePiece[index].dispose();
            m_ShakePiece = null;
        }
        // The BitmapManager entry for this stage id is released after the view's own references
        // are gone.
        BitmapManager.getInstance().flushBitmap(this.m_nBitmapID);
        m_arrShakeTargetIndex = null;
    }
}
