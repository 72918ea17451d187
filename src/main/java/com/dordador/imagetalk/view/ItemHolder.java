/*
 * Mutable holder for a selection flag, an arbitrary tag and a container view.
 */
package com.dordador.imagetalk.view;

import android.view.View;

public final class ItemHolder {  
	  public boolean selected;
	  public Object  tag;
	  public View container;
}
