/*
 * Robolectric test of search, pager page 4. It seeds one installed app, two images, one track and
 * one video, then opens search from the toolbar and waits for the fragment's static loaded flag.
 * Query changes go through the activity and filter the list without blocking, so each check waits
 * for the expected count. The test then detaches and attaches the fragment to show that search
 * loads again after its view is rebuilt.
 */
package com.dortano.sender;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortano.sender.fragments.SearchFragment;
import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search: the toolbar search loads every item, typing filters them by name with the match
 * highlighted, empty text restores them, and a tap selects an item that the other tabs then show.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    /**
     * Lays the list out, then scans only its visible children for a row whose texts include the
     * name; an AssertionError fails the test when none does.
     */
    static View row(ListView list, String name) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void typingFiltersEveryKindAndTapSelectsAcrossTabs() throws Exception {
        AppsTabTest.installApp("com.example.sundial", "Sundial");
        File picture = addImage("Camera", "sunset.jpg", PicsTabTest.DAY1);
        addImage("Camera", "beach.jpg", PicsTabTest.DAY1 + 1000);
        addAudio("Songs", "Sunny");
        addVideo("Clips", "sun.mp4");
        NavMain main = startMain();

        assertTrue(shadowOf(main).clickMenuItem(R.id.search));
        waitUntil(() -> SearchFragment.loaded);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        final ListView list = (ListView) page(main, 4).findViewById(R.id.listview_search);
        final int all = list.getAdapter().getCount();
        // Six items: the five seeded here plus the app itself, which SendAndSheetTest also finds
        // in search as "Bluetooth Sender".
        assertEquals(6, all);

        // Upper-case "SUN" still matches four names, so matching ignores case; beach.jpg and the
        // app drop out.
        main.onQueryTextChange("SUN");
        waitUntil(() -> list.getAdapter().getCount() == 4);
        for (String name : new String[]{"Sundial", "sunset.jpg", "Sunny", "sun.mp4"}) {
            row(list, name);
        }
        Spanned shown = (Spanned) ((TextView) row(list, "sunset.jpg").findViewById(R.id.search_name)).getText();
        // In "sunset.jpg" exactly one background span covers characters 0 to 3, the matched "sun".
        BackgroundColorSpan[] spans = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, shown.getSpanStart(spans[0]));
        assertEquals(3, shown.getSpanEnd(spans[0]));

        row(list, "sunset.jpg").findViewById(R.id.rl_search).performClick();
        idle();
        assertEquals(1, AppState.selectedFiles.size());
        assertEquals(picture.getPath(), AppState.selectedFiles.get(0).getPath());
        // In the Pics list, DAY1's header is row 0, beach.jpg (1 s newer) row 1 and sunset.jpg row
        // 2, so row 2 shows the tick.
        assertEquals(R.drawable.icon_selected, checkIcon(PicsTabTest.picList(main).getChildAt(2), R.id.frag_pics_iv_selected));

        main.onQueryTextChange("");
        // An empty query brings back all six items.
        waitUntil(() -> list.getAdapter().getCount() == all);

        // The view is taken down and built again, as a pager does with a far page; search still
        // loads.
        Fragment search = ((NavMain.SectionsPagerAdapter) ((ViewPager) main.findViewById(R.id.container)).getAdapter()).fragments.get(4);
        // commitNow runs each transaction at once, so the view is torn down and rebuilt before the
        // menu item is clicked again.
        main.getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(search).commitNow();
        assertTrue(shadowOf(main).clickMenuItem(R.id.search));
        waitUntil(() -> SearchFragment.loaded);
    }
}
