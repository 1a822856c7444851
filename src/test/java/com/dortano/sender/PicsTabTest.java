/*
 * Robolectric tests of the Pics page, which is pager page 1. Camera photos are listed by day,
 * newest day first, and other albums show as folder tiles. The test seeds six images in three
 * albums at fixed times and selects one photo, then a whole day through its header check. It then
 * switches to album tiles, opens an album, and presses back twice: the first press closes the
 * album and the second finishes the activity. A second test checks the empty text when no image
 * exists.
 */
package com.dortano.sender;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.dortano.sender.fragments.GalleryFragment;
import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Pics tab and back on it: Camera by day, albums as folder tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class PicsTabTest extends AppTestBase {

    /**
     * DAY2 is exactly 86,400,000 ms after DAY1, so the two fall on different calendar days in the
     * day headers.
     */
    static final long DAY1 = 1700000000000L;
    static final long DAY2 = DAY1 + 24 * 3600 * 1000L;

    static RecyclerView picList(NavMain main) {
        return layout((RecyclerView) page(main, 1).findViewById(R.id.rv_pics));
    }

    @Test
    public void cameraByDayThenAlbumsAsTilesWithSelection() throws Exception {
        // Camera gets one photo on DAY1 and two on DAY2, a minute apart. Trip gets two photos and
        // Holiday one.
        File older = addImage("Camera", "c1.jpg", DAY1);
        File newer = addImage("Camera", "c2.jpg", DAY2);
        File newest = addImage("Camera", "c3.jpg", DAY2 + 60000);
        addImage("Trip", "t1.jpg", DAY1);
        addImage("Trip", "t2.jpg", DAY1 + 1000);
        addImage("Holiday", "h1.jpg", DAY1);
        NavMain main = startMain();
        assertTrue(((RadioButton) page(main, 1).findViewById(R.id.btn_camera)).isChecked());
        // Laid out after the page's idle, which may lay the list out again at the screen's height.
        RecyclerView list = picList(main);

        // Camera first, newest day first: [Day2, c3, c2, Day1, c1]
        SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy");
        assertEquals(day.format(new Date(DAY2)), texts(list.getChildAt(0)).get(0));
        assertEquals(day.format(new Date(DAY1)), texts(list.getChildAt(3)).get(0));

        // Row 4 is c1, the only DAY1 photo. Selecting it completes that day, so the DAY1 header at
        // row 3 shows the selected icon once the list is laid out again.
        list.getChildAt(4).findViewById(R.id.rl_pics).performClick();
        idle();
        assertEquals(1, AppState.selectedFiles.size());
        assertEquals(older.getPath(), AppState.selectedFiles.get(0).getPath());
        assertEquals("c1.jpg", AppState.selectedFiles.get(0).getName());
        // Laid out again so that the header row is rebound with the new selection.
        list = layout(list);
        assertEquals(R.drawable.icon_selected, checkIcon(list.getChildAt(3), R.id.header_check_all));

        // The DAY2 header check selects c2 and c3 together, adding them to c1 for three in all.
        list.getChildAt(0).findViewById(R.id.header_check_all).performClick();
        idle();
        assertTrue(paths(AppState.selectedFiles).contains(newer.getPath()));
        assertTrue(paths(AppState.selectedFiles).contains(newest.getPath()));
        assertEquals(3, AppState.selectedFiles.size());

        // The album view shows tiles in the order Camera, Holiday, Trip. Camera's tile is ticked
        // because all three of its photos are selected, and Trip's is empty.
        page(main, 1).findViewById(R.id.btn_all).performClick();
        idle();
        list = picList(main);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("[Camera (3)]", texts(list.getChildAt(0)).toString());
        assertEquals("[Holiday (1)]", texts(list.getChildAt(1)).toString());
        assertEquals(R.drawable.icon_selected, checkIcon(list.getChildAt(0), R.id.header_check_all_folder));
        assertEquals(R.drawable.empty_circle, checkIcon(list.getChildAt(2), R.id.header_check_all_folder));

        list.getChildAt(2).findViewById(R.id.tv_folder_name).performClick();
        idle();
        // Opening Trip makes the list 9 rows long, and the fragment reports a folder as open.
        assertEquals(9, picList(main).getAdapter().getItemCount());
        // The Pics fragment is reached through the pager adapter's fragments list at index 1, the
        // same index as the page.
        GalleryFragment gallery = (GalleryFragment) ((NavMain.SectionsPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.container)).getAdapter()).fragments.get(1);
        assertTrue(gallery.isFolderOpen());

        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertEquals(3, picList(main).getAdapter().getItemCount());
        // With no folder open, a second back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noPicturesShowsTheEmptyText() throws Exception {
        // No images are seeded, so the page shows its empty text and hides the list.
        NavMain main = startMain();
        assertEquals(View.VISIBLE, page(main, 1).findViewById(R.id.nothing_to_show).getVisibility());
        assertEquals(View.GONE, page(main, 1).findViewById(R.id.rv_pics).getVisibility());
    }
}
