package com.ixnonix.app.types.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIConnector;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.xml.XmlParser;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a file with the FileDownload call into the local cache, unless the cached copy is as new
 * as the file, and offers it to a viewer. Run with execute(file).
 */
public class DownloadTask extends AsyncTask<FileInfo, Void, File> {

	private Activity activity;
	private FileInfo file;
	private String label;
	private String storageUrl;
	private List<Param> params;
	private int status = 1;

	public DownloadTask(Activity activity, FileInfo file, String label, String storageUrl, List<Param> params) {
		this.activity = activity;
		this.file = file;
		this.label = label;
		this.storageUrl = storageUrl;
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
		activity.showDialog(1);
	}

	@Override
	protected File doInBackground(FileInfo... files) {
		try {
			FileCache cache = FileCache.getFileCache();
			FileCache.CachedFile cached = cache.getCachedFile(label, file.getPath(), file.getName());
			if (!cached.exists() || cached.getUpdated() / 1000 < file.getLastModifiedDstamp()) {
				HttpResponse response = APIConnector.execute(storageUrl, new BasicApiCall(params));
				if (response == null) {
					status = 0;
					return null;
				}
				HttpEntity entity = response.getEntity();
				// Errors come back as an XML reply instead of the file
				if (entity.getContentType() != null && entity.getContentType().getValue().contains("xml")) {
					status = new BasicApiResponse(XmlParser.StringToDocument(EntityUtils.toString(entity, "UTF-8"))).getStatus();
					return null;
				}
				cached = cache.put(label, file.getPath(), file.getName(), entity.getContent());
			}
			return cache.publish(cached);
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		activity.removeDialog(1);
		if (result != null)
			view(activity, result);
		else
			((IxnonixActivity) activity).showError(status);
	}

	/**
	 * Offers a file to the apps that can show it, or says that there is none, on the outermost
	 * activity (an embedded one has no window token of its own).
	 */
	public static void view(Activity activity, File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(IxnonixActivity.getHost(activity)).setTitle(R.string.download_could_not_detect_viewer_title)
					.setMessage(R.string.download_could_not_detect_viewer_message).setPositiveButton(R.string.dialog_ok, null).show();
		}
	}
}
