/*
 * Wraps the default android.hardware.Camera and forwards its events to a Handler. The calls run in
 * order: openCamera opens the camera, binds the surface and records the preview format;
 * initCameraPreview registers this object for frames and sets the size chosen by CameraFilter;
 * startCamera begins the preview; closeCamera stops and releases the camera. Each preview frame
 * and each finished autofocus is posted to the Handler as a message with the MSG_PREVIEW_FRAME or
 * MSG_AUTO_FOCUS code. Only the Handler constructor sets the Handler those callbacks need.
 */
package com.en.oniontech.common.device.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.en.oniontech.CDGAutoGuide.module.qrcode.QRCodeContext;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraManager implements  Camera.AutoFocusCallback, Camera.PreviewCallback, QRCodeContext
{
	private static final String TAG = CameraManager.class.getSimpleName();
	
	private Camera m_Camera;
	private int m_nPreviewFormat;
	private Handler m_Handler;
	
	public CameraManager() {
		
	}
	
	public CameraManager(Handler handler) {
		m_Handler = handler;
	}
	
	public void openCamera(SurfaceHolder surHolder) throws IOException {
		m_Camera = Camera.open();		
		m_Camera.setPreviewDisplay(surHolder);
		m_nPreviewFormat = m_Camera.getParameters().getPreviewFormat();
	}
	
	public int[] initCameraPreview(int surfWidth, int surfHeight, boolean landscape) {
		m_Camera.setPreviewCallback(this);
		/* 프리뷰 사이즈를 계산  */
		int[] CameraResolution = CameraFilter.getCameraResolution(m_Camera, new int[]{ surfWidth, surfHeight}, landscape );
		
		/* 프리뷰 사이즈 변경  */
		Camera.Parameters parameters = m_Camera.getParameters();
		
		parameters.setPreviewSize( CameraResolution[0] ,CameraResolution[1] );
				
		m_Camera.setParameters(parameters);
		
		// In portrait only the display is rotated; the preview size was already chosen with
		// swapped axes.
		if(!landscape)
			m_Camera.setDisplayOrientation(90);
		
		return CameraResolution;
	}
	
	public void startCamera() {
		m_Camera.startPreview();
	}
	
	public void closeCamera() {
		m_Camera.stopPreview();
		// The callback is cleared before release so no frame is delivered to a released camera.
		m_Camera.setPreviewCallback(null);
		m_Camera.release();
		// Setting the field to null makes requestAutoFocus a no-op after closing.
		m_Camera = null;
	}
	
	public void requestAutoFocus() {
		if(m_Camera != null)
			m_Camera.autoFocus(this);
	}
	
	public void destroy() {
		
	}
	
	public int getPreviewFormat() {
		return m_nPreviewFormat;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The raw frame buffer travels as the message object; its layout follows getPreviewFormat.
		m_Handler.obtainMessage(MSG_PREVIEW_FRAME, data).sendToTarget();
	}
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		m_Handler.obtainMessage(MSG_AUTO_FOCUS).sendToTarget();
	}
}
