/*
 * Robolectric test of the Music page, which is pager page 3. It seeds audio files in three
 * folders, starts the main screen and checks the folder tiles. It then opens one folder and taps a
 * track to select it, goes back to the tiles, and switches to the A-to-Z view. Last, it drags the
 * fast scroller from the bottom to the top and checks the letter bubble. Each click changes the
 * adapter's content, so after every idle the list is fetched and laid out again before its
 * children are read.
 */
package com.dortano.sender;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Music tab and back on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest extends AppTestBase {

    /**
     * Finds the RecyclerView on page 3 and lays it out, so that its children match the adapter's
     * current rows; callers call it again after each idle instead of keeping an old reference.
     */
    static RecyclerView musicList(NavMain main) {
        return layout((RecyclerView) page(main, 3).findViewById(R.id.rv_audio));
    }

    @Test
    public void folderTilesOpenSelectBackAndAtoZBubble() throws Exception {
        // Jazz gets one track; Rock gets four, one of them untitled; World gets one accented
        // title, which gives three tiles.
        addAudio("Jazz", "Blue");
        File apple = addAudio("Rock", "Apple");
        addAudio("Rock", "Zebra");
        addAudio("Rock", "9 Lives");
        addAudio("Rock", "");
        addAudio("World", "\u00c9mile");
        NavMain main = startMain();
        RecyclerView list = musicList(main);
        assertTrue(((RadioButton) page(main, 3).findViewById(R.id.btn_a_header)).isChecked());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("[Jazz (1)]", texts(list.getChildAt(0)).toString());
        // The untitled track still counts toward Rock's four.
        assertEquals("[Rock (4)]", texts(list.getChildAt(1)).toString());

        list.getChildAt(1).findViewById(R.id.tv_folder_name).performClick();
        idle();
        list = musicList(main);
        // Opening Rock lists 9 rows for its four tracks, so rows other than tracks are counted as
        // well; row 5 holds Apple.
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(5)).contains("Apple"));
        list.getChildAt(5).findViewById(R.id.rl_audio).performClick();
        idle();
        assertEquals(1, AppState.selectedFiles.size());
        // Only the first character of the selected entry's id is checked, together with its path.
        assertEquals('u', AppState.selectedFiles.get(0).getId().charAt(0));
        assertEquals(apple.getPath(), AppState.selectedFiles.get(0).getPath());

        // Back from an open folder returns to the three tiles instead of finishing the activity.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertEquals(3, musicList(main).getAdapter().getItemCount());

        page(main, 3).findViewById(R.id.btn_a_alphabetical).performClick();
        idle();
        list = musicList(main);
        // Titles that do not start with a letter go under "#", which comes first, also an accented
        // one that sorts after Z; an untitled track goes under none.
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("[#]", texts(list.getChildAt(0)).toString());
        assertTrue(texts(list.getChildAt(2)).contains("\u00c9mile"));
        // The letter headers fall at rows 0, 3, 5 and 7, with tracks between them: "#" holds rows
        // 1 and 2, A row 4, B row 6 and Z row 8.
        assertEquals("[A]", texts(list.getChildAt(3)).toString());
        assertEquals("[B]", texts(list.getChildAt(5)).toString());
        assertEquals("[Z]", texts(list.getChildAt(7)).toString());
        assertTrue(texts(list.getChildAt(8)).contains("Zebra"));

        ViewGroup scroller = (ViewGroup) page(main, 3).findViewById(R.id.fast_scroller);
        // A fixed 600-pixel height makes y=599 the bottom of the track and y=0 its top, whatever
        // the screen size.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, scroller.getMeasuredWidth(), 600);
        long now = SystemClock.uptimeMillis();
        // Child 1 is the drag handle and child 0 the bubble; one pixel right of the handle's left
        // edge keeps the touch on the handle.
        float handleX = scroller.getChildAt(1).getLeft() + 1;
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, handleX, 599, 0));
        TextView bubble = (TextView) scroller.getChildAt(0);
        // The last row, a track, has no letter and shows no bubble.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        // Dragging to the top maps to row 0, the "#" header, so the bubble becomes visible with
        // that letter.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, handleX, 0, 0));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("#", bubble.getText().toString());
    }
}
