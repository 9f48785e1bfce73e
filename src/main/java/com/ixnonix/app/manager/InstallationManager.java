package com.ixnonix.app.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Identifies this installation of the app and the device it runs on.
 */
public class InstallationManager {

	private static final String INSTALLATION = "INSTALLATION";
	private static String id = null;

	/**
	 * A random id, made at the first call and kept in the app's files from then on.
	 */
	public synchronized static String id(Context context) {
		if (id == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				RandomAccessFile in = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				id = new String(bytes, "UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
