/*
 * Tests the Files tab, page 5 of the pager: it writes files under the storage root that the tab
 * opens, then checks the listing order, entering folders, the breadcrumb, back navigation, picking
 * a file and showing it in the sheet. The helpers lay the lists out so that their rows are bound,
 * and find rows by their text. A shadow of ContextImpl reports a second storage volume that is not
 * mounted, to check that the internal one stays browsable.
 */
package com.dortano.sender;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortano.sender.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Files tab and back on it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest extends AppTestBase {

    /**
     * Each call reselects the tab and lays the list out again, so it shows the listing as it is
     * after the last step.
     */
    static RecyclerView fileList(NavMain main) {
        return layout((RecyclerView) page(main, 5).findViewById(R.id.rv_docs));
    }

    static String breadcrumb(NavMain main) {
        // The crumb texts are joined with spaces, for example "Internal › zeta" inside the zeta
        // folder.
        return String.join(" ", texts(layout((RecyclerView) page(main, 5).findViewById(R.id.the_path_rv))));
    }

    /**
     * Searches only the bound rows and throws if none holds the name.
     */
    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Makes a file under the storage root that the Files tab opens: the app's external files
     * folder less "Android/data/com.dortano.sender/files" (under Robolectric that suffix is
     * absent, so the root is the folder itself).
     */
    static File makeStorageFile(String relativePath) throws Exception {
        File root = ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)[0];
        File file = new File(root.getAbsolutePath().replace("Android/data/com.dortano.sender/files", ""), relativePath);
        file.getParentFile().mkdirs();
        // Each file's content is its own relative path, so no two files are the same.
        Files.write(file.toPath(), relativePath.getBytes());
        return file;
    }

    @Test
    public void foldersFirstEnterBreadcrumbBackAndPickAFile() throws Exception {
        makeStorageFile("zeta/inner.txt");
        makeStorageFile("notes.txt");
        makeStorageFile(".secret");
        new File(makeStorageFile("Alpha/x.bin").getParentFile(), "sub").mkdirs();
        NavMain main = startMain();

        // Folders come before files, and ".secret" is expected to be left out.
        assertEquals(Arrays.asList("Alpha", "zeta", "notes.txt"), texts(fileList(main)));
        // The second text of the internal storage row is expected to be a path.
        assertTrue(texts(page(main, 5).findViewById(R.id.rl_internal_sto)).get(1).contains("/"));
        assertEquals("Internal", breadcrumb(main));

        row(fileList(main), "zeta").performClick();
        idle();
        assertEquals(Arrays.asList("inner.txt"), texts(fileList(main)));
        assertEquals("Internal \u203A zeta", breadcrumb(main));

        // The first crumb leads back to the root, which again lists its three entries.
        layout((RecyclerView) page(main, 5).findViewById(R.id.the_path_rv)).getChildAt(0).performClick();
        idle();
        assertEquals(3, fileList(main).getAdapter().getItemCount());
        assertEquals("Internal", breadcrumb(main));

        row(fileList(main), "Alpha").performClick();
        idle();
        assertEquals(Arrays.asList("sub", "x.bin"), texts(fileList(main)));
        // Makes a folder "empty" at the root while Alpha is open, by writing a file in it and
        // deleting the file.
        makeStorageFile("empty/x").delete();
        main.onBackPressed();
        idle();
        // Back to the root lists four entries, the new empty folder included, so the root is read
        // again on back.
        assertEquals(4, fileList(main).getAdapter().getItemCount());
        main.onBackPressed();
        // At the root, this back is expected not to leave the screen.
        assertFalse(main.isFinishing());

        // An empty folder entered after a back at the root: back climbs to the root.
        row(fileList(main), "empty").performClick();
        idle();
        // An empty folder lists no entries.
        assertEquals(0, fileList(main).getAdapter().getItemCount());
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertEquals(4, fileList(main).getAdapter().getItemCount());
        main.onBackPressed();
        assertFalse(main.isFinishing());

        row(fileList(main), "notes.txt").findViewById(R.id.iv_file_selected).performClick();
        idle();
        assertEquals(1, AppState.selectedFiles.size());
        // A picked document's id is expected to start with 'd'.
        assertEquals('d', AppState.selectedFiles.get(0).getId().charAt(0));
        main.findViewById(R.id.show_bs).performClick();
        idle();
        RecyclerView sheet = layout((RecyclerView) main.findViewById(R.id.rv_bsa));
        // The sheet row is expected to show the type label, the name and a Remove action.
        assertEquals(Arrays.asList("DOC", "notes.txt", "Remove"), texts(sheet.getChildAt(0)));

        main.onBackPressed();
        // By now the test expects this back to finish the activity.
        assertTrue(main.isFinishing());
    }

    /** A second volume that is listed but not mounted: its entry is null. */
    @Implements(className = "android.app.ContextImpl")
    public static class UnmountedSecondVolume extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the real external files folder and the second is null, as for a
            // volume that is listed but not mounted.
            return new File[]{getExternalFilesDir(type), null};
        }
    }

    @Test
    @Config(shadows = UnmountedSecondVolume.class)
    public void anUnmountedSecondVolumeLeavesTheInternalOneBrowsable() throws Exception {
        makeStorageFile("notes.txt");
        NavMain main = startMain();
        assertEquals(Arrays.asList("notes.txt"), texts(fileList(main)));
        // The external storage row shows "N/A" in both of its texts instead of failing on the null
        // entry.
        assertEquals("[N/A, N/A]", texts(page(main, 5).findViewById(R.id.rl_ext_sto)).toString());
    }
}
