/*
 * Builds a shelf from two server records, one of them in a folder, and a local book, then reads
 * the rows MainActivity shows. Those rows are the capacity header, the folder rows with their
 * counts, the loose book and the trailing Add books tile. The test then toggles grid mode and
 * back, checking the adapter count each time. Finally it toggles the night theme twice through the
 * more dialog and checks it ends where it started.
 */
package com.zalratec.activity;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.GlobalConfig;
import unnamed.ReadSettings;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shelf tab shows the books and folders of the database; grid/list and day/night toggles. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

    @Test
    public void shelfShowsBooksFoldersCapacityAndAddTileAndTogglesGridAndNight() throws Exception {
        freshProcess();
        onServerShelf("1001", 0, "", 1);
        // 1002 is placed under 收藏, so it appears as a folder row with 共1本 rather than as a loose
        // book; the local book produces the 本地书籍 row.
        onServerShelf("1002", 11, "收藏", 0);
        localBook("story");
        MainActivity main = openShelf("青云剑歌");

        List<List<String>> rows = rows(main);
        // The capacity row comes first and reports 2 books against the 150 limit.
        assertEquals("Shelf: 2 of 150 books", rows.get(0).get(0));
        assertTrue(rows.toString(), rows.contains(Arrays.asList("本地书籍", "共1本")));
        assertTrue(rows.toString(), rows.contains(Arrays.asList("收藏", "共1本")));
        // The loose book sits just before the trailing Add books tile.
        assertEquals("青云剑歌", rows.get(rows.size() - 2).get(0));
        assertEquals("Add books", rows.get(rows.size() - 1).get(0));

        // The mode button also sets GlobalConfig.offlineMode, and in grid mode the adapter counts
        // rows of cells rather than entries.
        main.findViewById(R.id.actionbar_imagebutton_mode).performClick();
        assertTrue(GlobalConfig.offlineMode);
        // 3 cells a row in the grid (the capacity row fills one)
        assertEquals(3, grid(main).getAdapter().getCount());
        main.findViewById(R.id.actionbar_imagebutton_mode).performClick();
        // Switching back restores one adapter item per row, matching the rows read before.
        assertEquals(rows.size(), grid(main).getAdapter().getCount());

        boolean night = ReadSettings.getInstance().isNightTheme();
        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        // Item 3 of the more dialog flips the night theme; pressing it twice returns to the
        // starting value, so the test holds whichever theme it begins with.
        clickDialog(3);
        assertEquals(!night, ReadSettings.getInstance().isNightTheme());
        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        clickDialog(3);
        assertEquals(night, ReadSettings.getInstance().isNightTheme());
    }
}
