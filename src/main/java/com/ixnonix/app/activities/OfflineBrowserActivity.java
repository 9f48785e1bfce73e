package com.ixnonix.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.tasks.DownloadTask;
import com.ixnonix.app.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of the local cache, last opened first; one opens from the cache, without the server.
 */
public class OfflineBrowserActivity extends IxnonixActivity {

	private int layout;
	private int title;
	private int listId;
	private int emptyId;
	private boolean offlineOnly;
	private List<FileCache.CachedFile> files;

	public OfflineBrowserActivity() {
		this(R.layout.offlinebrowse, R.string.title_btn_offline_files_browse, R.id.offlinebrowselist, R.id.offlinebrowseempty, false);
	}

	/**
	 * @param offlineOnly only the files kept available offline
	 */
	protected OfflineBrowserActivity(int layout, int title, int listId, int emptyId, boolean offlineOnly) {
		this.layout = layout;
		this.title = title;
		this.listId = listId;
		this.emptyId = emptyId;
		this.offlineOnly = offlineOnly;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		((TextView) findViewById(R.id.action_title)).setText(title);
		ListView list = (ListView) findViewById(listId);
		list.setEmptyView(findViewById(emptyId));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					DownloadTask.view(OfflineBrowserActivity.this, FileCache.getFileCache().publish(files.get(position)));
				} catch (Exception e) {
					e.printStackTrace();
					showError(-1);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		files = FileCache.getFileCache().getCachedFiles(offlineOnly);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (FileCache.CachedFile file : files) {
			FileInfo info = new FileInfo(file);
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", info.getName());
			row.put("details", file.getLabel() + info.getPath() + "  " + DateUtil.dateConvertor(info.getLastModifiedDstamp()));
			rows.add(row);
		}
		((ListView) findViewById(listId)).setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "details" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
