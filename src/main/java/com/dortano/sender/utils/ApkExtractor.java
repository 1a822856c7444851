/*
 * Copies an installed app's APK into a BluetoothSender_APK folder under the public Downloads
 * directory, picks a file name that is not yet taken, and reports each finished copy through a
 * local broadcast. The constructor picks the broadcast action from the main-screen flag.
 * extractApk stores the caller's progress value, and copyFile sends that value as the "val" extra
 * once the copy succeeds. Nothing is copied while AppState.extractEnabled is false; in that case
 * "0" comes back instead of a path.
 */
package com.dortano.sender.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ApkExtractor {

    Activity activity;
    boolean fromMainScreen;
    String broadcastAction;
    int progress;
    public ApkExtractor(Activity activity, boolean fromMainScreen) {
        this.activity = activity;
        this.fromMainScreen = fromMainScreen;

        // Receivers listen for "prog_main" when extraction starts from the main screen and for
        // "prog" otherwise.
        if (fromMainScreen){
            broadcastAction = "prog_main";
        }else {
            broadcastAction = "prog";
        }
    }

    public String extractApk(ApplicationInfo appInfo, int progress) throws Exception {
        // This is the result when AppState.extractEnabled is false and no copy is made.
        String dest = "0";
        if (AppState.extractEnabled){
            this.progress = progress;

            File sourceFile = new File(appInfo.sourceDir);
            File destFile;
            // Below API 8 there is no public Downloads getter, so the path is built from the
            // external storage root.
            if (Build.VERSION.SDK_INT < 8){
                destFile = new File(Environment.getExternalStorageDirectory(), "Download/BluetoothSender_APK/" + appInfo.packageName + ".apk");
            }else {
                destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BluetoothSender_APK/" + appInfo.packageName + ".apk");
            }
            // Creates the parent folder if needed and, when the name is taken, switches to a
            // numbered name so an earlier copy is never overwritten.
            destFile = ensureUniqueFile(destFile);

            try {
                copyFile(sourceFile, destFile);
            } catch (IOException e){
                // The IOException is rewrapped as a plain Exception that keeps only its message.
                throw new Exception(e.getMessage());
            }

            // A copy that leaves no file behind is reported as a missing permission.
            if (!destFile.exists())
                throw new Exception("Do not have Permission to Extract APK.");
            else dest = destFile.toString();
        }
        return dest;
    }

    private void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream in = new FileInputStream(sourceFile);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFile);

            FileChannel inLocalChan = in.getChannel();
            FileChannel outLocalChan = out.getChannel();

            // Copies the whole source, from offset 0 up to its size, in one channel transfer; the
            // byte count is only logged.
            long bytes = inLocalChan.transferTo(0, inLocalChan.size(), outLocalChan);
            Log.i("Bytes ", bytes + " pos: " + progress);
            // Sent only after the transfer returns, and it carries the progress value passed to
            // extractApk rather than a byte count.
            Intent progIntent = new Intent(broadcastAction);
            progIntent.putExtra("val", progress);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(progIntent);
        } finally {
            // close the streams, also when the copy fails
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Ensures a file is unique by renaming file if needed.
     *
     * @param file  the file to check
     * @return  a unique file
     * @throws IOException if a directory cannot be created
     */
    private File ensureUniqueFile(File file) throws IOException {
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Cannot create directory: " + file.getParentFile().getAbsolutePath());
            }
        }
        // Checked after mkdirs because the parent can exist as a plain file; in that case an
        // IOException is thrown instead of a name being returned.
        if (file.getParentFile().isDirectory()) {
            if (file.exists()) {
                String n = file.getName();
                // Example: if com.example.apk is taken, e is ".apk" and n is "com.example", and
                // the loop tries com.example-0.apk, then com.example-1.apk, until a name is free;
                // extractApk's names always end in .apk, so a dot is found.
                int i = n.lastIndexOf(".");
                String e = n.substring(i);
                n = n.substring(0, i);
                File f = file;
                int k = 0;
                while (f.exists()) {
                    f = new File(file.getParentFile(), n + "-" + String.valueOf(k) + e);
                    k++;
                }
                file = f;
            }
            return file;
        } else {
            throw new IOException("Cannot create directory: " + file.getParentFile().getAbsolutePath());
        }
    }
}
