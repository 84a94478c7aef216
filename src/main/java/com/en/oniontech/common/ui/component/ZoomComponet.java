/*
 * ImageView that draws its drawable through its own Matrix to support fit-to-view, one-finger
 * panning and two-finger pinch zoom. On every layout it records the view size and fits and centres
 * the image; that fit scale becomes the minimum and default scale. The touch methods expect a
 * down, an optional pointer-down, moves, and then an up or pointer-up. Each move rebuilds the
 * matrix from a snapshot taken at gesture start, then clamps it with matrixTuning. Scale limits
 * are enforced only when a finger lifts, through restore. onDraw applies the matrix to the canvas,
 * draws the cached drawable and hands the transformed canvas to onRender.
 */
package com.en.oniontech.common.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.util.SpaceMath;

public abstract class ZoomComponet extends ImageView {
	protected String TAG;

	/**
	 * Finger distance at pointer-down. The zoom factor for each move is newDist / m_fOldDist.
	 */
	private float  	m_fOldDist 			= 1f;
	private float  	m_fMaxScale;
	/**
	 * initImgPos overwrites the minimum with the fit scale on every layout that has a drawable, so
	 * a setMinScale made before layout does not last.
	 */
	private float  	m_fMinScale;
	private float   m_fCurrentRatio;
	private float   m_fDefaultRatio;
	/**
	 * Inverse of the fit scale, e.g. a fit scale of 0.5 gives 2.
	 */
	protected float   m_fDefaultScale;

	protected float m_fImgWidth;
	protected float m_fImgHeight;

	private int m_nViewWidth;
	private int m_nViewHeight;
	
	private static final int ZOOM 			= 2;
	private static final int DRAG  			= 1;
	private static final int NONE     		= 0;
	private static final int WIDTH     		= 0;
	private static final int HEIGHT     	= 1;

	private int m_nTouchMode  				= NONE;
	
	protected Matrix  	matrix;
	/**
	 * Snapshot of matrix taken at touch-down or pinch start. Moves rebuild from it, so offsets and
	 * scale factors are measured from gesture start rather than adding up frame by frame.
	 */
	private Matrix  	savedMatrix;
	/**
	 * Cached by the three setImage overrides. While it is null, nothing is drawn and fitting and
	 * clamping are skipped.
	 */
	private Drawable 	baseDrawable;

	// Point
	private PointF start;
	private PointF mid;
	private PointF fingerStart;
	private PointF fingerEnd;
	private PointF zoomActionStart;
	private PointF zoomActionEnd;
	
	protected BitmapManager imgMgr;

	public ZoomComponet(String tag, Context context) {
		super(context);
		TAG = tag;
		setResource();
	}
	
	/**
	 * Every layout pass re-reads the view size and re-fits and centres the image, so any current
	 * zoom or pan is dropped. onViewReady runs last and sees the fitted matrix.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) { 
		super.onLayout(changed,left,top,right,bottom); 
		onLayout(right-left,bottom-top);
		initViewPos();
		init();
		onViewReady();
	} 

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		baseDrawable = getDrawable();
	}
	@Override
	public void setImageResource(int id) {
		super.setImageResource(id);
		baseDrawable = getDrawable();
	}
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		baseDrawable = getDrawable();
	}
	
	protected void init() {
		initImgPos();
	}
	
	/**
	 * When the intrinsic size already fits the view, the matrix's current scale is kept and the
	 * image is only recentred. Otherwise the longer image side sets the scale. The follow-up
	 * checks handle an overflow left on the other side. Example: a 1000x500 view and an 800x600
	 * image fit WIDTH at 1.25, which makes the height 750 > 500, so the scale drops to 500/600 ≈
	 * 0.83. That gives 666x500, centred at x = 500 - 333 = 167, y = 0.
	 */
	private void initImgPos() {
		// 중앙에 위치할 수 있도록 한다.
	    float[] value = new float[9];
	    int fitSide = HEIGHT;
	    matrix.getValues(value);
	    
	    if(baseDrawable!=null) {
	    	m_fImgWidth  	= baseDrawable.getIntrinsicWidth();
	    	m_fImgHeight 	= baseDrawable.getIntrinsicHeight();
	    	
	    	// Default Image Radios Init
	    	int nScaleW = (int)(m_fImgWidth * value[Matrix.MSCALE_X]);
	    	int nScaleH = (int)(m_fImgHeight * value[Matrix.MSCALE_Y]);
	    	
	    	// Init Translate X, Y = 0
	    	value[Matrix.MTRANS_X] = 0;
	    	value[Matrix.MTRANS_Y] = 0;
	    	
	    	// View 내에 정상적으로 Fixed 하지 않는 경우 Image 를 Fixed 한다.
	    	if( (m_fImgWidth > m_nViewWidth) || (m_fImgHeight > m_nViewHeight) ) {
	    		fitSide = (m_fImgWidth > m_fImgHeight) ? WIDTH : HEIGHT;
	    		
	    		if( fitSide == WIDTH ) {
	    			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (m_nViewWidth / m_fImgWidth);
	    		} else {
	    			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (m_nViewHeight / m_fImgHeight);
	    		}

    			nScaleW = (int)(m_fImgWidth * value[Matrix.MSCALE_X]);
    			nScaleH = (int)(m_fImgHeight * value[Matrix.MSCALE_Y]);

    			if( nScaleW > m_nViewWidth ) {
    				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (m_nViewWidth / m_fImgWidth);
    			}
    			
    			if( nScaleH > m_nViewHeight ) {
    				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (m_nViewHeight / m_fImgHeight);
    			}
	    	}
	    	
			nScaleW = (int)(m_fImgWidth * value[Matrix.MSCALE_X]);
			nScaleH = (int)(m_fImgHeight * value[Matrix.MSCALE_Y]);

	    	// View의 중간 위치 계산
	    	value[Matrix.MTRANS_X] = (m_nViewWidth / 2f) - (nScaleW / 2f);
	    	value[Matrix.MTRANS_Y] = (m_nViewHeight / 2f) - (nScaleH / 2f);
	    	
	    	matrix.setValues(value);
	    	setImageMatrix(matrix);
	    	
	    	// Minimum, default and current ratio all start at the fit scale, so checkRatio is true
	    	// right after layout.
	    	m_fCurrentRatio = m_fMinScale = m_fDefaultRatio = value[Matrix.MSCALE_X];
	    	m_fDefaultScale = 1 / m_fMinScale;
	    }
	}
	
	private void initViewPos() {
		m_nViewWidth  = getWidth(); 
		m_nViewHeight = getHeight();
	}
	
	/**
	 * Clamps the translation to the range [view - scaled, 0], so a larger-than-view image leaves
	 * no gap at its edges. Example: view width 1000, scaled width 1500, x = -700 becomes -500, and
	 * x = 50 becomes 0. Any axis smaller than the view is then centred instead, e.g. width 800
	 * gives x = 100. This only edits the matrix, so callers still call setImageMatrix.
	 */
	private void matrixTuning(Matrix matrix) {
		// Image Move 처리
	    float[] value = new float[9];
	    matrix.getValues(value);
	    
	    if(baseDrawable!=null) {
	    	int nScaleW = (int)(m_fImgWidth * value[Matrix.MSCALE_X]);
	    	int nScaleH = (int)(m_fImgHeight * value[Matrix.MSCALE_Y]);

	    	// X or Y가 View 에서 Fitting 될수 있도록 처리한다.
	    	if( value[Matrix.MTRANS_X] < (m_nViewWidth-nScaleW) ) {
	    		value[Matrix.MTRANS_X] = (m_nViewWidth-nScaleW);
	    	}

	    	if( value[Matrix.MTRANS_Y] < (m_nViewHeight-nScaleH) ) {
	    		value[Matrix.MTRANS_Y] = (m_nViewHeight-nScaleH);
	    	}

	    	if(value[Matrix.MTRANS_X] > 0) {
	    		value[Matrix.MTRANS_X] = 0;
	    	}

	    	if(value[Matrix.MTRANS_Y] > 0) {
	    		value[Matrix.MTRANS_Y] = 0;
	    	}
	    	
	    	// View 내에 정상적으로 Fixed 하지 않는 경우 Image 를 Fixed 한다.
	    	nScaleW 		= (int)(m_fImgWidth * value[Matrix.MSCALE_X]);
	    	nScaleH 		= (int)(m_fImgHeight * value[Matrix.MSCALE_Y]);

	    	if( nScaleW < m_nViewWidth ) {
		    	// View의 중간 위치 계산
		    	value[Matrix.MTRANS_X] = (m_nViewWidth / 2f) - (nScaleW / 2f);	    		
	    	}

	    	if( nScaleH < m_nViewHeight ) {
		    	// View의 중간 위치 계산
		    	value[Matrix.MTRANS_Y] = (m_nViewHeight / 2f) - (nScaleH / 2f);	    		
	    	}
	    	
	    	matrix.setValues(value);
	    	m_fCurrentRatio = value[Matrix.MSCALE_X];
	    }	    
	}

	/**
	 * Above the maximum, the scale is brought down to exactly the maximum around the pinch
	 * midpoint, keeping that point in place. Below the minimum, setScale resets the whole matrix,
	 * including translation, and matrixTuning then recentres or clamps it.
	 */
	private void restore() {
		float[] value = new float[9]; 
		matrix.getValues(value);

		if(value[Matrix.MSCALE_X] > m_fMaxScale) { 
			float temp = m_fMaxScale / value[Matrix.MSCALE_X]; 
			matrix.postScale(temp, temp, mid.x, mid.y);
			matrix.getValues(value); 
			
			LOG.Log_DEV(TAG, "############# MAX SCALE : " + m_fMaxScale + ", mid X : " + mid.x + ", mid Y : " + mid.y);
		} else if( value[Matrix.MSCALE_X] < m_fMinScale ) {
			matrix.setScale(m_fMinScale, m_fMinScale);
			matrixTuning(matrix);
			LOG.Log_DEV(TAG, "############# MAX SCALE : " + m_fMinScale);
		}

		setImageMatrix(matrix); 
	}

	/**
	 * A lift less than 10 px from the down point counts as a click. Coordinates are in view space.
	 */
	private void checkClick(float x, float y) {
		PointF endPoint = new PointF(x, y);
		
		if( SpaceMath.getDistancePointByPoint(start, endPoint) < 10 ) {
			onClick(x, y);
		}
	}

	/**
	 * super.onDraw is not called. Because the matrix is applied to the canvas first, onRender
	 * draws in image coordinates.
	 */
	@Override
	public void onDraw(Canvas canvas) {
    	if( baseDrawable != null ) {
    		canvas.concat(matrix);
    		baseDrawable.draw(canvas);
    		onRender(canvas);
    	}
	}
	
	/**
	 * Exact float equality, so the result is true only when the scale is exactly the fit scale,
	 * e.g. after layout or setSizeInit(false).
	 */
	public boolean checkRatio() {
		return (m_fCurrentRatio==m_fDefaultRatio);
	}
	
	protected void setMaxScale(float max) {
		m_fMaxScale = max;
	}

	protected void setMinScale(float min) {
		m_fMinScale = min;
	}
	
	/**
	 * setScale discards translation. With a scaled image larger than the view, matrixTuning then
	 * keeps x and y at 0, so the zoomed image starts at its top-left corner.
	 */
	public void setSizeInit(boolean bIsSizeUp) {
		float fScale = (bIsSizeUp) ? m_fMaxScale : m_fMinScale;
		
		matrix.setScale(fScale, fScale);
		
		matrixTuning(matrix);
		setImageMatrix(matrix);
	}

	/**
	 * Maps MiddlePoint through the current matrix and shifts the matrix by the mapped point minus
	 * newMiddlePoint. Only the first coordinate pair of each array is used.
	 */
	protected void setCenterMoveFromPoint(PointF MiddlePoint, PointF newMiddlePoint) {
		// 중간 위치에 획득 처리
		float src[] = new float[9];
		src[0] = MiddlePoint.x;
		src[1] = MiddlePoint.y;

		float dst[] = new float[9];
		
		//Map point
		matrix.mapPoints(dst, src);
		
		matrix.postTranslate(dst[0] - newMiddlePoint.x, dst[1] - newMiddlePoint.y);
		matrixTuning(matrix);
		setImageMatrix(matrix);
	}
	
	protected void onTouchDown(MotionEvent e) {
		savedMatrix.set(matrix);
		start.set(e.getX(), e.getY());
		m_nTouchMode = DRAG;
	}

	/**
	 * Zoom starts only if the fingers are more than 10 px apart. Otherwise the mode stays DRAG
	 * from the touch-down.
	 */
	protected void onTouchPointerDown(MotionEvent e) {
		LOG.Log_DEV(TAG, "## onTouchPointerDown()");
		// Multi Touch Zoom 처리
		fingerStart.set(e.getX(0), e.getY(0));
		fingerEnd.set(e.getX(1), e.getY(1));
		m_fOldDist = SpaceMath.getDistancePointByPoint(fingerStart, fingerEnd);
		
		if( m_fOldDist > 10f ) {
			savedMatrix.set(matrix);
			mid = SpaceMath.getMiddlePointAtPointByPoint(fingerStart, fingerEnd);
			mid.set(mid.x, mid.y);
			
			m_nTouchMode = ZOOM;
		}
	}
	
	/**
	 * Only the final ACTION_UP is checked for a click. A pointer-up, whose action carries the
	 * pointer index, goes through restore to pull the scale back inside its limits.
	 */
	protected void onTouchUpAndPointerUp(MotionEvent e) {
		LOG.Log_DEV(TAG, "## onTouchUpAndPointerUp()");
		if( e.getAction() == MotionEvent.ACTION_UP ) {
			checkClick(e.getX(), e.getY());
		} else {
			restore();
		}

		m_nTouchMode = NONE;
	}
	
	/**
	 * Drag ignores the first 10 px, then offsets the saved matrix by the distance from the down
	 * point. Zoom scales the saved matrix about mid by newDist / oldDist, e.g. 200 to 300 px gives
	 * 1.5. No scale limit applies during the move.
	 */
	protected void onTouchMove(MotionEvent e) {
		LOG.Log_DEV(TAG, "## onTouchMove() touchMode : " + m_nTouchMode);

		if( m_nTouchMode != NONE ) {
			// 일정 거리 이상 존재하는 위치만 이동시켜야함
			if( m_nTouchMode == DRAG ) {
				float fDistance = SpaceMath.getDistancePointByPoint(start, new PointF(e.getX(), e.getY()));
				
				// 화면 Drag 처리
				if( fDistance > 10 ) {
					matrix.set(savedMatrix);
					matrix.postTranslate(e.getX() - start.x, e.getY() - start.y);
				}
			} else if( m_nTouchMode == ZOOM ) {
				// Multi Touch Zoom 처리
				zoomActionStart.set(e.getX(0), e.getY(0));
				zoomActionEnd.set(e.getX(1), e.getY(1));

				float newDist = SpaceMath.getDistancePointByPoint(zoomActionStart, zoomActionEnd);
				
				if( newDist > 10f ) {
					matrix.set(savedMatrix);
					float scale = newDist / m_fOldDist;
					LOG.Log_DEV(TAG, "Zoom Scale : " + scale);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}

			matrixTuning(matrix);
			setImageMatrix(matrix);
		}
	}
	
	/**
	 * Runs from the constructor, before any layout. MATRIX scale type is required for
	 * setImageMatrix to take effect.
	 */
	private void setResource() {
		LOG.Log_DEV(TAG, "## setResource()");
		imgMgr = BitmapManager.getInstance();
		
		setScaleType(ImageView.ScaleType.MATRIX);
		matrix 			= new Matrix();
		savedMatrix 	= new Matrix();
		start 			= new PointF();
		mid 			= new PointF();
		fingerStart 	= new PointF(); 
		fingerEnd		= new PointF();
		zoomActionStart	= new PointF();
		zoomActionEnd	= new PointF();
	}
	
	/**
	 * onLayout receives the view width and height before fitting. onViewReady is called after
	 * fitting on every layout.
	 */
	public abstract void onLayout(int w, int h);
	/**
	 * Receives the canvas with the image matrix already applied, after the base drawable has been
	 * drawn.
	 */
	public abstract void onRender(Canvas canvas);
	/**
	 * Called with view coordinates of the lift point when a touch ends within 10 px of where it
	 * began.
	 */
	public abstract void onClick(float x, float y);
	public abstract void onViewReady();
}
