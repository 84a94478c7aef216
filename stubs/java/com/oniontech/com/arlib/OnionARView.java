/*
 * Stand-in for com.oniontech.com.arlib.OnionARView, the AR renderer library's view (not served by
 * any registry). No rendering engine: a FrameLayout with the camera preview behind a plain 2D
 * layer. It keeps the added ARObjects, works out each one's distance and bearing from the position
 * given to setGPSPosition (reported through object_distance_has_been_updated), places the nearest
 * ones across the screen by the heading taken from the gravity and magnetic vectors, and selects
 * the one under a touch (object_has_been_selected_by_touch, then object_has_been_selected);
 * unselect reports object_has_been_unselected. Only the members the app calls exist.
 */
package com.oniontech.com.arlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

@SuppressWarnings("deprecation")
public class OnionARView extends FrameLayout {
	public interface AREventCallback {
		public void onInit(GL11 gl, Context context);
		public void object_has_been_selected_by_touch(ARObject obj);
		public void object_has_been_selected(ARObject obj);
		public void object_has_been_unselected();
		public void object_distance_has_been_updated();
	}
	
	/** Horizontal field of view of the camera, in degrees. */
	private static final float FIELD_OF_VIEW = 60f;
	private static final int ICON_SIZE = 48;
	
	private AREventCallback m_Callback;
	private boolean m_bInit;
	private final List<ARObject> m_Objects = new ArrayList<ARObject>();
	private final Map<Integer, Bitmap[]> m_Images = new HashMap<Integer, Bitmap[]>();
	private ARObject m_Selected;
	private boolean m_bShowAll = true;
	private boolean m_bHasPosition;
	private float m_fLat, m_fLon;
	private float[] m_Gravity, m_Magnetic;
	private float m_fHeading;
	
	private int m_nMaxShow = 10, m_nMaxProcess = Integer.MAX_VALUE;
	private float m_fVisibleRange = 10f;
	private Bitmap m_Radar;
	private boolean m_bRadarVisible;
	private final Paint m_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_TextBgPaint = new Paint();
	
	private SurfaceView m_CameraView;
	private Camera m_Camera;
	
	public OnionARView(Context context) {
		super(context);
		setWillNotDraw(false);
		m_TextPaint.setColor(Color.WHITE);
		m_TextPaint.setTextSize(16f);
		m_TextBgPaint.setColor(0x80000000);
	}
	
	public void setAREventCallback(AREventCallback callback) {
		m_Callback = callback;
	}
	
	/** Adds the camera preview view; it opens the camera once its surface exists. */
	public void attachCamera() {
		m_CameraView = new SurfaceView(getContext());
		m_CameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					m_Camera = Camera.open();
					m_Camera.setDisplayOrientation(90);
					m_Camera.setPreviewDisplay(holder);
					m_Camera.startPreview();
				} catch (Exception e) {
					releaseCamera();
				}
			}
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
			public void surfaceDestroyed(SurfaceHolder holder) {
				releaseCamera();
			}
		});
		addView(m_CameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/** Keeps the camera preview behind the object layer. */
	public void moveCameraToBack() {
		if (m_CameraView != null && indexOfChild(m_CameraView) != 0) {
			removeView(m_CameraView);
			addView(m_CameraView, 0);
		}
	}
	
	private void releaseCamera() {
		if (m_Camera != null) {
			m_Camera.stopPreview();
			m_Camera.release();
			m_Camera = null;
		}
	}
	
	/** The first resume stands for the renderer's start and calls onInit. */
	public void onResume() {
		if (!m_bInit && m_Callback != null) {
			m_bInit = true;
			m_Callback.onInit(null, getContext());
		}
	}
	
	public void onPause() {
		releaseCamera();
	}
	
	public void setRadarImage(Bitmap bitmap) { m_Radar = bitmap; }
	public void setRadarVisible(boolean visible) { m_bRadarVisible = visible; }
	/** Ortho projection, grid, arrow and camera altitude belong to the 3D renderer: no effect here. */
	public void setOrthoMode(boolean ortho) { }
	public void setTextColor(float r, float g, float b, float a) { m_TextPaint.setColor(toColor(r, g, b, a)); }
	public void setTextBackgroundColor(float r, float g, float b, float a) { m_TextBgPaint.setColor(toColor(r, g, b, a)); }
	public void setTextSize(float size) { m_TextPaint.setTextSize(size); }
	public void setArrowVisible(boolean visible) { }
	public void setArrowColor(float r, float g, float b, float a) { }
	public void setMaxShowObject(int max) { m_nMaxShow = max; }
	public void setMaxProcessObject(int max) { m_nMaxProcess = max; }
	/** Range in km. */
	public void setVisibleRange(float km) { m_fVisibleRange = km; }
	public void setGridVisible(boolean visible) { }
	public void setAltitude(float altitude) { }
	
	private static int toColor(float r, float g, float b, float a) {
		return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
	}
	
	/** normal and selected image of the objects whose imageId is id. */
	public void addImage(int id, Bitmap normal, Bitmap selected) {
		m_Images.put(id, new Bitmap[] { normal, selected });
	}
	
	public void addObject(ARObject obj) {
		m_Objects.add(obj);
		if (m_bHasPosition)
			updateDistance(obj);
		invalidate();
	}
	
	public void setShowAllobject(boolean showAll) {
		m_bShowAll = showAll;
		invalidate();
	}
	
	public void setGPSPosition(float lat, float lon) {
		m_fLat = lat;
		m_fLon = lon;
		m_bHasPosition = true;
		for (int i = 0; i < m_Objects.size() && i < m_nMaxProcess; i++)
			updateDistance(m_Objects.get(i));
		if (m_Callback != null)
			m_Callback.object_distance_has_been_updated();
		postInvalidate();
	}
	
	/** Distance (km) and initial bearing (degrees) from the GPS position, on the WGS84 ellipsoid. */
	private void updateDistance(ARObject obj) {
		float[] result = new float[2];
		Location.distanceBetween(m_fLat, m_fLon, obj.latitude, obj.longitude, result);
		obj.distance = result[0] / 1000f;
		obj.bearing = (result[1] + 360) % 360;
	}
	
	/** Accelerometer reading (device axes). */
	public void setGravityVector(float x, float y, float z) {
		m_Gravity = new float[] { x, y, z };
		updateHeading();
	}
	
	/** Magnetic field reading (device axes). */
	public void setMagneticHeadingVector(float x, float y, float z) {
		m_Magnetic = new float[] { x, y, z };
		updateHeading();
	}
	
	/**
	 * The heading is where the back camera (device -z) points, projected on the ground; held flat,
	 * where the top of the device (device y) points.
	 */
	private void updateHeading() {
		float[] r = new float[9];
		if (m_Gravity == null || m_Magnetic == null || !SensorManager.getRotationMatrix(r, null, m_Gravity, m_Magnetic))
			return;
		float east = -r[2], north = -r[5];
		if (Math.hypot(east, north) < 0.3) {
			east = r[1];
			north = r[4];
		}
		m_fHeading = (float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
		postInvalidate();
	}
	
	public void unselect() {
		if (m_Selected != null) {
			m_Selected = null;
			if (m_Callback != null)
				m_Callback.object_has_been_unselected();
			invalidate();
		}
	}
	
	/** Objects on screen: those in range, nearest first, at most setMaxShowObject of them. */
	private List<ARObject> shownObjects() {
		List<ARObject> list = new ArrayList<ARObject>();
		if (!m_bShowAll) {
			if (m_Selected != null)
				list.add(m_Selected);
			return list;
		}
		for (int i = 0; i < m_Objects.size() && i < m_nMaxProcess; i++) {
			ARObject obj = m_Objects.get(i);
			if (obj.distance >= 0 && obj.distance <= m_fVisibleRange)
				list.add(obj);
		}
		Collections.sort(list, new Comparator<ARObject>() {
			public int compare(ARObject a, ARObject b) {
				return Float.compare(a.distance, b.distance);
			}
		});
		return list.size() > m_nMaxShow ? list.subList(0, m_nMaxShow) : list;
	}
	
	/** Screen x of an object, or NaN when it is outside the field of view. */
	private float screenX(ARObject obj) {
		float diff = ((obj.bearing - m_fHeading) % 360 + 540) % 360 - 180;
		if (Math.abs(diff) > FIELD_OF_VIEW / 2)
			return Float.NaN;
		return getWidth() / 2f + diff / FIELD_OF_VIEW * getWidth();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		for (ARObject obj : shownObjects()) {
			float x = screenX(obj);
			if (!Float.isNaN(x) && Math.abs(event.getX() - x) <= ICON_SIZE / 2
					&& Math.abs(event.getY() - getHeight() / 2f) <= ICON_SIZE / 2) {
				if (obj != m_Selected) {
					m_Selected = obj;
					if (m_Callback != null) {
						m_Callback.object_has_been_selected_by_touch(obj);
						m_Callback.object_has_been_selected(obj);
					}
					invalidate();
				}
				return true;
			}
		}
		return true;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float cy = getHeight() / 2f;
		for (ARObject obj : shownObjects()) {
			float x = screenX(obj);
			if (Float.isNaN(x))
				continue;
			Bitmap[] img = m_Images.get(obj.imageId);
			if (img != null) {
				Bitmap b = img[obj == m_Selected ? 1 : 0];
				canvas.drawBitmap(b, null, new android.graphics.RectF(x - ICON_SIZE / 2, cy - ICON_SIZE / 2,
						x + ICON_SIZE / 2, cy + ICON_SIZE / 2), null);
			}
			String label = obj.name + String.format(" %.1fkm", obj.distance);
			float w = m_TextPaint.measureText(label);
			canvas.drawRect(x - w / 2, cy + ICON_SIZE / 2, x + w / 2, cy + ICON_SIZE / 2 + m_TextPaint.getTextSize() + 4, m_TextBgPaint);
			canvas.drawText(label, x - w / 2, cy + ICON_SIZE / 2 + m_TextPaint.getTextSize(), m_TextPaint);
		}
		if (m_bRadarVisible && m_Radar != null) {
			int size = m_Radar.getWidth();
			canvas.drawBitmap(m_Radar, 0, 0, null);
			for (ARObject obj : shownObjects()) {
				double a = Math.toRadians(obj.bearing - m_fHeading);
				float d = obj.distance / m_fVisibleRange * size / 2;
				canvas.drawCircle(size / 2f + (float) (Math.sin(a) * d), size / 2f - (float) (Math.cos(a) * d), 3, m_TextPaint);
			}
		}
	}
}
