package com.ixnonix.app.utils;

import android.content.Context;
import android.net.Uri;

import com.ixnonix.app.api.APIConnector;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.xml.XmlParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

/**
 * Lets a user log on offline. At each online logon the user's certificate (a salt and the hash of
 * salt and password) is downloaded and kept per user and controller; offline, the typed password
 * is checked against it.
 */
public class LocalAuthHelper {

	private static String appendix = "";

	/**
	 * Names the controller that the certificates downloaded from now on belong to.
	 */
	public static void setAppendix(String controller) {
		appendix = Uri.encode(controller);
	}

	private static File getCertificate(String user, Context context) {
		return new File(context.getFilesDir(), "cert_" + Uri.encode(user) + "_" + appendix);
	}

	public static void downloadCertificate(String user, String token, Context context) {
		try {
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("Task", "GetCertificate"));
			params.add(new Param("Token", token));
			HttpResponse response = APIConnector.execute(APIController.getController(), new BasicApiCall(params));
			if (response == null)
				return;
			String xml = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (!"1".equals(BasicApiResponse.getValue(XmlParser.StringToDocument(xml), "Status")))
				return;
			FileOutputStream out = new FileOutputStream(getCertificate(user, context));
			out.write(xml.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when a certificate of this user was downloaded and the password matches it.
	 */
	public static boolean validateCertificate(String user, String password, Context context) {
		File certificate = getCertificate(user, context);
		if (!certificate.exists())
			return false;
		try {
			byte[] bytes = new byte[(int) certificate.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(certificate));
			in.readFully(bytes);
			in.close();
			Document doc = XmlParser.StringToDocument(new String(bytes, "UTF-8"));
			return hash(BasicApiResponse.getValue(doc, "Salt") + password).equalsIgnoreCase(BasicApiResponse.getValue(doc, "Hash"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String hash(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
