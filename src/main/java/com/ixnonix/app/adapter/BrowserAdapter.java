/*
 * Backs the file-browser list: each row shows a FileInfo's name, size, date and an icon picked by
 * its type, and PDF and picture rows use a ThumbLoader bitmap once one is ready. The constructor
 * starts thumbnail loading for a fixed first range of positions, and scrollIdle asks the loader
 * for the visible range whenever scrolling stops. File rows also look up the FileCache entry for
 * the parent server's label, path and name. That entry decides whether the offline marker shows
 * and whether the date turns to the out-of-date colour.
 */
package com.ixnonix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.thumbnails.ThumbLoader;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.utils.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class BrowserAdapter extends AbstactListAdapter {
	List<FileInfo> filelist;
	private LayoutInflater mInflater;
	private String token;
	/**
	 * Start and end positions of the first thumbnail batch, used only by the constructor; later
	 * batches come from the visible range in scrollIdle.
	 */
	private static int firstThumb = 0;
	private static int lastThumb = 8;
	ThumbLoader mLoader = null;
	private Fileserver parentserver;

	public BrowserAdapter(Activity a, List<FileInfo> list, String token, Fileserver fileserver) {
		super(a.getApplicationContext());
		Context context = a.getApplicationContext();
		this.filelist = list;
		this.token = token;
		this.parentserver = fileserver;
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The loader gets this same list object, the current row count and the screen density, so
		// it indexes the same entries that getView reads.
		mLoader = new ThumbLoader(this, this.filelist, context, getCount(), context.getResources().getDisplayMetrics().density);
		// Requests thumbnails for positions 0 to 8 up front, because scrollIdle only runs after
		// the user has scrolled.
		mLoader.loadImage(firstThumb, lastThumb, fileserver.getStorageApiUrl(), token, fileserver.getName());
	}

	@Override
	public int getCount() {
		return filelist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the FileInfo, so callers must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		BrowseHolder holder;
		// Read outside the try block, so a bad position throws out of getView instead of being
		// swallowed below.
		FileInfo fileinfo = filelist.get(position);

		try {

			// A null convertView means no recycled row exists, so a row is inflated and its
			// children are cached in a tag holder; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lv_browse, null);

				// Create ViewHolder
				holder = new BrowseHolder();

				// Cache the children
				holder.image = (ImageView) convertView.findViewById(R.id.browse_icon);
				holder.label = (TextView) convertView.findViewById(R.id.browse_title);
				holder.size = (TextView) convertView.findViewById(R.id.browse_size);
				holder.date = (TextView) convertView.findViewById(R.id.browse_date);
				holder.favorite = (ImageView) convertView.findViewById(R.id.browse_icon_favorite);

				convertView.setTag(holder);

			} else {
				// Recycle ViewHolder's items
				holder = (BrowseHolder) convertView.getTag();
			}

			// The date colour is reset on every bind because a recycled row may still carry the
			// out-of-date colour from a previous file.
			holder.date.setTextColor(context.getResources().getColor(R.color.black));
			// display folder or file
			if (fileinfo.isFolder()) {
				// display folder details
				holder.image.setImageResource(R.drawable.folder);
				holder.label.setText(filelist.get(position).getName());
				holder.label.setTextColor(context.getResources().getColor(R.color.black));
				holder.size.setText("");
				holder.date.setText(DateUtil.dateConvertor(filelist.get(position).getLastModifiedDstamp()));
				// Folders never look up FileCache, so the marker is just hidden and the size left
				// blank.
				holder.favorite.setVisibility(View.INVISIBLE);

			} else {
				Bitmap thumbnail;
				FileInfo.Type extension = fileinfo.getType();
				switch (extension) {
					case DOCUMENT:
						holder.image.setImageResource(R.drawable.doc);
						break;
					case SPREATSHEET:
						holder.image.setImageResource(R.drawable.xls);
						break;
					case PRESENTATION:
						holder.image.setImageResource(R.drawable.ppt);
						break;
					case WEB:
						holder.image.setImageResource(R.drawable.web);
						break;
					// Thumbnails are keyed by path plus name, so "/docs/" and "a.pdf" give
					// "/docs/a.pdf". A null result means none is loaded yet, and the row falls
					// back to the type icon.
					case PDF: {
						// get thumbnail
						thumbnail = mLoader.getDrawable(fileinfo.getPath() + fileinfo.getName());

						if (thumbnail == null) {
							holder.image.setImageResource(R.drawable.pdf);
						} else {
							holder.image.setImageBitmap(mLoader.getDrawable(fileinfo.getPath() + fileinfo.getName()));
						}

					}
						break;
					case PICTURE:
						// get thumbnail
						thumbnail = mLoader.getDrawable(fileinfo.getPath() + fileinfo.getName());

						if (thumbnail == null) {
							holder.image.setImageResource(R.drawable.image);
						} else {
							holder.image.setImageBitmap(mLoader.getDrawable(fileinfo.getPath() + fileinfo.getName()));
						}

						break;
					case PACKAGE:
						holder.image.setImageResource(R.drawable.zip);
						break;
					case TEXT:
						holder.image.setImageResource(R.drawable.text);
						break;
					case SOUND:
						holder.image.setImageResource(R.drawable.sound);
						break;
					case VIDEO:
						holder.image.setImageResource(R.drawable.video);
						break;
					case FILE:
						holder.image.setImageResource(R.drawable.file);
						break;
					default:
						holder.image.setImageResource(R.drawable.file);
						break;
				}
				holder.label.setText(filelist.get(position).getName());
				holder.label.setTextColor(context.getResources().getColor(R.color.black));
				holder.size.setText(readableFileSize(filelist.get(position).getSize()));
				holder.date.setText(DateUtil.dateConvertor(filelist.get(position).getLastModifiedDstamp()));

				// Check if offline and check the date
				FileCache fileCache = FileCache.getFileCache();
				// The cache entry is looked up by the server's label, the file's path and its
				// name.
				FileCache.CachedFile cachedFile = fileCache.getCachedFile(parentserver.getLabel(), fileinfo.getPath(), fileinfo.getName());

				// check if offline
				if (cachedFile.isAvailableOffline() && cachedFile.exists()) {
					// The marker shows only when the file is both flagged offline and present.
					// Both branches set visibility because rows are recycled.
					holder.favorite.setVisibility(View.VISIBLE);
				} else {
					holder.favorite.setVisibility(View.INVISIBLE);
				}

				// check if the cached copy is older than the server version
				if (cachedFile.getAccessTime() != 0 && (cachedFile.getUpdated() / 1000) < filelist.get(position).getLastModifiedDstamp()) {
					// An access time of zero skips this check. Otherwise getUpdated is divided by
					// 1000 before the comparison: 1,700,000,000,500 becomes 1,700,000,000, so a
					// server stamp of 1,700,000,100 colours the date.
					holder.date.setTextColor(context.getResources().getColor(R.color.file_out_of_date));
				}

			}

		} catch (Exception e) {
			// Any failure while binding is printed, and the partly filled row is still returned.
			e.printStackTrace();

		}

		return convertView;
	}

	@Override
	public void setScrollStatus(boolean idle) {

	}

	/**
	 * Loads thumbnails for exactly the rows on screen when scrolling settles.
	 */
	@Override
	public void scrollIdle(AbsListView v) {

		mLoader.loadImage(v.getFirstVisiblePosition(), v.getLastVisiblePosition(), parentserver.getStorageApiUrl(), token, parentserver.getName());
	}

	// STATIC INNER CLASS TO HOLD VIEWS
	static public class BrowseHolder {
		public TextView label;
		public TextView size;
		public ImageView image;
		public TextView date;
		public ImageView favorite;
	}

	/**
	 * The unit index is floor(log1024(size)). 1536 gives 1, and 1536/1024 formats as "1.5 KB"; 500
	 * gives index 0, "500 B". Zero or negative sizes return "0" before log10 is reached.
	 */
	private String readableFileSize(long size) {

		if (size <= 0)
			return "0";

		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		// The pattern keeps at most one decimal and groups thousands.
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
