/*
 * Robolectric test of the Videos page, which is pager page 2. It seeds two videos in Clips and one
 * in Movies and selects Clips through its tile check. It then opens Movies and selects its video,
 * goes back to the tiles, and toggles the List and Folders views. The selection of three is kept
 * throughout, and a final back finishes the activity.
 */
package com.dortano.sender;

import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Videos tab and back on it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTabTest extends AppTestBase {

    /**
     * Finds the RecyclerView on page 2 and lays it out so that its children match the adapter's
     * current rows.
     */
    static RecyclerView videoList(NavMain main) {
        return layout((RecyclerView) page(main, 2).findViewById(R.id.rv_videos));
    }

    @Test
    public void folderTilesOpenSelectAndBackResets() throws Exception {
        File clip1 = addVideo("Clips", "a.mp4");
        File clip2 = addVideo("Clips", "b.mp4");
        File movie = addVideo("Movies", "m.mp4");
        NavMain main = startMain();
        RecyclerView list = videoList(main);
        assertTrue(((RadioButton) page(main, 2).findViewById(R.id.btn_v_header)).isChecked());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("[Clips (2)]", texts(list.getChildAt(0)).toString());
        assertEquals("[Movies (1)]", texts(list.getChildAt(1)).toString());
        // Two folders give two tiles and a shared bucket count of 2.
        assertEquals(2, AppState.bucketCount);

        // The Clips tile check selects both of its videos at once.
        list.getChildAt(0).findViewById(R.id.header_check_all_folder).performClick();
        idle();
        assertEquals(2, AppState.selectedFiles.size());
        assertTrue(paths(AppState.selectedFiles).contains(clip1.getPath()));
        assertTrue(paths(AppState.selectedFiles).contains(clip2.getPath()));

        list.getChildAt(1).findViewById(R.id.tv_folder_name).performClick();
        idle();
        list = videoList(main);
        // Opening Movies gives 5 rows. Row 1 carries the tick set by the folder check, and row 4
        // holds m.mp4 with its 02:05 duration.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(R.drawable.icon_selected, checkIcon(list.getChildAt(1), R.id.frag_videos_iv_selected));
        assertTrue(texts(list.getChildAt(4)).contains("m.mp4"));
        assertTrue(texts(list.getChildAt(4)).contains("02:05"));
        list.getChildAt(4).findViewById(R.id.rl_vids).performClick();
        idle();
        // m.mp4 is appended after the two clips, so it sits at index 2 of the selection.
        assertEquals(movie.getPath(), AppState.selectedFiles.get(2).getPath());
        assertEquals("m.mp4", AppState.selectedFiles.get(2).getName());

        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        // Back from the open folder restores the two tiles instead of finishing the activity.
        assertEquals(2, videoList(main).getAdapter().getItemCount());

        // List shows every folder with its videos, Folders the tiles again; the selection stays.
        page(main, 2).findViewById(R.id.btn_v_alphabetical).performClick();
        idle();
        list = videoList(main);
        // The List view has the same 5 rows, with a.mp4 at row 1.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(1)).contains("a.mp4"));
        page(main, 2).findViewById(R.id.btn_v_header).performClick();
        idle();
        assertEquals("[Movies (1)]", texts(videoList(main).getChildAt(1)).toString());
        // Switching views keeps all three selected videos.
        assertEquals(3, AppState.selectedFiles.size());
        // With no folder open, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
