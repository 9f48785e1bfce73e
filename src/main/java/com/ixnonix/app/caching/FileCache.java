package com.ixnonix.app.caching;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The local cache of downloaded files, one per user: the files lie under the app's files in
 * cache/&lt;user&gt;/&lt;fileserver label&gt;/&lt;path&gt;, and a database beside them keeps when
 * each was last opened and updated and whether it is kept available offline. The cache keeps to
 * the size limit of the settings by dropping the files opened longest ago that are not kept
 * offline. Files handed to a viewer are copied to the public folder, which is cleaned at logout.
 */
public class FileCache {

	private static final String CACHE_SETTINGS = "CacheSettings";
	private static final String LIMIT = "limit";
	private static FileCache fileCache;

	private File root;
	private SQLiteDatabase db;

	private FileCache(String user) {
		Context context = IxnonixApplication.getContext();
		root = new File(context.getFilesDir(), "cache/" + Uri.encode(user));
		root.mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(new File(root, "cache.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS files (label TEXT, path TEXT, name TEXT, access_time INTEGER, updated INTEGER, "
				+ "offline INTEGER, PRIMARY KEY (label, path, name))");
	}

	/**
	 * Opens the cache of this user, closing the one open before.
	 */
	public static synchronized void initialize(String user, String password) {
		shutdown();
		fileCache = new FileCache(user);
	}

	public static synchronized void shutdown() {
		if (fileCache != null) {
			fileCache.db.close();
			fileCache = null;
		}
	}

	public static FileCache getFileCache() {
		return fileCache;
	}

	/**
	 * The folder on the external storage that holds the copies handed to viewers.
	 */
	public static File getPublicFolder() {
		String appName = IxnonixApplication.getContext().getString(R.string.app_name);
		return new File(Environment.getExternalStorageDirectory(), Uri.encode(appName));
	}

	public static void cleanPublicFiles() {
		delete(getPublicFolder());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/**
	 * The size limit in bytes; by default cache_settings_storage_size_default megabytes.
	 */
	public static long getLimit() {
		Context context = IxnonixApplication.getContext();
		long defaultLimit = Long.parseLong(context.getString(R.string.cache_settings_storage_size_default)) << 20;
		return context.getSharedPreferences(CACHE_SETTINGS, 0).getLong(LIMIT, defaultLimit);
	}

	public static void setLimit(long bytes) {
		IxnonixApplication.getContext().getSharedPreferences(CACHE_SETTINGS, 0).edit().putLong(LIMIT, bytes).commit();
		if (fileCache != null)
			fileCache.keepToLimit(null);
	}

	public synchronized CachedFile getCachedFile(String label, String path, String name) {
		Cursor c = db.rawQuery("SELECT access_time, updated, offline FROM files WHERE label = ? AND path = ? AND name = ?",
				new String[] { label, path, name });
		try {
			if (c.moveToFirst())
				return new CachedFile(label, path, name, c.getLong(0), c.getLong(1), c.getInt(2) != 0);
			return new CachedFile(label, path, name, 0, 0, false);
		} finally {
			c.close();
		}
	}

	/**
	 * Every file of the cache, or only those kept available offline, opened last first.
	 */
	public synchronized List<CachedFile> getCachedFiles(boolean offlineOnly) {
		List<CachedFile> files = new ArrayList<CachedFile>();
		Cursor c = db.rawQuery("SELECT label, path, name, access_time, updated, offline FROM files WHERE offline >= ? ORDER BY access_time DESC",
				new String[] { offlineOnly ? "1" : "0" });
		while (c.moveToNext()) {
			CachedFile file = new CachedFile(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getInt(5) != 0);
			if (file.exists())
				files.add(file);
		}
		c.close();
		return files;
	}

	/**
	 * Stores a downloaded file and notes it as opened and updated now.
	 */
	public synchronized CachedFile put(String label, String path, String name, InputStream in) throws IOException {
		CachedFile cached = getCachedFile(label, path, name);
		cached.getFile().getParentFile().mkdirs();
		copy(in, new FileOutputStream(cached.getFile()));
		cached.updated = cached.accessTime = System.currentTimeMillis();
		save(cached);
		keepToLimit(cached);
		return cached;
	}

	public synchronized void setAvailableOffline(CachedFile cached, boolean offline) {
		cached.offline = offline;
		save(cached);
	}

	/**
	 * Copies a cached file to the public folder for a viewer, and notes it as opened now.
	 */
	public synchronized File publish(CachedFile cached) throws IOException {
		File copy = new File(getPublicFolder(), cached.getName());
		copy.getParentFile().mkdirs();
		copy(new FileInputStream(cached.getFile()), new FileOutputStream(copy));
		cached.accessTime = System.currentTimeMillis();
		save(cached);
		return copy;
	}

	/**
	 * The bytes that the cached files take.
	 */
	public synchronized long getSize() {
		return getSize(getCachedFiles(false));
	}

	private static long getSize(List<CachedFile> files) {
		long size = 0;
		for (CachedFile file : files)
			size += file.getSize();
		return size;
	}

	private void save(CachedFile cached) {
		ContentValues values = new ContentValues();
		values.put("label", cached.label);
		values.put("path", cached.path);
		values.put("name", cached.name);
		values.put("access_time", cached.accessTime);
		values.put("updated", cached.updated);
		values.put("offline", cached.offline ? 1 : 0);
		db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Drops the files opened longest ago, but for those kept offline and the one just stored,
	 * until the cache fits its limit.
	 */
	private synchronized void keepToLimit(CachedFile keep) {
		List<CachedFile> files = getCachedFiles(false);
		long size = getSize(files);
		long limit = getLimit();
		for (int i = files.size() - 1; i >= 0 && size > limit; i--) {
			CachedFile file = files.get(i);
			if (file.isAvailableOffline() || (keep != null && file.getFile().equals(keep.getFile())))
				continue;
			size -= file.getSize();
			file.getFile().delete();
			db.delete("files", "label = ? AND path = ? AND name = ?", new String[] { file.label, file.path, file.name });
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * A file of a fileserver as the cache knows it; it need not be stored (see exists()).
	 */
	public class CachedFile {

		private String label;
		private String path;
		private String name;
		private long accessTime;
		private long updated;
		private boolean offline;

		private CachedFile(String label, String path, String name, long accessTime, long updated, boolean offline) {
			this.label = label;
			this.path = path;
			this.name = name;
			this.accessTime = accessTime;
			this.updated = updated;
			this.offline = offline;
		}

		public File getFile() {
			return new File(new File(root, Uri.encode(label) + path), name);
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public long getSize() {
			return getFile().length();
		}

		/**
		 * When the file was last opened, in milliseconds; 0 if never.
		 */
		public long getAccessTime() {
			return accessTime;
		}

		/**
		 * When the stored copy was downloaded, in milliseconds.
		 */
		public long getUpdated() {
			return updated;
		}

		public boolean isAvailableOffline() {
			return offline;
		}

		public boolean exists() {
			return getFile().exists();
		}
	}
}
