/*
 * A plain serializable description of a file server, filled through setters: its name, label,
 * type, owner, storage API URL, flags and user list. Its two lookups, isOwner and getUserRights,
 * compare email addresses without regard to case.
 */
package com.ixnonix.app.types;

import java.io.Serializable;
import java.util.List;

public class Fileserver implements Serializable {
  
  private static final long serialVersionUID = 1L;
  private String name;
  private String label;
  private String type;
  /**
   * The flags are Boolean objects, so an unset flag reads as null rather than false.
   */
  private Boolean sendUserList;
  private String ownerEmail;
  private Boolean openEmail2Folder;
  private String storageApiUrl;
  private Boolean isPaid;
  private List<FileServerUser> users;
  
  public Fileserver() { }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getType() {
    return type;
  }
  
  public void setType(String type) {
    this.type = type;
  }
  
  public Boolean getSendUserList() {
    return sendUserList;
  }
  
  public void setSendUserList(Boolean sendUserList) {
    this.sendUserList = sendUserList;
  }
  
  public String getOwnerEmail() {
    return ownerEmail;
  }
  
  public void setOwnerEmail(String ownerEmail) {
    this.ownerEmail = ownerEmail;
  }
  
  public Boolean getOpenEmail2Folder() {
    return openEmail2Folder;
  }
  
  public void setOpenEmail2Folder(Boolean openEmail2Folder) {
    this.openEmail2Folder = openEmail2Folder;
  }
  
  public Boolean getIsPaid() {
    return isPaid;
  }
  
  public void setIsPaid(Boolean isPaid) {
    this.isPaid = isPaid;
  }

  public List<FileServerUser> getUsers() {
    return users;
  }

  public void setUsers(List<FileServerUser> users) {
    this.users = users;
  }

  public String getStorageApiUrl() {
    return storageApiUrl;
  }
  
  public void setStorageApiUrl(String storageApiUrl) {
    this.storageApiUrl = storageApiUrl;
  }
  
  /**
   * Compares the owner's email without regard to case. ownerEmail must be set before this is
   * called.
   */
  public Boolean isOwner(String email) {
    return ownerEmail.equalsIgnoreCase(email);
  }
  
  /**
   * Returns the first user whose email matches without regard to case. With no user list or no
   * match, it returns a new empty FileServerUser, so callers never receive null.
   */
  public FileServerUser getUserRights(String email) {
    if(users != null)
      for (FileServerUser user: users)
        if (user.getEmail().equalsIgnoreCase(email))
          return user;
    return new FileServerUser();
  }

}
