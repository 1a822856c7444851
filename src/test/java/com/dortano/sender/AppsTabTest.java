/*
 * Tests the Apps tab by installing launcher apps into Robolectric's package manager, each backed
 * by an APK file the test writes, then starting NavMain through the base class's startMain. Rows
 * are found by their label text after the list is laid out, and a tap's effect is read from
 * AppState.selectedFiles. The drawer's Extract APK action is checked by comparing the copied
 * file's bytes with the source and reading the dialog texts. Apps must be installed before
 * startMain so that the list sees them. Icon tests poll with waitUntil, which idles the main
 * looper and lets Picasso's threads run in between.
 */
package com.dortano.sender;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dortano.sender.utils.AppState;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Apps tab, the drawer's Extract APK and app icons through Picasso.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest extends AppTestBase {

    /** Installs a launcher app whose APK is a file the test made. */
    static File installApp(String packageName, String label) throws Exception {
        // makeFile leaves 64 zero bytes, which Files.write then replaces with the package name (17
        // bytes for "com.example.alpha"), so every APK has different content and the byte
        // comparison can tell which source was copied.
        File apk = makeFile("apks/" + packageName + ".apk", 64);
        Files.write(apk.toPath(), packageName.getBytes());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        // Both source fields point at the test's file, so the copy has the same bytes whichever
        // field is read.
        app.sourceDir = apk.getPath();
        app.publicSourceDir = apk.getPath();
        // nonLocalizedLabel is the text PackageManager returns as the app's label, which tapApp
        // matches against the row texts.
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        // installPackage alone adds no launcher entry, so addLauncher also registers one under the
        // activity name packageName + ".Main".
        shadowOf(pm).installPackage(info);
        addLauncher(app, packageName + ".Main");
        return apk;
    }

    /** Registers a launcher activity of the app. */
    static void addLauncher(ApplicationInfo app, String activityName) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.packageName;
        launcher.activityInfo.name = activityName;
        launcher.activityInfo.applicationInfo = app;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The resolve info only comes back for a query whose intent matches this one, ACTION_MAIN
        // with CATEGORY_LAUNCHER; each call adds one more entry for that same intent.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * Page 0 is the Apps tab; layout binds its rows so that getChildAt can see them.
     */
    static RecyclerView appList(NavMain main) {
        return layout((RecyclerView) page(main, 0).findViewById(R.id.rv_apps));
    }

    /** Taps the Apps tab row whose label is the given one. */
    static void tapApp(NavMain main, String label) {
        // Only bound rows are searched, so a label must fall within the 4000-pixel layout; a
        // missing label throws instead of passing silently.
        RecyclerView list = appList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label)) {
                list.getChildAt(i).performClick();
                // Idling lets the click's posted work run before the caller checks the selection.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void pickedAppIsExtractedFromTheDrawer() throws Exception {
        File apk = installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "Beta");
        final NavMain main = startMain();
        String listed = texts(appList(main)).toString();
        assertTrue(listed, listed.contains("Alpha") && listed.contains("Beta"));

        tapApp(main, "Alpha");
        assertEquals(1, AppState.selectedFiles.size());
        // The selection stores the package under a "pname:" id, the same scheme that the last test
        // loads through Picasso.
        assertEquals("pname:com.example.alpha", AppState.selectedFiles.get(0).getPackageId());

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ext));
        // The copy is expected in the public Downloads folder under BluetoothSender_APK, named
        // after the package.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BluetoothSender_APK/com.example.alpha.apk");
        // Polls rather than asserting at once, since the dialog reaches "Extraction Complete" only
        // after the copy ends.
        waitUntil(() -> dialogTexts().contains("Extraction Complete"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(dialogTexts().contains("1 of 1"));

        // A second extraction keeps the first copy and writes a numbered one beside it.
        main.progressDialog.findViewById(R.id.d_button_one).performClick();
        // The test expects the selection to be empty again once the dialog is closed, so this tap
        // selects Alpha rather than deselecting it.
        tapApp(main, "Alpha");
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ext));
        // Because com.example.alpha.apk already exists, the second copy is expected to be named
        // with a "-0" suffix.
        final File second = new File(copy.getParentFile(), "com.example.alpha-0.apk");
        // Waiting for the file as well keeps the wait from ending on the dialog text alone.
        waitUntil(() -> second.exists() && dialogTexts().contains("Extraction Complete"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(second.toPath()));
    }

    @Test
    public void tappingAgainDeselectsAndExtractWithNoAppSaysSo() throws Exception {
        installApp("com.example.alpha", "Alpha");
        NavMain main = startMain();
        // Two taps on the same row toggle it: selected, then cleared.
        tapApp(main, "Alpha");
        tapApp(main, "Alpha");
        assertEquals(0, AppState.selectedFiles.size());
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ext));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("No app selected. Please select app/apps from the apps list."));
    }

    /**
     * Waits until Picasso has put its bitmap in the icon; its dispatcher hands results on in
     * batches, 200 ms apart.
     */
    static void waitForIcon(final Callable<View> icon) throws Exception {
        // idleFor advances the main looper's clock by 50 ms on each poll, so Picasso's batches,
        // 200 ms apart, are delivered within a few polls.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The drawable is matched by its class's simple name, because that class is not
            // referenced directly here.
            return ((ImageView) icon.call()).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    /**
     * In NATIVE graphics mode Robolectric really renders, so the draw at the end paints the loaded
     * bitmaps; the test passes if drawing throws nothing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appsTabStillDrawsAfterTheSheetLoadedTheIcons() throws Exception {
        final NavMain main = startMain();
        tapApp(main, "Bluetooth Sender");
        // Row 0 is taken to be the row of the tapped app, the app under test itself.
        waitForIcon(() -> appList(main).getChildAt(0).findViewById(R.id.iv_cv_apps_adapter));
        main.findViewById(R.id.show_bs).performClick();
        idle();
        final RecyclerView sheet = layout((RecyclerView) main.findViewById(R.id.rv_bsa));
        waitForIcon(() -> sheet.getChildAt(0).findViewById(R.id.bsa_image));
        RecyclerView apps = appList(main);
        // Draws the list again after the sheet has loaded the same icon, to check that it still
        // renders.
        apps.draw(new Canvas(Bitmap.createBitmap(apps.getWidth(), apps.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void packageIconsLoadThroughPicassoAndUnknownPackagesFail() throws Exception {
        installApp("com.example.alpha", "Alpha");
        // Picasso.with returns the process-wide instance, which the base class clears after each
        // test.
        final Picasso picasso = Picasso.with(RuntimeEnvironment.getApplication());
        final AtomicReference<Bitmap> known = new AtomicReference<>();
        final AtomicReference<Object> unknown = new AtomicReference<>();
        // get() is a blocking load that Picasso refuses on the main thread, hence the separate
        // thread that is joined before asserting.
        Thread loader = new Thread(() -> {
            try {
                known.set(picasso.load("pname:com.example.alpha").get());
                // For an unknown package the load is expected to fail; a thrown error leaves null
                // here, and so does a null result.
                unknown.set(picasso.load("pname:com.example.missing").get());
            } catch (Exception e) {
                // If the known load throws first, known stays null and the assertNotNull below
                // fails.
                unknown.set(null);
            }
        });
        loader.start();
        loader.join();
        assertNotNull(known.get());
        assertNull(unknown.get());
    }
}
