/*
 * Static state shared across the process: selections, send and receive flags and counters,
 * settings flags, and the list of items offered for sharing. buildShareItems reads the app, image,
 * audio and video lists held by other classes. It turns every app and every non-header media entry
 * into a SelectedFile with a URI another app can open, and stores the result in shareItems.
 * context must already be set, as App.onCreate does, before buildShareItems runs on API 24 and up.
 */
package com.dortano.sender.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dortano.sender.adapter.AppList;
import com.dortano.sender.adapter.AudioListAdapter;
import com.dortano.sender.adapter.VideoAdapter;
import com.dortano.sender.fragments.GalleryFragment;
import com.dortano.sender.model.FileItem2;
import com.dortano.sender.model.MediaItem;
import com.dortano.sender.model.SelectedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppState {
    public static boolean showHidden = false;
    public static Context context;
    public static List<SelectedFile> selectedFiles = new ArrayList<>();
    public static int totalCount = 0;
    public static Set<String> selectedPackages = new HashSet<>();
    public static boolean isSending = false;
    public static boolean isReceiving = false;
    public static boolean isConnected = false;
    public static boolean isPaused = false;
    public static int sentCount = 0;
    public static int receivedCount = 0;
    public static int selectedCount = 0;
    public static List<SelectedFile> shareItems = new ArrayList<>();
    public static int retryCount = 0;
    /**
     * Enables APK extraction; enabled by default. Abort clears it on the main thread while the
     * extraction worker reads it.
     */
    public static volatile boolean extractEnabled = true;

    public static boolean loading = false;
    public static int progressValue = 0;

    public static boolean darkTheme = false;
    public static boolean canExtract = false;

    /**
     * Apps tab and APK extraction list launcher apps only unless this is cleared.
     */
    public static boolean launcherAppsOnly = true;
    public static int imageCount = 0;
    public static int bucketCount = 0;
    /**
     * Raised once by each of the four loaders (apps, pics, videos, music) when it finishes.
     */
    public static int loadCount = 0;

    public static List<SelectedFile> buildShareItems(){
        List<SelectedFile> shareFiles = new ArrayList<>();
        shareFiles.clear();
        // Labels are read by the same index as installedApps, so the two lists must stay aligned;
        // a label list that is too short throws inside the try, and only that app is skipped.
        List<String> applicationNames = AppList.appLabels;
        List<ApplicationInfo> installedApplications = AppList.installedApps;
        for (int i = 0; i < installedApplications.size(); i++){
            try {
                ApplicationInfo application = installedApplications.get(i);
                File file = new File(application.publicSourceDir);
                Uri uri;
                int permissionFlag;
                if (Build.VERSION.SDK_INT > 23){
                    uri = FileProvider.getUriForFile(context,
                            "com.dortano.sender.provider",
                            file);
                    // Granting receiver app permission to use Uri
                    permissionFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    context.grantUriPermission(context.getPackageManager().toString(), uri, permissionFlag);
                }else {
                    uri = Uri.fromFile(file);
                }
                // The id is a source letter plus the list index, so the third app is "a2"; only
                // apps get true and a "pname:" string, the form PackageIconHandler accepts.
                shareFiles.add(new SelectedFile("a" + i, true, uri, "pname:" + application.packageName, application.sourceDir, applicationNames.get(i)));
            } catch (Exception e){
                // Any failure, such as a path outside the provider's configured roots, drops only
                // that item, and the loop continues.
                e.printStackTrace();
            }
        }

        List<FileItem2> imageFiles = GalleryFragment.allImages;
        for (int i = 0; i < imageFiles.size(); i++){
            FileItem2 image = imageFiles.get(i);
            // Header rows are skipped, but i still counts them.
            if (!image.isHeader()){
            try{
                Uri uri;
                int permissionFlag;
                if (Build.VERSION.SDK_INT > 23){
                    uri = FileProvider.getUriForFile(context,
                            "com.dortano.sender.provider",
                            new File(image.getPath()));
                    // Granting receiver app permission to use Uri
                    permissionFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    context.grantUriPermission(context.getPackageManager().toString(), uri, permissionFlag);
                }else {
                    uri = Uri.fromFile(new File(image.getPath()));
                }
                // Because i counts header rows, media ids follow positions in the source list and
                // can skip numbers, for example "p1" then "p3".
                shareFiles.add(new SelectedFile("p" + i, false, uri, "", image.getPath(), image.getName()));
            } catch (Exception e){
                e.printStackTrace();
            }
            }
        }
        List<MediaItem> audioFiles = AudioListAdapter.fullList;
        for (int i = 0; i < audioFiles.size(); i++){
            MediaItem audio = audioFiles.get(i);
            if (!audio.isHeader()){
                try{
                    Uri uri;
                    int permissionFlag;
                    if (Build.VERSION.SDK_INT > 23){
                        uri = FileProvider.getUriForFile(context,
                                "com.dortano.sender.provider",
                                new File(audio.getPath()));
                        // Granting receiver app permission to use Uri
                        permissionFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        context.grantUriPermission(context.getPackageManager().toString(), uri, permissionFlag);
                    }else {
                        uri = Uri.fromFile(new File(audio.getPath()));
                    }
                    shareFiles.add(new SelectedFile("u" + i, false, uri, "", audio.getPath(), audio.getTitle()));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        List<MediaItem> videoFiles = VideoAdapter.allItems;
        for (int i = 0; i < videoFiles.size(); i++){
            try {
                MediaItem vdo = videoFiles.get(i);
                if (!vdo.isHeader()){
                    Uri uri;
                    int permissionFlag;
                    if (Build.VERSION.SDK_INT > 23){
                        uri = FileProvider.getUriForFile(context,
                        "com.dortano.sender.provider",
                        new File(vdo.getPath()));
                        // Granting receiver app permission to use Uri
                        permissionFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        context.grantUriPermission(context.getPackageManager().toString(), uri, permissionFlag);
                    }else {
                        uri = Uri.fromFile(new File(vdo.getPath()));
                    }
                    shareFiles.add(new SelectedFile("v" + i, false, uri, "", vdo.getPath(), vdo.getTitle()));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // The field is replaced, not refilled, so a list reference taken after an earlier call
        // keeps its old contents.
        shareItems = shareFiles;
        return shareItems;
    }
}
