/*
 * View that shows focus state through its background: focusing, focused and failed each apply
 * their own drawable, and hideFocus clears the background.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class FocusRectangle extends View {

    public FocusRectangle(Context context, AttributeSet attr) {
        super(context, attr);
    }
    
    private void applyDrawable(int resid) {
        // Each call replaces the whole background, so only the latest state is shown.
        this.setBackgroundDrawable(this.getResources().getDrawable(resid));
    }
    
    public final void showFocusing() {
        applyDrawable(R.drawable.focus_focusing);
    }
    
    public final void showFocused() {
        applyDrawable(R.drawable.focus_focused);
    }
    
    public final void showFocusFailed() {
        applyDrawable(R.drawable.focus_focus_failed);
    }
    
    public final void hideFocus() {
        this.setBackgroundDrawable(null);
    }

}
