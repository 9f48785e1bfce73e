package com.ixnonix.app.api;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.response.LogoutResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.xml.XmlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

/**
 * Builds the API calls, posts them with APIConnector to the controller, or to a fileserver's
 * StorageApiUrl for file tasks, and parses the XML replies. When no reply arrives, the response
 * carries status 0, the connection error.
 */
public class APIController {

	public static final int CONNECTION_ERROR = 0;
	private static final String NO_REPLY = "No reply from the server";

	private static String controller;

	public static void setController(String url) {
		controller = url;
	}

	/**
	 * The controller set at logon; in a new process, the server of the saved session, or the
	 * ctrller_url setting when there is none.
	 */
	public static String getController() {
		if (controller == null) {
			String server = SessionManager.getInstance().getSessionServer();
			return server != null ? server : IxnonixApplication.getContext().getString(R.string.ctrller_url);
		}
		return controller;
	}

	/**
	 * Posts the call and parses the reply; null when there is no reply or it can't be read.
	 */
	private static Document post(String url, Param... params) {
		try {
			HttpResponse response = APIConnector.execute(url, new BasicApiCall(new ArrayList<Param>(Arrays.asList(params))));
			if (response == null)
				return null;
			return XmlParser.StringToDocument(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static BasicApiResponse basic(Document doc) {
		return doc == null ? new BasicApiResponse(CONNECTION_ERROR, NO_REPLY) : new BasicApiResponse(doc);
	}

	private static FileserversResponse fileservers(Document doc) {
		return doc == null ? new FileserversResponse(CONNECTION_ERROR, NO_REPLY) : new FileserversResponse(doc);
	}

	private static ListResponse list(Document doc) {
		return doc == null ? new ListResponse(CONNECTION_ERROR, NO_REPLY) : new ListResponse(doc);
	}

	public static LogonResponse Logon(String username, String password, String server) {
		Document doc = post(server, new Param("Task", "Logon"), new Param("Username", username), new Param("Password", password));
		return doc == null ? new LogonResponse(CONNECTION_ERROR, NO_REPLY) : new LogonResponse(doc);
	}

	public static LogoutResponse Logout(String token) {
		Document doc = post(getController(), new Param("Task", "Logout"), new Param("Token", token));
		return doc == null ? new LogoutResponse(CONNECTION_ERROR, NO_REPLY) : new LogoutResponse(doc);
	}

	/**
	 * labels and types are parallel lists: one fileserver is created for each pair.
	 */
	public static CreateAccountResponse CreateAccount(String email, String password, String firstname, String lastname, String phone, List<String> labels, List<String> types) {
		List<Param> params = new ArrayList<Param>(Arrays.asList(new Param("Task", "CreateAccount"), new Param("Email", email),
				new Param("Password", password), new Param("FirstName", firstname), new Param("LastName", lastname), new Param("Phone", phone)));
		for (int i = 0; i < labels.size(); i++) {
			params.add(new Param("FileserverLabel", labels.get(i)));
			params.add(new Param("FileserverType", types.get(i)));
		}
		Document doc = post(getController(), params.toArray(new Param[0]));
		return doc == null ? new CreateAccountResponse(CONNECTION_ERROR, NO_REPLY) : new CreateAccountResponse(doc);
	}

	public static GetAccountInfoResponse GetAccountInfo(String token) {
		Document doc = post(getController(), new Param("Task", "GetAccountInfo"), new Param("Token", token));
		return doc == null ? new GetAccountInfoResponse(CONNECTION_ERROR, NO_REPLY) : new GetAccountInfoResponse(doc);
	}

	public static FileserversResponse GetFileservers(String token) {
		return fileservers(post(getController(), new Param("Task", "GetFileservers"), new Param("Token", token)));
	}

	public static FileserversResponse GetFileserverInfo(String token, String name) {
		return fileservers(post(getController(), new Param("Task", "GetFileserverInfo"), new Param("Token", token), new Param("FileserverName", name)));
	}

	public static BasicApiResponse CreateFileserver(String token, String label, String type) {
		return basic(post(getController(), new Param("Task", "CreateFileserver"), new Param("Token", token), new Param("Label", label), new Param("Type", type)));
	}

	public static BasicApiResponse ChangeFileserverSettings(String token, String name, String e2f) {
		return basic(post(getController(), new Param("Task", "ChangeFileserverSettings"), new Param("Token", token), new Param("FileserverName", name), new Param("Email2Folder", e2f)));
	}

	public static BasicApiResponse CancelUser(String token, String name, String email) {
		return basic(post(getController(), new Param("Task", "CancelUser"), new Param("Token", token), new Param("FileserverName", name), new Param("Email", email)));
	}

	public static BasicApiResponse UpgradeFileserver(String token, String name) {
		return basic(post(getController(), new Param("Task", "UpgradeFileserver"), new Param("Token", token), new Param("FileserverName", name)));
	}

	public static BasicApiResponse RemoveFileserver(String token, String name) {
		return basic(post(getController(), new Param("Task", "RemoveFileserver"), new Param("Token", token), new Param("FileserverName", name)));
	}

	/**
	 * task is "InviteUser" or "ReInviteUser".
	 */
	public static BasicApiResponse InviteGuest(String task, String token, String name, InviteUser invite) {
		return basic(post(getController(), new Param("Task", task), new Param("Token", token), new Param("FileserverName", name),
				new Param("Email", invite.getEmail()), new Param("Message", invite.getMessage()),
				new Param("Access", invite.isReadOnly() ? "ReadOnly" : "ReadWrite"),
				new Param("AllowInvite", Boolean.toString(invite.isAllowInvite())),
				new Param("AllowEmail2Folder", Boolean.toString(invite.isE2f())),
				new Param("AllowFolderLink", Boolean.toString(invite.isFolderlink())),
				new Param("AllowWidget", Boolean.toString(invite.isWidget()))));
	}

	public static BasicApiResponse ChangeAccessSettings(String token, String name, Boolean openE2F, String email, String access, String invite, String e2f, String folderlink, String widget) {
		return basic(post(getController(), new Param("Task", "ChangeAccessSettings"), new Param("Token", token), new Param("FileserverName", name),
				new Param("OpenEmail2Folder", String.valueOf(openE2F)), new Param("Email", email), new Param("Access", access),
				new Param("AllowInvite", invite), new Param("AllowEmail2Folder", e2f), new Param("AllowFolderLink", folderlink),
				new Param("AllowWidget", widget)));
	}

	/**
	 * Sends a link to a file, or to a folder, whose full path is the item's path plus its name.
	 */
	public static BasicApiResponse SendFileFolderLink(String token, String name, FileFolderLink link, FileInfo file) {
		return basic(post(getController(), new Param("Task", "SendFileFolderLink"), new Param("Token", token), new Param("FileserverName", name),
				new Param("Path", file.getPath() + file.getName() + (file.isFolder() ? "/" : "")),
				new Param("IsFolder", Boolean.toString(file.isFolder())), new Param("Email", link.getEmail()),
				new Param("Subject", link.getSubject()), new Param("Message", link.getMessage()),
				new Param("Days", Integer.toString(link.getDays())), new Param("Downloads", Integer.toString(link.getDownloads())),
				new Param("Password", link.getPassword()), new Param("Notify", Boolean.toString(link.isNotify())),
				new Param("ReadWrite", Boolean.toString(link.isReadWrite())), new Param("ShowSubfolders", Boolean.toString(link.isShowSubfolders()))));
	}

	public static ListResponse ls(String token, String name, String path, String storageUrl) {
		return list(post(storageUrl, new Param("Task", "ls"), new Param("Token", token), new Param("FileserverName", name), new Param("Path", path)));
	}

	public static ListResponse Search(String token, String name, String storageUrl, String path, String pattern) {
		return list(post(storageUrl, new Param("Task", "Search"), new Param("Token", token), new Param("FileserverName", name), new Param("Path", path), new Param("Pattern", pattern)));
	}

	public static BasicApiResponse mv(String token, String name, String from, String to, String storageUrl) {
		return basic(post(storageUrl, new Param("Task", "mv"), new Param("Token", token), new Param("FileserverName", name), new Param("From", from), new Param("To", to)));
	}

	public static BasicApiResponse rm(String token, String name, String path, String storageUrl) {
		return basic(post(storageUrl, new Param("Task", "rm"), new Param("Token", token), new Param("FileserverName", name), new Param("Path", path)));
	}
}
