/*
 * Value object for one row of the Files tab: a display name, a path, an integer type and a folder
 * flag, all set once in the constructor.
 */
package com.dortano.sender.model;

/**
 * A file or folder in the Files tab.
 */
public class FileItem {
    String name;
    String path;
    int type;
    boolean isDirectory;

    public FileItem(String name, String path, int type, boolean isDirectory) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.isDirectory = isDirectory;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return isDirectory;
    }
}
