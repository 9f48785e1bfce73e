/*
 * Turns a listing or search reply into FileInfo records, one per File element in document order;
 * the pattern and the list are filled only when the status is 1.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.FileInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A folder listing or the result of a search. A search reply repeats the pattern it answers.
 */
public class ListResponse extends BasicApiResponse {

	private String pattern;
	/**
	 * Starts empty, so a failed reply gives an empty list rather than null.
	 */
	private List<FileInfo> fileInfoList = new ArrayList<FileInfo>();

	public ListResponse(Document doc) {
		super(doc);
		if (getStatus() == 1) {
			pattern = getValue(doc, "Pattern");
			// getElementsByTagName searches the whole document, so every File element is read
			// wherever it is nested.
			NodeList files = doc.getElementsByTagName("File");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				FileInfo info = new FileInfo();
				info.setName(text(file, "Name"));
				info.setPath(text(file, "Path"));
				// parseBoolean gives true only for the text "true", in any case, and false for
				// anything else.
				info.setFolder(Boolean.parseBoolean(text(file, "IsFolder")));
				info.setLastModifiedDstamp(Long.parseLong(text(file, "LastModified")));
				info.setSize(Long.parseLong(text(file, "Size")));
				info.setType();
				fileInfoList.add(info);
			}
		}
	}

	public ListResponse(int status, String message) {
		super(status, message);
	}

	/**
	 * Takes the first child element of that name; if there is none, item(0) is null and
	 * getTextContent throws a NullPointerException, and a non-numeric LastModified or Size makes
	 * parseLong throw instead.
	 */
	private static String text(Element element, String tagName) {
		return element.getElementsByTagName(tagName).item(0).getTextContent();
	}

	public String getPattern() {
		return pattern;
	}

	public List<FileInfo> getFileInfoList() {
		return fileInfoList;
	}
}
