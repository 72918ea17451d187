/*
 * Image view based on ImageViewTouchBase that adds one operation: it translates the image by a
 * delta and then calls center(true, true).
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.util.AttributeSet;

import com.dordador.imagetalk.view.ImageViewTouchBase;

class ImageViewTouch extends ImageViewTouchBase {
    
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    protected final void translateAndCenter(float deltaX, float deltaY) {
        super.postTranslate(deltaX, deltaY);
        center(true, true);
    }
}
