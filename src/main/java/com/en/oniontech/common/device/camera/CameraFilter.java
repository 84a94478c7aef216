/*
 * Chooses a camera preview size that fits a screen and computes focus rectangles centred on a
 * screen. getCameraResolution reads the supported-size list from the camera parameters, trying a
 * second key if the first is missing, and passes it to getFindBestResolution. That method keeps
 * the entry whose width and height differ least, summed, from the screen. If neither key yields a
 * list, the screen size is rounded down to multiples of 8 instead. The two getFocusFrameRect
 * overloads centre a box on the screen, and one of them first derives the box from the resolution.
 * Every method is static and no state is shared.
 */
package com.en.oniontech.common.device.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import com.en.oniontech.common.lang.LOG;

public final class CameraFilter {
	private static final String TAG = CameraFilter.class.getSimpleName();
	
	public CameraFilter(){};
	
	public static final int[] getCameraResolution(Camera camera,  final int[] screenResolution, boolean landscape)
    {
		Camera.Parameters parameters = camera.getParameters();
        /* 모든 지원하는 해상도 값들 */
        String prevSizeValues = parameters.get("preview-size-values");
        
        if (prevSizeValues == null)
        {
            /* 해상도 리스트를 구 버전의 방식으로 구한다 ... */
            prevSizeValues = parameters.get("preview-size-value");
        }
        LOG.Log_INFO(TAG,"### prevSizeValue : "+prevSizeValues+"###");
        int[] previewSize = null;
        
        if (prevSizeValues != null)
        {
            /* 해상도 리스트를 구한 경우 */
            previewSize = getFindBestResolution(prevSizeValues,  screenResolution, landscape);
        }
        else
        { 
            /* 해상도 리스트를 구할 수 없는 경우 : 화면 크기를 8의 배수로 내림 */
        	previewSize = new int[2];            
        	
        	// Shifting right then left by 3 clears the low three bits, so 1085 becomes 1080 and
        	// 1080 stays 1080.
        	previewSize[0] =   (screenResolution[0] >>3) << 3; 
        	previewSize[1] =   (screenResolution[1] >>3) << 3;
        }
       
        return previewSize;
    }
	
	private static final int[] getFindBestResolution(String resolutionList, int[] screenResolution, boolean landscape)
    {
		LOG.Log_DEV(TAG, "## getFindBestResolution ## resolutionList : "+resolutionList+", landscape : "+landscape);
        int cWidth = 0;
    	int cHeight = 0;
        // This starting bound lets the first entry be kept unless its difference already reaches
        // the bound.
        int prevDiff = 445712231;
        
        String[] sizelist = resolutionList.split(",");

        for (int i = 0; i < sizelist.length; i++)
        {
            // Each entry must look like "WIDTHxHEIGHT"; a missing part or a non-number throws from
            // split indexing or parseInt.
            String[] size = sizelist[i].trim().split("x");

            int w = Integer.parseInt(size[0]);
            int h = Integer.parseInt(size[1]);
            
            // In portrait the screen axes are swapped before comparing. For example, with screen
            // {720,1280}, landscape false and entry 1280x720, the camera width is compared with
            // 1280 and the camera height with 720, giving 0.
            int minus = (Math.abs(screenResolution[landscape?0:1] - w) + Math.abs(screenResolution[ landscape? 1: 0 ]- h));
            LOG.Log_DEV(TAG, "## getFindBestResolution ## size[0] : "+size[0]+", size[1] : "+size[1]+", camera width : "+screenResolution[landscape?0:1]+", height : "+screenResolution[ landscape? 1: 0 ]+", 이전 차이 : "+prevDiff+", 현재 처이 : "+minus);
           
            if ( minus == 0 )
            {                    	
            	// An exact match is returned at once without looking at later entries.
            	return new int[]{w, h};
            }
            /* 차이가 더 이상 줄지 않으면 탐색 중단 */
            if ( minus >= prevDiff)
            {
            	// The walk stops at the first entry that does not improve on the previous one, so
            	// the result is the last entry of the improving run.
            	break;
            }
            cWidth = w;
            cHeight = h;
            
            prevDiff = minus;
        }

        // This is {0,0} only if no entry was ever accepted.
        return new int[]{ cWidth, cHeight };
    }
	
	public final static Rect getFocusFrameRect(int[] resolution, int[] minimum, int[] maximum) {
		LOG.Log_INFO(TAG,"#### ScreenResolution Width : "+resolution[0]+", Height : "+resolution[1]);
		
		// For example, with resolution {1080,1920}, minimum {200,200} and maximum {600,600}, the
		// box is first 810x1440 and both sides clamp to 600. The offsets are then 240 and 660,
		// giving Rect(240,660,840,1260).
		int width = resolution[0]*3/4;
		int height = resolution[1]*3/4;
		
		// The minimum is tested first, and the maximum only when the value is not below the
		// minimum.
		if(width < minimum[0])
			width = minimum[0];
		else if(width > maximum[0])
			width = maximum[0];		
		
		if(height < minimum[1])
			height = minimum[1];
		else if(height > maximum[1])
			height = maximum[1];
			
		int leftOffset = (resolution[0]- width) / 2;
		int topOffset = (resolution[1]- height) / 2;
		
		LOG.Log_INFO(TAG,"#### Width : "+width+", Height : "+height+", left : "+leftOffset+", top : "+topOffset+
							", right : "+(leftOffset+width)+", bottom : "+(topOffset+height));
		
		
		return new Rect( leftOffset , topOffset, (leftOffset+width), (topOffset+height));
	}
	
	public final static Rect getFocusFrameRect(int focuswidth, int focusheight, int screenwidth, int screenheight) {
		// If the box is larger than the screen, the offset goes negative; integer division drops
		// an odd leftover pixel.
		int leftOffset = (screenwidth- focuswidth) / 2;
		int topOffset = (screenheight- focusheight) / 2;
		
		
		return new Rect( leftOffset , topOffset, (leftOffset+focuswidth), (topOffset+focusheight));
	}
}
