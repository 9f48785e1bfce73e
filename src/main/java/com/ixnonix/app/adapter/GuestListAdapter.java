/*
 * Shows the guests of a file server, one row per FileServerUser with a display name and a status
 * line. The name is built from first and last names when either is non-empty, and the email is
 * used when both are empty.
 */
package com.ixnonix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.types.FileServerUser;

import java.util.List;

public class GuestListAdapter extends BaseAdapter {

	private Activity activity;
	private List<FileServerUser> guests;

	private LayoutInflater inflater = null;

	public GuestListAdapter(Activity a, List<FileServerUser> list) {

		activity = a;
		guests = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {

		return guests.size();
	}

	@Override
	public Object getItem(int position) {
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

		// The user is read before the row is set up, so both new and recycled rows bind the same
		// entry.
		FileServerUser user = guests.get(position);

		if (convertView == null) {

			v = inflater.inflate(R.layout.lv_guests, null);

			// Create ViewHolder
			holder = new ViewHolder();

			// Cache the children
			holder.guestName = (TextView) v.findViewById(R.id.guest_name);
			holder.guestType = (TextView) v.findViewById(R.id.guest_type);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}


		// A null last name counts as empty. First "Ann" with last null shows "Ann "; first "" with
		// last "Lee" shows " Lee"; both empty shows the email.
		if (user.getFirstName().length() > 0 || (user.getLastName() != null && user.getLastName().length() > 0)) {
			holder.guestName.setText(user.getFirstName() + " " + (user.getLastName() != null ? user.getLastName() : ""));
		} else {
			holder.guestName.setText(user.getEmail());
		}

		// The status string is shown exactly as stored.
		holder.guestType.setText(user.getStatus());

		return v;
	}

	static public class ViewHolder {
		public TextView guestName;
		public TextView guestType;
	}
}
