/*
 * Describes one user's standing on a fileserver: name, email, status and access text plus four
 * permission flags. Each is read and written through its own getter and setter, with no logic or
 * checks tying them together.
 */
package com.ixnonix.app.types;

import java.io.Serializable;

/**
 * One user of a fileserver (its owner or a guest) with that user's rights there. The strings start
 * empty, so an unknown user has no rights rather than null fields.
 */
public class FileServerUser implements Serializable {

	/**
	 * The serial version is fixed, so a stream written by this class reads back only while the
	 * serialized fields stay compatible with it.
	 */
	private static final long serialVersionUID = 1L;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String status = "";
	private String access = "";
	private boolean allowInvite;
	/**
	 * The four flags start false, so a user built without setting them holds none of these rights.
	 */
	private boolean allowFolderLink;
	private boolean allowEmail2Folder;
	private boolean allowWidget;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public boolean getAllowInvite() {
		return allowInvite;
	}

	public void setAllowInvite(boolean allowInvite) {
		this.allowInvite = allowInvite;
	}

	public boolean getAllowFolderLink() {
		return allowFolderLink;
	}

	public void setAllowFolderLink(boolean allowFolderLink) {
		this.allowFolderLink = allowFolderLink;
	}

	public boolean getAllowEmail2Folder() {
		return allowEmail2Folder;
	}

	public void setAllowEmail2Folder(boolean allowEmail2Folder) {
		this.allowEmail2Folder = allowEmail2Folder;
	}

	public boolean getAllowWidget() {
		return allowWidget;
	}

	public void setAllowWidget(boolean allowWidget) {
		this.allowWidget = allowWidget;
	}
}
