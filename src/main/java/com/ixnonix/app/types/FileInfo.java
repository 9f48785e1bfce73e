/*
 * Holds one entry of a file listing: its name, path, size, last-modified stamp, folder flag, and a
 * Type derived from the file-name extension. An entry is built empty and filled by setters, copied
 * from another FileInfo, or built from a FileCache.CachedFile, which yields a non-folder with its
 * type already computed. The type drives allowThumbnails, which ThumbLoader uses to choose the
 * files it fetches thumbnails for.
 */
package com.ixnonix.app.types;

import com.ixnonix.app.caching.FileCache;

import java.io.Serializable;

public class FileInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  private boolean isFolder;
  private String name;
  private long LastModifiedDstamp;
  private String path;
  private long size;
  private Type type;
  
  public FileInfo() { 
  }
  
  /**
   * Copies every field, including the type already computed, so setType need not run again.
   */
  public FileInfo(FileInfo m) {
    this.name = m.getName();
    this.path = m.getPath();
    this.isFolder = m.isFolder();
    this.LastModifiedDstamp = m.getLastModifiedDstamp();
    this.size = m.getSize();
    this.type = m.getType();
  }
  
  /**
   * Treats the cached file as a plain file. isFolder is set before setType because setType checks
   * it first. The access time divided by 1000 becomes the stamp, so 1500 becomes 1.
   */
  public FileInfo(FileCache.CachedFile m) {
    this.name = m.getName();
    this.path = m.getPath();
    this.size = m.getSize();
    this.LastModifiedDstamp = m.getAccessTime()/1000;
    this.isFolder = false;
    this.setType();
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }

  public void setPath(String path) {
    this.path = path;
  }
  
  public String getPath() {
    return path;
  }
  
  public void setFolder(boolean isFolder) {
    this.isFolder = isFolder;
  }
  
  public boolean isFolder() {
    return isFolder;
  }

  public void setLastModifiedDstamp(long LastModifiedDstamp) {
    this.LastModifiedDstamp = LastModifiedDstamp;
  }
  
  public long getLastModifiedDstamp() {
    return LastModifiedDstamp;
  }

  public void setSize(long size) {
    this.size = size;
  }
  
  public long getSize() {
    return size;
  }

  public Type getType() {
    return type;
  }

  /**
   * Must run after the name and folder flag are set. The extension is the text after the last dot,
   * matched without regard to case, so "a.b.JPG" gives PICTURE. A name with no dot uses the whole
   * name, so "notes" becomes FILE. Unlisted extensions fall back to FILE, and folders always get
   * FOLDER.
   */
  public void setType() {
     if (!isFolder) {
      int mid = getName().lastIndexOf(".");
      String extension = getName().substring(mid + 1,getName().length());
      if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
        type = Type.DOCUMENT; 
      else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("csv") || extension.equalsIgnoreCase("wks") || extension.equalsIgnoreCase("xlsx"))
        type = Type.SPREATSHEET;
      else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pps") || extension.equalsIgnoreCase("pptx"))
        type = Type.PRESENTATION;
      else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("xhtml"))
        type = Type.WEB;
      else if (extension.equalsIgnoreCase("pdf"))
        type = Type.PDF;
      else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpeg"))
        type = Type.PICTURE;
      else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("7z") || extension.equalsIgnoreCase("gz"))
        type = Type.PACKAGE;
      else if (extension.equalsIgnoreCase("txt"))
        type = Type.TEXT;
      else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav"))
        type = Type.SOUND;
      else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("3g2") || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("asf") || extension.equalsIgnoreCase("asx") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("rm") || extension.equalsIgnoreCase("vob") || extension.equalsIgnoreCase("wmv"))
        type = Type.VIDEO;
      else type = Type.FILE;
    } else type = Type.FOLDER;
  }
  
  /**
   * Only pictures and PDFs qualify. The type must already be set, by setType or the copy
   * constructor.
   */
  public boolean allowThumbnails() {
    return (type.equals(Type.PICTURE)||type.equals(Type.PDF));
  }
  
  /**
   * Rejects a name containing any of the listed characters or a newline. Every other name passes,
   * including an empty one.
   */
  public boolean isValidName() {
    return !(getName().contains(":") || getName().contains("?") || getName().contains("*") || 
             getName().contains("<") || getName().contains(">") || getName().contains("|") || 
             getName().contains("\\") || getName().contains("/") || getName().contains("\n"));
  }
  
  public static enum Type { DOCUMENT, SPREATSHEET, PRESENTATION, WEB, PDF, PICTURE, PACKAGE, TEXT, SOUND, VIDEO, FILE, FOLDER };
  
}
