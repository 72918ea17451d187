/*
 * Pull-to-refresh container whose content is a GridView, given the app's own gridview id instead
 * of the list id.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordador.imagetalk.R;

public class PullToRefreshGridView extends PullToRefreshBase
{
    

    public PullToRefreshGridView(Context context) 
    {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override
    protected final AdapterView createAdapterView(Context context, AttributeSet attrs) 
    {
        // The grid is built from the container's attributes, so grid attributes declared in XML on
        // the container reach it.
        GridView gv = new GridView(context, attrs);
        gv.setId(R.id.gridview);
        return gv;
    }
    
}
