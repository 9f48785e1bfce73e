/*
 * Reads account details and server credentials out of an XML API reply when the base status is 1.
 * The document constructor scans each child of every Response element. An AccountInfo child fills
 * a new EditAccount and a ServerInfo child fills a new SecurityInfo, both matched by
 * case-insensitive tag name. Each object exists only if its element appears, so the getters return
 * null otherwise, and a second such element replaces the first. The status constructor leaves both
 * null.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.SecurityInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetAccountInfoResponse extends BasicApiResponse {

	
	private EditAccount edit;
	private SecurityInfo securityInfo;
	
	public EditAccount getEdit() {
		return edit;
	}


	/**
	 * Lets a caller replace the account data the constructor parsed.
	 */
	public void setEdit(EditAccount edit) {
		this.edit = edit;
	}

	
	public SecurityInfo getSecurityInfo(){
		return securityInfo;
	}
	
	
	public GetAccountInfoResponse(Document doc) {
		super(doc);

		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					// AccountInfo and ServerInfo are tested with separate ifs, but a name can
					// match only one, so this behaves like an else-if chain.
					if (tagName.equalsIgnoreCase("AccountInfo")){
						NodeList accountInfoList = tag.getChildNodes();
						this.edit = new EditAccount();
						String accountString;
						for (int k = 0; k < accountInfoList.getLength(); k++){
							Node accountElement = accountInfoList.item(k);
							accountString = accountElement.getNodeName();
							// Whitespace between elements arrives as #text nodes and is skipped
							// here; other unmatched nodes, such as comments, simply fall through
							// the chain below.
							if (!accountString.equals("#text")){
								if (accountString.equalsIgnoreCase("FirstName")){
									// An empty element has no first child, so the setter is not
									// called and the field keeps EditAccount's initial value. This
									// differs from the empty-string default used for file server
									// users.
									if (accountElement.getFirstChild() != null){
										this.edit.setFirstName(accountElement.getFirstChild().getNodeValue());
									} 
								} else if (accountString.equalsIgnoreCase("LastName")){
									if (accountElement.getFirstChild() != null){
										this.edit.setLastName(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("Email")){
									if (accountElement.getFirstChild() != null){
										this.edit.setEmail(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("Address")){
									if (accountElement.getFirstChild() != null){
										this.edit.setAddress(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("ZipCode")){
									if (accountElement.getFirstChild() != null){
										this.edit.setZipcode(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("City")){
									if (accountElement.getFirstChild() != null){
										this.edit.setCity(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("State")){
									if (accountElement.getFirstChild() != null){
										this.edit.setState(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("Country")){
									if (accountElement.getFirstChild() != null){
										this.edit.setCountry(accountElement.getFirstChild().getNodeValue());
									}
								} else if (accountString.equalsIgnoreCase("Phone")){
									if (accountElement.getFirstChild() != null){
										this.edit.setPhone(accountElement.getFirstChild().getNodeValue());
									}
								}
							}
						}
					}
					
					if (tagName.equalsIgnoreCase("ServerInfo")){
						NodeList serverInfoList = tag.getChildNodes();
						this.securityInfo = new SecurityInfo();
						for (int k = 0; k < serverInfoList.getLength(); k++){
							Node serverElement = serverInfoList.item(k);
							String serverString = serverElement.getNodeName();
							if (!serverString.equals("#text")){
								if (serverString.equalsIgnoreCase("Username")){
									// Only the first child node's value is taken, so text split
									// across several child nodes keeps just its first part.
									if(serverElement.getFirstChild() != null){
										securityInfo.setUsername(serverElement.getFirstChild().getNodeValue());
									} 
								} else if (serverString.equalsIgnoreCase("PrivateKey")){
									if (serverElement.getFirstChild() != null){
										securityInfo.setPrivateKey(serverElement.getFirstChild().getNodeValue());
									}
								} else if (serverString.equalsIgnoreCase("OpenSSHKey")){
									if (serverElement.getFirstChild() != null){
										securityInfo.setOpenSSHKey(serverElement.getFirstChild().getNodeValue());
									}
								} else if (serverString.equalsIgnoreCase("SSLTunnelCert")) {
									if (serverElement.getFirstChild() != null){
										securityInfo.setSSLTunnelCert(serverElement.getFirstChild().getNodeValue());
									}
								}
							}
						}
					}
					

				}
			}
		}

	}
	
	/**
	 * Builds a response from a status alone; no account or server data is set.
	 */
	public GetAccountInfoResponse(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

}
