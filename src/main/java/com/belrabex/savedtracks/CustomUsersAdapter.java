/*
 * Builds each list row from an items entry, inflating item_lay only when no recycled row is
 * offered and filling its three text views. The 0 passed to ArrayAdapter is harmless because
 * getView is overridden.
 */
package com.belrabex.savedtracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of lvMain: one item_lay per track, with its title, artists and time.
 */
public class CustomUsersAdapter extends ArrayAdapter<items> {

	public CustomUsersAdapter(Context context, ArrayList<items> users) {
		super(context, 0, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the row itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lay, parent, false);
		}
		// The item at the tapped or shown position of the list passed in.
		items item = getItem(position);
		((TextView) convertView.findViewById(R.id.t1)).setText(item.title);
		((TextView) convertView.findViewById(R.id.t2)).setText(item.singers());
		((TextView) convertView.findViewById(R.id.t3)).setText(item.tracktime());
		return convertView;
	}
}
