/*
 * Sets up the status location chooser screen by inflating its layout and looking up the map view
 * and place list, which it keeps in fields but does not configure further.
 */
package com.dordador.imagetalk;

import android.os.Bundle;
import android.widget.ListView;

import com.dordador.imagetalk.view.MapViewExt;

public class StatusLocationChooserActivity extends NetworkBaseActivity
{

	private ListView placeList;
	private MapViewExt mapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status_location_chooser);
		
		this.mapView = (MapViewExt) findViewById(R.id.status_location_chooser_mapview);
		this.placeList = (ListView) findViewById(R.id.status_location_chooser_place_list);
	}
	
}
