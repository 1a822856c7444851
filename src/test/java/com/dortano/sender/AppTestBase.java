package com.dortano.sender;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortano.sender.fragments.GalleryFragment;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: storage permission, media files served through a provider at MediaStore's
 * authority, waiting for the app's worker threads, and clearing the process-wide state that
 * Robolectric keeps between tests (Picasso's singleton, the Otto bus, the static lists).
 */
public abstract class AppTestBase {

    /** Rows per MediaStore table ("images", "video", "audio"), served by MediaProvider. */
    static final Map<String, List<Map<String, Object>>> media = new HashMap<>();
    /** While set, MediaProvider's queries wait for it to open, which holds the media loaders. */
    static volatile CountDownLatch mediaGate;

    @Before
    public void resetAppState() throws Exception {
        media.clear();
        AppState.selectedFiles.clear();
        AppState.extractEnabled = true;
        GalleryFragment.allImages = new ArrayList<>();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void clearProcessState() throws Exception {
        declaredField(Picasso.class, "singleton").set(null, null);
        ((Map<?, ?>) field(BusHolder.getBus(), "handlersByType")).clear();
    }

    static Field declaredField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Object target, String name) throws Exception {
        return declaredField(target.getClass(), name).get(target);
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every dialog that is showing. */
    static List<String> dialogTexts() {
        List<String> all = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                all.addAll(texts(dialog.getWindow().getDecorView()));
            }
        }
        return all;
    }

    /** The paths of the selected entries. */
    static List<String> paths(List<SelectedFile> files) {
        List<String> out = new ArrayList<>();
        for (SelectedFile f : files) {
            out.add(f.getPath());
        }
        return out;
    }

    /** The drawable resource an ImageView in a row shows. */
    static int checkIcon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds, letting worker threads run in between. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The controller of the NavMain that startMain started last. */
    static ActivityController<NavMain> controller;

    /** Starts NavMain with storage granted and waits until the four loaders have reported. */
    static NavMain startMain() throws Exception {
        grantStorage();
        controller = Robolectric.buildActivity(NavMain.class).setup();
        final NavMain activity = controller.get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppState.loadCount >= 4 && (activity.loadingDialog == null || !activity.loadingDialog.isShowing());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Makes a file of the given size under the external storage root. */
    static File makeFile(String relativePath, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Adds a picture file and its MediaStore row. */
    static File addImage(String album, String name, long dateTaken) throws Exception {
        File file = makeFile("Pictures/" + album + "/" + name, 10);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        row.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        rows("images").add(row);
        return file;
    }

    /** Adds a video file and its MediaStore row. */
    static File addVideo(String folder, String name) throws Exception {
        File file = makeFile("Movies/" + folder + "/" + name, 20);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Video.Media.DATA, file.getPath());
        row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Video.Media.DURATION, 125000L);
        row.put(MediaStore.Video.Media.SIZE, 20L);
        row.put(MediaStore.Video.Media.DATE_MODIFIED, 1500000000L);
        row.put(MediaStore.Video.Media.BUCKET_ID, folder.hashCode());
        row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder);
        rows("video").add(row);
        return file;
    }

    /** Adds a music file and its MediaStore row. */
    static File addAudio(String folder, String title) throws Exception {
        File file = makeFile("Music/" + folder + "/" + title + ".mp3", 30);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.SIZE, 30L);
        row.put(MediaStore.Audio.Media.DURATION, 185000L);
        row.put(MediaStore.Audio.Media.DATE_MODIFIED, 1500000000L);
        rows("audio").add(row);
        return file;
    }

    static List<Map<String, Object>> rows(String table) {
        if (!media.containsKey(table)) {
            media.put(table, new ArrayList<Map<String, Object>>());
        }
        return media.get(table);
    }

    /** Selects a tab and returns its fragment's view. */
    static View page(NavMain activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((NavMain.SectionsPagerAdapter) pager.getAdapter()).fragments.get(index).getView();
    }

    /** Lays out a list at a phone-like size so that its rows are bound. */
    static <T extends View> T layout(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The texts of every shown TextView under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Serves the rows above for MediaStore's image, video and audio tables; handles a selection
     * of the form "column=?" and an order of "column" or "column DESC".
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            CountDownLatch gate = mediaGate;
            if (gate != null) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> row : rows(uri.getPathSegments().get(1))) {
                if (selection == null || String.valueOf(row.get(selection.replace("=?", "").trim())).equals(selectionArgs[0])) {
                    found.add(row);
                }
            }
            if (sortOrder != null) {
                final String column = sortOrder.split(" ")[0];
                final int sign = sortOrder.endsWith("DESC") ? -1 : 1;
                java.util.Collections.sort(found, new java.util.Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> a, Map<String, Object> b) {
                        return sign * String.valueOf(a.get(column)).compareTo(String.valueOf(b.get(column)));
                    }
                });
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : found) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
