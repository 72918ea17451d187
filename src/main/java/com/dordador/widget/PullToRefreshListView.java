/*
 * Pull-to-refresh container whose content is a plain ListView with id android.R.id.list.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase
{

    public PullToRefreshListView(Context context) 
    {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected final AdapterView createAdapterView(Context context, AttributeSet attrs) 
    {
        // The list is built from the container's attributes, so list attributes declared in XML
        // apply to it.
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }
}
