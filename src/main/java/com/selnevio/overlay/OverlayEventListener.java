/*
 * Callback that receives a list of overlays and returns a boolean.
 */
package com.selnevio.overlay;

import java.util.Vector;

public interface OverlayEventListener {
	public boolean onTouch(Vector<Overlay> v);
}
