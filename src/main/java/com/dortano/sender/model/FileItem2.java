/*
 * Immutable value object for the picture lists. It is either a header, where folderName carries
 * the album or day title, or a picture with a name, path and dateTaken, a long timestamp.
 */
package com.dortano.sender.model;

/**
 * A picture, or the header of its album or day (header, folderName).
 */
public class FileItem2 {
    boolean header;
    String folderName;
    String name;
    String path;
    long dateTaken;

    public FileItem2(boolean header, String folderName, String name, String path, long dateTaken) {
        this.header = header;
        this.folderName = folderName;
        this.name = name;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    public boolean isHeader() {
        return header;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDateTaken() {
        return dateTaken;
    }
}
