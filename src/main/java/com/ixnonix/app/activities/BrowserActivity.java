package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one folder of a fileserver (extras "path" and "parentServer") inside the fileservers tab.
 * A folder opens in the tab, a file is downloaded and offered to a viewer, and a file can be kept
 * available offline.
 */
public class BrowserActivity extends IxnonixActivity {

	private Fileserver fileserver;
	private String path;
	private ListView listView;
	private List<FileInfo> list = new ArrayList<FileInfo>();
	private BrowserAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		fileserver = (Fileserver) getIntent().getSerializableExtra("parentServer");
		path = getIntent().getStringExtra("path");

		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(fileserver.getLabel() + path);
		listView = (ListView) findViewById(R.id.browselist);
		listView.setEmptyView(findViewById(R.id.browseempty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(list.get(position));
			}
		});
		registerForContextMenu(listView);
	}

	/**
	 * Lists the folder each time the screen shows: the group shows an open folder again, after a
	 * rename or delete, without creating it anew.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new ListTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browse_readonly, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.browse_refresh) {
			new ListTask().execute();
		} else if (item.getItemId() == R.id.action_search) {
			Intent search = new Intent(this, SearchActivity.class);
			search.putExtra("parent", fileserver);
			search.putExtra("path", path);
			search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // a new search, not the last one's results
			startInGroup("search:" + fileserver.getName() + ":" + path, search);
		} else if (item.getItemId() == R.id.menu_logout) {
			((DashboardActivity) getParent().getParent()).logout();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void open(FileInfo file) {
		if (file.isFolder()) {
			Intent browse = new Intent(this, BrowserActivity.class);
			browse.putExtra("path", path + file.getName() + "/");
			browse.putExtra("parentServer", fileserver);
			startInGroup(fileserver.getName() + ":" + path + file.getName() + "/", browse);
		} else {
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
			params.add(new Param("Task", "FileDownload"));
			params.add(new Param("FileserverName", fileserver.getName()));
			params.add(new Param("Path", file.getPath() + file.getName()));
			new DownloadTask(this, file, fileserver.getLabel(), fileserver.getStorageApiUrl(), params).execute(file);
		}
	}

	/**
	 * Shows another screen in place of this one, in the fileservers tab.
	 */
	private void startInGroup(String id, Intent intent) {
		ActivityGroup group = (ActivityGroup) getParent();
		group.setContentView(group.getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	private FileCache.CachedFile getCachedFile(FileInfo file) {
		return FileCache.getFileCache().getCachedFile(fileserver.getLabel(), file.getPath(), file.getName());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		FileInfo file = list.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (!file.isFolder()) {
			menu.setHeaderTitle(file.getName());
			menu.add(getCachedFile(file).isAvailableOffline() ? R.string.context_doNotSaveOffline : R.string.context_saveOffline);
		}
	}

	/**
	 * Sets or clears the offline mark; a file marked that is not in the cache yet is fetched.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		FileInfo file = list.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		FileCache.CachedFile cached = getCachedFile(file);
		FileCache.getFileCache().setAvailableOffline(cached, !cached.isAvailableOffline());
		if (cached.isAvailableOffline() && !cached.exists())
			open(file);
		adapter.notifyDataSetChanged();
		return true;
	}

	private class ListTask extends AsyncTask<Void, Void, ListResponse> {

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected ListResponse doInBackground(Void... params) {
			return APIController.ls(SessionManager.getInstance().getSessionToken(), fileserver.getName(), path, fileserver.getStorageApiUrl());
		}

		@Override
		protected void onPostExecute(ListResponse response) {
			removeDialog(1);
			if (response.getStatus() != 1) {
				showError(response.getStatus());
				return;
			}
			list = response.getFileInfoList();
			adapter = new BrowserAdapter(BrowserActivity.this, list, SessionManager.getInstance().getSessionToken(), fileserver);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(new BrowserAdapterScrollListener(adapter));
		}
	}
}
