package com.dortano.sender.model;

import android.net.Uri;

import java.io.File;

/**
 * One selectable entry: an app (isPackage, packageId "pname:<package>") or a file. The id is a
 * type letter plus an index, such as a3, p0, u2, v5 or d1.
 */
public class SelectedFile {
    String id;
    boolean isPackage;
    Uri uri;
    String packageId;
    String path;
    String name;
    boolean selected;

    public SelectedFile(String id, boolean isPackage, Uri uri, String packageId, String path, String name) {
        this.id = id;
        this.isPackage = isPackage;
        this.uri = uri;
        this.packageId = packageId;
        this.path = path;
        this.name = name;
        this.selected = false;
    }

    public String getId() {
        return id;
    }

    public boolean isPackage() {
        return isPackage;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return new File(path);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
