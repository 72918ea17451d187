/*
 * Pull-to-refresh container whose content is an ExpandableListView, built from the same attributes
 * and given the standard list id android.R.id.list.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase
{
    

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullToRefreshExpandableListView(Context context)
    {
        super(context);
    }

    @Override
    protected final AdapterView createAdapterView(Context context, AttributeSet attrs)
    {
        // The container's XML attributes are passed to the list as well, so list attributes
        // declared there apply to it.
        ExpandableListView lv = new ExpandableListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }
    
}
