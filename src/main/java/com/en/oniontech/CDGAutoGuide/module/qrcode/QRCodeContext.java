/*
 * Lets QRCodeManager drive a camera it does not know. openCamera comes first, then
 * initCameraPreview, whose returned size maps the focus frame, then startCamera and
 * requestAutoFocus; closeCamera comes last.
 */
package com.en.oniontech.CDGAutoGuide.module.qrcode;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera side of QR scanning, as QRCodeManager drives it: open on a surface, size the preview,
 * start, refocus, close. Preview frames arrive as what 0 on the camera's handler, focus ends as
 * what 1.
 */
public interface QRCodeContext {
	int MSG_PREVIEW_FRAME = 0;
	int MSG_AUTO_FOCUS = 1;
	
	public void openCamera(SurfaceHolder surHolder) throws IOException;
	/** Returns the chosen preview size as {width, height}. */
	public int[] initCameraPreview(int surfWidth, int surfHeight, boolean landscape);
	public void startCamera();
	public void closeCamera();
	public void requestAutoFocus();
	public int getPreviewFormat();
}
