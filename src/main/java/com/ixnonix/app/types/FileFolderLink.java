/*
 * Carries the choices for sharing a file or folder by link: recipient email, subject and message,
 * day and download limits, an optional password and four flags. Each value sits in its own field
 * with a plain getter and setter, and nothing ties one field to another.
 */
package com.ixnonix.app.types;

/**
 * The form of a file or folder link: recipient, texts, limits (-1 for no limit) and the options.
 */
public class FileFolderLink {

	/**
	 * Email, subject and message start as null until set, unlike password, which starts as an
	 * empty string; the two numbers start at 0 and the flags at false.
	 */
	private String email;
	private String subject;
	private String message;
	private int days;
	private int downloads;
	private String password = "";
	private boolean notify;
	private boolean readWrite;
	private boolean showSubfolders;
	private boolean moreOptions;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getDownloads() {
		return downloads;
	}

	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isReadWrite() {
		return readWrite;
	}

	public void setReadWrite(boolean readWrite) {
		this.readWrite = readWrite;
	}

	public boolean isShowSubfolders() {
		return showSubfolders;
	}

	public void setShowSubfolders(boolean showSubfolders) {
		this.showSubfolders = showSubfolders;
	}

	public boolean isMoreOptions() {
		return moreOptions;
	}

	public void setMoreOptions(boolean moreOptions) {
		this.moreOptions = moreOptions;
	}
}
