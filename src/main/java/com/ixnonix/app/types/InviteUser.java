/*
 * Gathers an invitation to a fileserver: the guest's email and a message, plus five rights flags,
 * each with a plain getter and setter.
 */
package com.ixnonix.app.types;

/**
 * An invitation to a fileserver: who, the message, and the rights the guest gets.
 */
public class InviteUser {

	/**
	 * Email and message start null until set, and every flag starts false, so an invitation built
	 * without setters grants none of the flags.
	 */
	private String email;
	private String message;
	private boolean readOnly;
	private boolean e2f;
	private boolean allowInvite;
	private boolean folderlink;
	private boolean widget;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isE2f() {
		return e2f;
	}

	public void setE2f(boolean e2f) {
		this.e2f = e2f;
	}

	public boolean isAllowInvite() {
		return allowInvite;
	}

	public void setAllowInvite(boolean allowInvite) {
		this.allowInvite = allowInvite;
	}

	public boolean isFolderlink() {
		return folderlink;
	}

	public void setFolderlink(boolean folderlink) {
		this.folderlink = folderlink;
	}

	public boolean isWidget() {
		return widget;
	}

	public void setWidget(boolean widget) {
		this.widget = widget;
	}
}
