/*
 * Fills the file-server list: each row shows the server's label in a fixed dark grey and an icon
 * chosen from its type, its paid flag and the logged-in user's rights. For team servers, ownership
 * or readwrite access picks one of three icons, and unpaid servers get the disabled variants and a
 * non-clickable row. Personal servers show either the normal or the disabled vault icon, and any
 * other type gets the default icon.
 */
package com.ixnonix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.types.Fileserver;

import java.util.List;

public class FileserverListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Fileserver> list;
	/**
	 * The user's email, used for the isOwner and getUserRights checks on team servers.
	 */
	private String ownerEmail;

	private LayoutInflater inflater = null;

	public FileserverListAdapter(Activity a, List<Fileserver> list, String owner) {
		activity = a;
		this.list = list;
		ownerEmail = owner;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Fileserver.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ViewHolder will buffer the assess to the individual fields of the row
		// layout

		ViewHolder holder;
		View v = convertView;
		Fileserver fileserver = list.get(position);
		// Inflates and caches the two child views only when no recycled row is given.
		if (convertView == null) {

			v = inflater.inflate(R.layout.lv_fileservers, null);

			// Create ViewHolder
			holder = new ViewHolder();

			// Cache the children
			holder.serverLabel = (TextView) v.findViewById(R.id.server_name);
			holder.image = (ImageView) v.findViewById(R.id.icon);

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The colour string is parsed again on every bind.
		int textColor = Color.parseColor("#333333");
		holder.serverLabel.setTextColor(textColor);
		holder.serverLabel.setText(list.get(position).getLabel());

		// Types are matched without regard to case against the two literal names; anything else
		// falls to the default icon.
		if (fileserver.getType().equalsIgnoreCase("team fileserver")) {

			if (fileserver.getIsPaid()) {
				// fill with details
				// check if logged-in user has owner rights or readwrite access
				// rights
				if (fileserver.isOwner(ownerEmail)) {
					holder.image.setImageResource(R.drawable.vault_owner);
				} else if (fileserver.getUserRights(ownerEmail).getAccess().equalsIgnoreCase("readwrite")) {
					// Only "readwrite" in any case gives the write icon; every other access value
					// shows the read-only icon.
					holder.image.setImageResource(R.drawable.vault);
				} else {
					holder.image.setImageResource(R.drawable.vault_readonly);
				}

			} else {
				// disable fileserver
				v.setClickable(false);

				// check if logged-in user has owner rights or readwrite access
				// rights
				if (fileserver.isOwner(ownerEmail)) {
					// Unpaid team servers follow the same owner, readwrite, read-only order, using
					// the disabled icons.
					holder.image.setImageResource(R.drawable.vault_owner_disabled);
				} else if (fileserver.getUserRights(ownerEmail).getAccess().equalsIgnoreCase("readwrite")) {
					holder.image.setImageResource(R.drawable.vault_disabled);
				} else {
					holder.image.setImageResource(R.drawable.vault_readonly_disabled);
				}
			}

		} else if (fileserver.getType().equalsIgnoreCase("personal fileserver")) {

			if (fileserver.getIsPaid()) {
				// fill with details
				holder.image.setImageResource(R.drawable.vault);

			} else {
				// show disabled icon
				holder.image.setImageResource(R.drawable.vault_disabled);
			}

		} else {
			// Fallback icon for any type that is neither team nor personal.
			holder.image.setImageResource(R.drawable.icon);
		}
		return v;
	}

	static public class ViewHolder {
		public TextView serverLabel;
		public ImageView image;
	}

}
