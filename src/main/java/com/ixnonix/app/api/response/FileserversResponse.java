/*
 * Builds a list of file servers from an XML API reply, but only when the base response status is
 * 1. The document constructor walks every Response element, then each Fileservers child, each
 * fileserver under it and each field tag under that. Names are matched case-insensitively and text
 * is copied into Fileserver objects, with nested users and billinginfo blocks read into
 * FileServerUser entries and the paid flag. Nodes whose names match no branch, such as whitespace
 * text nodes, are passed over. The status constructor parses nothing, so getFileservers then
 * returns null.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileserversResponse extends BasicApiResponse {

	/**
	 * Stays null unless a Fileservers element is found; each such element replaces it with a fresh
	 * list, so with two of them only the later one's servers remain.
	 */
	private List<Fileserver> fileservers;
	/**
	 * Reassigned for each users block, so every server receives its own list, while the field
	 * itself ends up holding the last server's users.
	 */
	private List<FileServerUser> users;
	
	public FileserversResponse(Document doc){
		super(doc);
		
		// Any other status leaves both lists null.
		if (super.getStatus() == 1){
			NodeList items = doc.getElementsByTagName("Response");
            for (int i = 0; i < items.getLength(); i++){
            	Node resp = items.item(i);
            	NodeList respList = resp.getChildNodes();
            	for(int j = 0; j < respList.getLength(); j++){
            		Node tag = respList.item(j);
            		String tagName = tag.getNodeName();
            		if (tagName.equalsIgnoreCase("Fileservers")){
            			this.fileservers = new ArrayList<Fileserver>();
            			NodeList fileservers = tag.getChildNodes();
            			for (int k = 0; k < fileservers.getLength(); k++){
            				Node tagServer = fileservers.item(k);
            				NodeList serverTags = tagServer.getChildNodes();
            				String serverTagName = tagServer.getNodeName();
            				if (serverTagName.equalsIgnoreCase("fileserver")){
            					Fileserver fileServer = new Fileserver();
            					// Each child tag sets one field; repeated tags overwrite, so the
            					// last occurrence wins, and fields with no tag keep whatever a new
            					// Fileserver starts with.
            					for (int l = 0; l < serverTags.getLength(); l++){
            						Node tagInfo = serverTags.item(l);
            						String serverInfo = tagInfo.getNodeName();
            						if (serverInfo.equalsIgnoreCase("name")){
            							// getTextContent joins the text of all descendants, so any
            							// nested markup is flattened into one string.
            							fileServer.setName(tagInfo.getTextContent());
            						} else if (serverInfo.equalsIgnoreCase("label")){
            							fileServer.setLabel(tagInfo.getTextContent());
            						} else if (serverInfo.equalsIgnoreCase("type")){
            							fileServer.setType(tagInfo.getTextContent());
            						} else if (serverInfo.equalsIgnoreCase("senduserlist")){
            							// parseBoolean yields true only for the text true in any
            							// letter case; empty text or values such as 1 or yes
            							// become false.
            							fileServer.setSendUserList(Boolean.parseBoolean(tagInfo.getTextContent()));
            						} else if (serverInfo.equalsIgnoreCase("owneremail")){
            							fileServer.setOwnerEmail(tagInfo.getTextContent());
            						} else if (serverInfo.equalsIgnoreCase("openemail2folder")){
            							fileServer.setOpenEmail2Folder(Boolean.parseBoolean(tagInfo.getTextContent()));
            						} else if (serverInfo.equalsIgnoreCase("StorageApiUrl")){
            							fileServer.setStorageApiUrl(tagInfo.getTextContent());
            						} else if (serverInfo.equalsIgnoreCase("users")){
            							users = new ArrayList<FileServerUser>();
            							NodeList serverUsers = tagInfo.getChildNodes();
            							for (int u = 0; u < serverUsers.getLength(); u++){
            								Node tagUser = serverUsers.item(u);
            								NodeList tagList = tagUser.getChildNodes();
            								String userString = tagUser.getNodeName();
            								// Only AccountInfo children become users; each is read
            								// in full before being appended, which keeps document
            								// order.
            								if (userString.equalsIgnoreCase("AccountInfo")){
            									FileServerUser fsu = new FileServerUser();
            									for (int ui = 0; ui < tagList.getLength(); ui++){
            										Node usrTag = tagList.item(ui);
            										String usrString = usrTag.getNodeName();
            										if (usrString.equalsIgnoreCase("firstname")){
            											// User strings come from the first child node's
            											// value rather than the full text. An element with
            											// no children gives an empty string instead of
            											// leaving the field unset, and a first child that is
            											// an element rather than text has a null value.
            											if (usrTag.getFirstChild() != null){
            												fsu.setFirstName(usrTag.getFirstChild().getNodeValue());
            											} else {
            												fsu.setFirstName("");
            											}
            										} else if (usrString.equalsIgnoreCase("lastname")){
            											if (usrTag.getFirstChild() != null){
            												fsu.setLastName(usrTag.getFirstChild().getNodeValue());
            											} else {
            												fsu.setLastName("");
            											}
            										} else if (usrString.equalsIgnoreCase("email")){
            											if (usrTag.getFirstChild() != null){
            												fsu.setEmail(usrTag.getFirstChild().getNodeValue());
            											} else {
            												fsu.setEmail("");
            											}
            										} else if (usrString.equalsIgnoreCase("status")){
            											if (usrTag.getFirstChild() != null){
            												fsu.setStatus(usrTag.getFirstChild().getNodeValue());
            											} else {
            												fsu.setStatus("");
            											}
            										} else if (usrString.equalsIgnoreCase("access")){
            											if (usrTag.getFirstChild() != null){
            												fsu.setAccess(usrTag.getFirstChild().getNodeValue());
            											} else {
            												fsu.setAccess("");
            											}
            										} else if (usrString.equalsIgnoreCase("allowinvite")){
            											// Flags read the full text content instead of the
            											// first child, so an empty element parses as false.
            											fsu.setAllowInvite(Boolean.parseBoolean(usrTag.getTextContent()));
            										} else if(usrString.equalsIgnoreCase("allowfolderlink")){
            											fsu.setAllowFolderLink(Boolean.parseBoolean(usrTag.getTextContent()));
            										} else if (usrString.equalsIgnoreCase("allowemail2folder")){
            											fsu.setAllowEmail2Folder(Boolean.parseBoolean(usrTag.getTextContent()));
            										} else if (usrString.equalsIgnoreCase("allowwidget")){
            											fsu.setAllowWidget(Boolean.parseBoolean(usrTag.getTextContent()));
            										}
            									}
            									users.add(fsu);
            								}
            							}
            							// Set after all AccountInfo entries are collected, so a
            							// users block with none of them yields an empty list
            							// rather than null.
            							fileServer.setUsers(users);
            						} else if (serverInfo.equalsIgnoreCase("billinginfo")){
            							NodeList paid = tagInfo.getChildNodes();
            							for (int b = 0; b < paid.getLength(); b++){
            								Node isPaidTag = paid.item(b);
            								String isPaid = isPaidTag.getNodeName();
            								// Only ispaid is read from billing info; if it appears
            								// twice the later value is kept.
            								if (isPaid.equalsIgnoreCase("ispaid")){
            									fileServer.setIsPaid(Boolean.parseBoolean(isPaidTag.getTextContent()));
            								}
            							}
            						}
            					}
            					// A server is added even if none of its field tags were present.
            					this.fileservers.add(fileServer);
            				}
            			}
            			
            		}
            	}
            }
		}
	}
	
	/**
	 * Used for replies built from a code and message alone; neither list is set.
	 */
	public FileserversResponse(int statusCode, String statusMessage){
		super(statusCode, statusMessage);
	}
	
	/**
	 * Returns null when the status was not 1 or no Fileservers element appeared.
	 */
	public List<Fileserver> getFileservers(){
		return fileservers;
	}
}
