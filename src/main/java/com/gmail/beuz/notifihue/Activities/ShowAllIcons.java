/*
 * Shows a grid of room icons and passes the chosen icon back through EditRoom's static fields, not
 * through an activity result. The adapter gets the icon array, the group id from the launching
 * intent and the current EditRoom.icon. Tapping an icon stores it and its derived class, then goes
 * back; the close button finishes without changing either field.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.gmail.beuz.notifihue.DataAdapters.ImageAdapter;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Utilities;

public class ShowAllIcons extends Activity {

	private int[] icons;
	private ImageAdapter imageAdapter;
	private String groupId;
	private SharedPrefManager prefs;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The group id arrives under the SCENE_ID_PARAM extra and is null when the extra is
		// absent.
		groupId = getIntent().getStringExtra("SCENE_ID_PARAM");
		prefs = SharedPrefManager.getInstance(ShowAllIcons.this);

		setContentView(R.layout.room_icons_gridview);
		GridView gridView = (GridView) findViewById(R.id.room_icons_gridview);

		// Grid positions index straight into this array, so its order is the order shown and
		// picked.
		icons = new int[]{R.drawable.ic_bathroom,
						  R.drawable.ic_bedroom,
						  R.drawable.ic_carport,
						  R.drawable.ic_dining,
						  R.drawable.ic_driveway,
						  R.drawable.ic_frontdoor,
						  R.drawable.ic_garage,
						  R.drawable.ic_garden,
						  R.drawable.ic_gym,
						  R.drawable.ic_hallway,
						  R.drawable.ic_kids_bedroom,
						  R.drawable.ic_kitchen,
						  R.drawable.ic_living,
						  R.drawable.ic_nursery,
						  R.drawable.ic_office,
						  R.drawable.ic_recreation,
						  R.drawable.ic_terrace,
						  R.drawable.ic_toilet
						  };

		imageAdapter = new ImageAdapter(this, icons, groupId, EditRoom.icon);
		gridView.setAdapter(imageAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {

				// The class comes from Utilities.getClassForIcon, so icon and class are always set
				// together.
				EditRoom.icon = icons[position];
				EditRoom.groupClass = Utilities.getClassForIcon(icons[position]);

				onBackPressed();
			}
		});
		View button = findViewById(R.id.btn_Close);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					ShowAllIcons.super.finish();
			}
		});


	}
}
