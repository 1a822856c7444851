/*
 * Tests NavMain as a whole: the storage permission request and its answers, the six tabs built
 * once the four media loaders have reported, the stats log, the rate prompt over repeated loads,
 * starting afresh in the same process, the tab bar's icons and colours, the drawer and
 * options-menu items, ads according to connectivity, and the selection being cleared on pause. It
 * relies on the base class's startMain, waitUntil and dialog helpers, and on list helpers from the
 * other tab test classes. One test holds the media loaders with mediaGate to catch a second start
 * reusing the first start's results.
 */
package com.dortano.sender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortano.sender.activities.PrivacyPolicy;
import com.dortano.sender.fragments.SearchFragment;
import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, its tab bar and drawer, menus, ads and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    @Test
    public void grantedLoadsSixTabsAndReportsStats() throws Exception {
        // startMain returns only once the loaders have reported and the loading dialog is gone.
        NavMain main = startMain();
        assertEquals(6, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertFalse(main.loadingDialog.isShowing());
        boolean statsSent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            // Stats count as sent if any log line under the "Answers" tag starts with "Apps".
            statsSent |= item.msg.startsWith("Apps");
        }
        assertTrue(statsSent);
    }

    @Test
    public void storageAskedWithCode100DeniedExplainsGrantedBuildsTabs() throws Exception {
        // Without grantStorage the activity is expected to ask for permission with request code
        // 100 and to build no tabs yet.
        NavMain denied = Robolectric.buildActivity(NavMain.class).setup().get();
        assertEquals(100, shadowOf(denied).getLastRequestedPermission().requestCode);
        // The permission result is delivered by hand, since Robolectric does not answer the
        // request.
        denied.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Permission Denied"));
        assertEquals(0, ((TabLayout) denied.findViewById(R.id.tabs)).getTabCount());

        final NavMain granted = Robolectric.buildActivity(NavMain.class).setup().get();
        // The permission is granted before the result is delivered, so the activity's own
        // permission check agrees with the result.
        grantStorage();
        granted.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Uses the same wait as startMain: all four loaders have reported and the loading dialog
        // is closed.
        waitUntil(() -> AppState.loadCount >= 4 && !granted.loadingDialog.isShowing());
        assertEquals(6, ((TabLayout) granted.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void ratePromptOnALaterLoadAtMostOnceAWeek() throws Exception {
        // Each startMain counts as one load; the first load is expected to show no prompt.
        startMain().finish();
        assertFalse(dialogTexts().contains("Rate app"));
        // Resetting the shown dialogs makes the next check see only dialogs from the next load.
        ShadowDialog.reset();
        startMain().finish();
        shadowOf(Looper.getMainLooper()).idle();
        // The second load shows the prompt, and the third one, right after it, is expected not to.
        assertTrue(dialogTexts().contains("Rate app"));
        ShadowDialog.reset();
        startMain();
        assertFalse(dialogTexts().contains("Rate app"));
    }

    @Test
    public void openingTheAppAgainInTheSameProcessStartsAfresh() throws Exception {
        addImage("Camera", "c1.jpg", PicsTabTest.DAY1);
        addVideo("Clips", "a.mp4");
        addAudio("Rock", "Apple");
        NavMain first = startMain();
        // The first instance loads search and changes state: it opens a video folder and sorts the
        // music alphabetically, before it is destroyed.
        assertTrue(shadowOf(first).clickMenuItem(R.id.search));
        waitUntil(() -> SearchFragment.loaded);
        VideosTabTest.videoList(first).getChildAt(0).findViewById(R.id.tv_folder_name).performClick();
        page(first, 3).findViewById(R.id.btn_a_alphabetical).performClick();
        idle();
        controller.pause().stop().destroy();

        // While the latch is closed, the provider's queries wait, so none of the second instance's
        // loaders can finish; a loading dialog still showing after 20 idle rounds means it did not
        // reuse the first instance's results.
        mediaGate = new CountDownLatch(1);
        grantStorage();
        final NavMain second;
        try {
            second = Robolectric.buildActivity(NavMain.class).setup().get();
            for (int i = 0; i < 20; i++) {
                idle();
                Thread.sleep(10);
            }
            assertTrue(second.loadingDialog.isShowing());
        } finally {
            // Opening the latch in finally frees the waiting queries even if the assertion fails;
            // clearing it lets later queries run straight through.
            mediaGate.countDown();
            mediaGate = null;
        }
        waitUntil(() -> AppState.loadCount >= 4 && !second.loadingDialog.isShowing());

        assertTrue(shadowOf(second).clickMenuItem(R.id.search));
        waitUntil(() -> SearchFragment.loaded);
        final ListView found = (ListView) page(second, 4).findViewById(R.id.listview_search);
        second.onQueryTextChange("c1");
        // Only the image named c1.jpg is expected to match "c1".
        waitUntil(() -> found.getAdapter().getCount() == 1);

        // Each tab of the second instance shows two rows (the video and music lists after opening
        // their single folder), whatever state the first instance left behind.
        assertEquals(2, PicsTabTest.picList(second).getAdapter().getItemCount());
        VideosTabTest.videoList(second).getChildAt(0).findViewById(R.id.tv_folder_name).performClick();
        idle();
        assertEquals(2, VideosTabTest.videoList(second).getAdapter().getItemCount());
        MusicTabTest.musicList(second).getChildAt(0).findViewById(R.id.tv_folder_name).performClick();
        idle();
        assertEquals(2, MusicTabTest.musicList(second).getAdapter().getItemCount());
    }

    @Test
    public void selectedTabCarriesItsPrimaryIconAndDrawerSelectsTabs() throws Exception {
        NavMain main = startMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The entry for tab 3 is never read, because the selected tab takes the other branch
        // below.
        int[] white = {R.drawable.ic_apps_white, R.drawable.ic_pics_white, R.drawable.ic_vids_white, 0, R.drawable.ic_search_white, R.drawable.ic_docs_white};
        for (int i = 0; i < 6; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            int icon = shadowOf(((ImageView) tab.findViewById(R.id.iv_tab)).getDrawable()).getCreatedFromResId();
            // Only the selected tab shows the coloured music icon and the primary text colour; the
            // others show a white icon and white text.
            assertEquals(i == 3 ? R.drawable.ic_music_cp : white[i], icon);
            int color = ((TextView) tab.findViewById(R.id.tv_tab)).getCurrentTextColor();
            assertEquals(i == 3 ? main.getResources().getColor(R.color.colorPrimary) : 0xFFFFFFFF, color);
        }
        // On the Music tiles back leaves the screen, but with the drawer open it only closes the
        // drawer (an animation that Robolectric does not finish).
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // With the drawer open, back is expected to leave the activity running.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_files));
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer's Files item moves the pager to page 5.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void feedbackPrivacyAndAboutFromDrawerAndMenu() throws Exception {
        NavMain main = startMain();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_feedback));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback opens a chooser whose wrapped intent has a mailto address.
        assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_privacy));
        Intent privacy = shadowOf(main).getNextStartedActivity();
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, privacy).setup().get();
        // The intent started by the drawer item opens a PrivacyPolicy screen that shows the policy
        // text.
        assertTrue(texts(policy.getWindow().getDecorView()).contains(main.getString(R.string.privacy_policy_text)));
        assertTrue(shadowOf(main).clickMenuItem(R.id.privacy_policy));
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Bluetooth Sender \nVersion 5.0"));
        // Resetting the shown dialogs makes sure the next check finds the dialog opened from the
        // menu, not the one from the drawer.
        ShadowDialog.reset();
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Bluetooth Sender \nVersion 5.0"));
    }

    @Test
    public void adsShownAndRequestedOnlineHiddenOffline() throws Exception {
        NavMain online = startMain();
        assertEquals(View.VISIBLE, online.findViewById(R.id.rl_ads).getVisibility());
        assertEquals(View.VISIBLE, online.findViewById(R.id.banner).getVisibility());
        // Exactly one log line under "AdView" counts as one ad request.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next instance is expected to hide the ad area.
        shadowOf(cm).setActiveNetworkInfo(null);
        grantStorage();
        NavMain offline = Robolectric.buildActivity(NavMain.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.rl_ads).getVisibility());
        // Checks that the network is still reported as absent.
        assertNull(cm.getActiveNetworkInfo());
    }

    @Test
    public void leavingTheScreenClearsTheSelection() throws Exception {
        addImage("Camera", "c1.jpg", PicsTabTest.DAY1);
        NavMain main = startMain();
        SendAndSheetTest.pickPictures(main, 1);
        // Row 1 of the pictures list is the picked picture and shows the selected icon.
        assertEquals(R.drawable.icon_selected, checkIcon(PicsTabTest.picList(main).getChildAt(1), R.id.frag_pics_iv_selected));
        controller.pause();
        // Pausing the screen empties the selection, and the row's icon returns to the empty
        // circle.
        assertEquals(0, AppState.selectedFiles.size());
        assertEquals(R.drawable.empty_circle, checkIcon(PicsTabTest.picList(main).getChildAt(1), R.id.frag_pics_iv_selected));
    }
}
