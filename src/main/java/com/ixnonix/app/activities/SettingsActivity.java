package com.ixnonix.app.activities;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.caching.FileCache;

import java.io.File;

/**
 * The size limit of the local cache, a size from cache_settings_size_array in a unit of
 * cache_settings_unit_array (MB, GB), and what the cache and the device use.
 */
public class SettingsActivity extends IxnonixActivity {

	private Spinner size;
	private Spinner unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((TextView) findViewById(R.id.action_title)).setText(R.string.title_btn_settings);
		size = spinner(R.id.cache_settings_size_spinner, R.array.cache_settings_size_array);
		unit = spinner(R.id.cache_settings_unit_spinner, R.array.cache_settings_unit_array);

		String[] sizes = getResources().getStringArray(R.array.cache_settings_size_array);
		for (int u = 0; u < unit.getCount(); u++)
			for (int s = 0; s < sizes.length; s++)
				if (Long.parseLong(sizes[s]) << shift(u) == FileCache.getLimit()) {
					size.setSelection(s);
					unit.setSelection(u);
				}

		AdapterView.OnItemSelectedListener save = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FileCache.setLimit(Long.parseLong(size.getSelectedItem().toString()) << shift(unit.getSelectedItemPosition()));
				showUsage();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		size.setOnItemSelectedListener(save);
		unit.setOnItemSelectedListener(save);
		showUsage();
	}

	private Spinner spinner(int id, int array) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	/**
	 * MB is 2^20 bytes, GB 2^30.
	 */
	private static int shift(int unit) {
		return 20 + 10 * unit;
	}

	private void showUsage() {
		((TextView) findViewById(R.id.cache_used_text)).setText(getString(R.string.cache_used_label,
				Formatter.formatFileSize(this, FileCache.getFileCache().getSize())));
		File data = getFilesDir();
		long total = data.getTotalSpace();
		((TextView) findViewById(R.id.device_used_text)).setText(getString(R.string.cache_device_used_label,
				Formatter.formatFileSize(this, total - data.getFreeSpace()), Formatter.formatFileSize(this, total)));
	}
}
