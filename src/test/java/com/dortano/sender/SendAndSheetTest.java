/*
 * Robolectric tests of sending and of the bottom sheet that lists the selection. The first test
 * registers a fake share target with a red icon. It sends once with nothing selected, then selects
 * a photo, picks the target, and checks the intent it receives and that the selection is cleared.
 * The second test removes and clears items in the sheet, then dismisses it through the snackbar
 * action and again by touching above it. The third selects the app itself in search and extracts
 * its APK twice from the same sheet.
 */
package com.dortano.sender;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortano.sender.fragments.ExtractFragment;
import com.dortano.sender.fragments.SearchFragment;
import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Send and the bottom sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class SendAndSheetTest extends AppTestBase {

    /**
     * Taps each given row of the Pics list, then idles once; row 0 is a day header, so photos
     * start at row 1.
     */
    static void pickPictures(NavMain main, int... rows) {
        RecyclerView pics = PicsTabTest.picList(main);
        for (int row : rows) {
            pics.getChildAt(row).findViewById(R.id.rl_pics).performClick();
        }
        idle();
    }

    /**
     * Gathers every text in the window, dialogs and snackbars attached to it included, into one
     * string for contains checks.
     */
    static String screen(NavMain main) {
        return texts(main.getWindow().getDecorView()).toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendListsTargetsAndHandsThemTheSelection() throws Exception {
        AppsTabTest.installApp("com.example.beam", "Beam");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.beam";
        target.activityInfo.name = "com.example.beam.Receive";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), target);
        // Beam has an icon of its own: a red square.
        shadowOf(pm).getInternalMutablePackageInfo("com.example.beam").applicationInfo.icon = 1;
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        shadowOf(pm).setUnbadgedApplicationIcon("com.example.beam", new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), red));
        addImage("Camera", "c1.jpg", PicsTabTest.DAY1);
        NavMain main = startMain();

        main.findViewById(R.id.act_main_send_files).performClick();
        idle();
        // With an empty selection, send shows "Nothing to send" rather than the target list.
        assertTrue(screen(main).contains("Nothing to send"));

        pickPictures(main, 1);
        Uri picked = AppState.selectedFiles.get(0).getUri();
        main.findViewById(R.id.act_main_send_files).performClick();
        idle();
        final RecyclerView targets = layout((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_share));
        assertEquals("[Beam]", texts(targets.getChildAt(0)).toString());
        final ImageView icon = (ImageView) targets.getChildAt(0).findViewById(R.id.dlg_app_icon);
        // The icon loads asynchronously, so the test waits for a drawable, then draws it at the
        // view's size and checks that the centre pixel is red.
        waitUntil(() -> icon.getDrawable() != null);
        Bitmap shown = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.getDrawable().draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        targets.getChildAt(0).performClick();
        idle();

        // The started intent names Beam's activity and carries exactly the picked URI in
        // EXTRA_STREAM, and sending empties the selection.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.beam.Receive", sent.getComponent().getClassName());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(picked), streams);
        assertEquals(0, AppState.selectedFiles.size());
    }

    @Test
    public void sheetListsRemovesClearsAndDismissesWithNothingToExtract() throws Exception {
        addImage("Camera", "c1.jpg", PicsTabTest.DAY1);
        addImage("Camera", "c2.jpg", PicsTabTest.DAY1 + 1000);
        NavMain main = startMain();
        // Rows 1 and 2 are c2 and c1 under the single DAY1 header.
        pickPictures(main, 1, 2);
        main.findViewById(R.id.show_bs).performClick();
        idle();
        ViewGroup sheetLayout = (ViewGroup) main.findViewById(R.id.bottomsheet);
        // The sheet is taken as the last child added to the bottom-sheet layout.
        View sheet = sheetLayout.getChildAt(sheetLayout.getChildCount() - 1);
        RecyclerView items = layout((RecyclerView) sheet.findViewById(R.id.rv_bsa));
        assertTrue(texts(sheet).contains("2 Items"));
        assertEquals(2, items.getChildCount());

        // Removing the first row lowers both the header count and the shared selection to one.
        items.getChildAt(0).findViewById(R.id.bsa_remove).performClick();
        idle();
        assertTrue(texts(sheet).contains("1 Item"));
        assertEquals(1, AppState.selectedFiles.size());
        assertEquals(1, layout(items).getChildCount());

        sheet.findViewById(R.id.clear_bucket).performClick();
        idle();
        // "0 Item" matches whether the header reads "0 Item" or "0 Items".
        assertTrue(texts(sheet).contains("0 Item"));
        assertEquals(0, layout(items).getChildCount());

        // Extracting with no app selected shows a snackbar, and its action removes the sheet from
        // its parent.
        sheet.findViewById(R.id.extract_apks).performClick();
        idle();
        assertTrue(screen(main).contains("No Apps selected"));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertTrue(sheet.getParent() == null);

        // A touch on the content above an open sheet closes it.
        main.findViewById(R.id.show_bs).performClick();
        idle();
        View again = sheetLayout.getChildAt(sheetLayout.getChildCount() - 1);
        layout(sheetLayout);
        long now = SystemClock.uptimeMillis();
        // A down event at (100, 10), near the top of the content, lands above the sheet; it
        // detaches the sheet, and no ExtractFragment stays in the manager.
        sheetLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        idle();
        assertTrue(again.getParent() == null);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ExtractFragment));
    }

    @Test
    public void appPickedInSearchIsExtractedFromTheSheetOnce() throws Exception {
        // The app has a second launcher activity.
        AppsTabTest.addLauncher(RuntimeEnvironment.getApplication().getApplicationInfo(), "com.dortano.sender.Second");
        NavMain main = startMain();
        shadowOf(main).clickMenuItem(R.id.search);
        waitUntil(() -> SearchFragment.loaded);
        final ListView found = (ListView) page(main, 4).findViewById(R.id.listview_search);
        // Tapping the row in search selects the app under test.
        SearchTest.row(found, "Bluetooth Sender").findViewById(R.id.rl_search).performClick();
        main.findViewById(R.id.show_bs).performClick();
        idle();
        main.findViewById(R.id.extract_apks).performClick();
        // Extraction runs asynchronously, so the test waits for the completion dialog, which
        // reports one of one app.
        waitUntil(() -> dialogTexts().contains("Extraction Complete"));
        assertTrue(dialogTexts().contains("1 of 1"));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BluetoothSender_APK");
        final File apk = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // The first copy in Downloads/BluetoothSender_APK is named after the package and matches
        // the installed APK byte for byte; the "-0" name is still free.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(folder, "com.dortano.sender.apk").toPath()));
        final File second = new File(folder, "com.dortano.sender-0.apk");
        assertFalse(second.exists());

        // Close, pick the app again and extract from the same sheet: a second copy is made.
        ShadowDialog.getLatestDialog().findViewById(R.id.d_button_one).performClick();
        idle();
        SearchTest.row(found, "Bluetooth Sender").findViewById(R.id.rl_search).performClick();
        main.findViewById(R.id.extract_apks).performClick();
        // The first name is taken, so the second copy gets the "-0" suffix; the test waits until
        // its length matches before comparing bytes.
        waitUntil(() -> second.length() == apk.length());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(second.toPath()));
    }
}
