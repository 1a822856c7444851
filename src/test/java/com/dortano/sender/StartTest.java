/*
 * Robolectric test of the start of the app. It runs the splash activity on the paused main looper
 * and inspects the red welcome text's pixels at 4 s. At 4.3 s it checks that the splash has
 * finished and started NavMain. It builds NavMain from that intent, waits for loading to settle,
 * prints the six tab titles and writes a PNG screenshot of the main screen.
 */
package com.dortano.sender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.dortano.sender.activities.SplashActivity;
import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity plays the welcome text and then opens the main screen.
 * Run alone it is the README's start command: it prints the six tabs and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensMainScreenWithSixTabs() throws Exception {
        grantStorage();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main looper is advanced by hand, so 4000 ms of animation pass at once while the
        // splash stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(!splash.isFinishing());
        // "to Bluetooth Sender" is still red at 4 s: its red pixels span more than "to " does and
        // stay inside the screen.
        View surface = splash.findViewById(R.id.text_surface);
        Bitmap shown = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(shown));
        // Starting left at the width and right at -1 makes the assertion fail when no red pixel is
        // found, because right - left is then negative.
        int left = shown.getWidth();
        int right = -1;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int pixel = shown.getPixel(x, y);
                // A pixel counts as red when its red channel is above 200 and its green and blue
                // channels are below 80.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
        }
        // Red must start after column 0 and end before the last column, so the text is not
        // clipped, and it must span more than 150 pixels.
        assertTrue(left + " to " + right, left > 0 && right < shown.getWidth() - 1 && right - left > 150);
        // By 4300 ms in all, the splash has finished and started NavMain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NavMain.class.getName(), next.getComponent().getClassName());

        final NavMain main = Robolectric.buildActivity(NavMain.class, next).setup().get();
        // Loading is complete once at least four loads have counted and the loading dialog is
        // hidden.
        waitUntil(() -> AppState.loadCount >= 4 && !main.loadingDialog.isShowing());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // A separator follows tabs 0 to 4 only, so six titles give five " | ".
            titles.append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab)).getText()).append(i < 5 ? " | " : "");
        }
        System.out.println("Tabs: " + titles);
        assertEquals("Apps | Pics | Videos | Music | Search | Files", titles.toString());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
