/*
 * Checks the fat folder's view. Tapping the folder opens its panel with the folder's name, its
 * settings icon and its two books. A threshold picked from the settings dialog is then read back
 * from ConfigManager and from its stored preference, and a click on the panel closes it.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.control.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testharness.AppRun;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A folder opens in its panel; the fat folder's threshold is chosen and kept. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfControllerFolderTest {

    @Test
    public void folderOpensAndTheFatThresholdIsKept() throws Exception {
        freshProcess();
        onServerShelf("1001", 1, "", 0);
        // Of the three server books only 1001 and 1002 share this second value, so the folder is
        // expected to hold exactly two.
        onServerShelf("1002", 1, "", 3);
        onServerShelf("1003", 0, "", 0);
        MainActivity main = openShelf("养肥区");

        tap(main, "养肥区");
        View panel = main.findViewById(R.id.dir_pannel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("养肥区", ((TextView) main.findViewById(R.id.tv_dirname)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_view_setting).getVisibility());
        com.zalratec.widget.GridView books = main.findViewById(R.id.grid_view_dir_book_list);
        assertEquals(2, books.getAdapter().getCount());
        // most recently read first; 青云剑歌 has 5 chapters, the first read: 4 new ones fattened
        List<String> second = AppRun.texts(books.getAdapter().getView(1, null, books));
        assertEquals("青云剑歌", second.get(0));
        assertTrue(second.toString(), second.get(1).startsWith("Fattened: 4 new chapters"));

        main.findViewById(R.id.img_view_setting).performClick();
        clickDialog(2); // 50 chapters
        assertEquals(50, ConfigManager.getAutoRemoveChapterNum());
        // The threshold is checked both in memory and in the preferences, so it outlives the
        // running instance.
        assertEquals(50, ConfigManager.getPrefs().getInt("fat-auto-remove-chapter-num", 0));

        panel.performClick();
        // The looper is idled so the close runs before the visibility is read.
        AppRun.idle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
