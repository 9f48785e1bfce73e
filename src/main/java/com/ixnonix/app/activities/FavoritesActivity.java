package com.ixnonix.app.activities;

import com.ixnonix.app.R;

/**
 * The files kept available offline in the local cache.
 */
public class FavoritesActivity extends OfflineBrowserActivity {

	public FavoritesActivity() {
		super(R.layout.favorites, R.string.title_btn_offline_files_list, R.id.favoriteslist, R.id.favoritesempty, true);
	}
}
