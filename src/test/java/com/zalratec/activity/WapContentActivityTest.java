/*
 * Drives a web-source book through its reader. A shelf tap opens WapContentActivity, and the first
 * child of its read view is a WebView that gets the chapter's HTML through loadDataWithBaseURL.
 * The test then asks for text mode and sees the error for a site without rules. It switches this
 * one chapter to the second site in the source list and checks the cached chapter URL, the page
 * counter and the laid-out paragraph text. Last, it opens the chapter list from the menu and reads
 * its four titles. The two static helpers walk view trees, so a dialog's lists are found without
 * knowing their ids.
 */
package com.zalratec.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.view.ChangeSourceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import testharness.AppRun;
import unnamed.BookModels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web-page book from the shelf: the source site's page, then its text laid out as pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class WapContentActivityTest {

    /** The views of a class under root, in breadth-first order. */
    static <T extends View> List<T> views(View root, Class<T> c) {
        // A queue gives breadth-first order: the root is tested first, then its children are
        // enqueued, so shallower views come before deeper ones. A root that is not a ViewGroup
        // yields at most itself.
        List<T> out = new ArrayList<>();
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (c.isInstance(v)) {
                out.add(c.cast(v));
            }
            // The instanceof test runs on every pass before the cast, so a leaf view adds nothing
            // and the loop ends at once.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return out;
    }

    /** The list views of the latest dialog. */
    static List<ListView> lists() {
        // With no dialog shown yet this returns an empty list instead of dereferencing null, so
        // waitFor predicates can call it before the dialog appears.
        return ShadowDialog.getLatestDialog() == null ? new ArrayList<>()
                : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void showsTheSourcePageThenItsTextAsPagesAndTheChapters() throws Exception {
        ReaderSteps.tapOnShelf("1003", "长安小食记", 1, 1);
        WapContentActivity a = AppRun.followActivity();
        WebView web = (WebView) ((ViewGroup) ReaderSteps.readView(a)).getChildAt(0);
        // The WebView is filled only after the chapter has been fetched, so the test polls until
        // the shadow has recorded a loadDataWithBaseURL call.
        AppRun.waitFor("the source page", 20000, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL(); // the chapter's HTML, its url as base
        assertEquals("http://shuhai.example/book/21003/2.html", page.baseUrl);
        assertTrue(page.data.contains("<h1>第二章 第一位客人</h1>"));
        assertTrue(page.data.contains("<p>“明日还来。”他说。</p>"));

        // to text: the top bar's button, then OK on the one-time notice; this site has no rules
        a.findViewById(R.id.btn_back_actionbar).performClick();
        AppRun.idle();
        // recharge_finish is the confirm button of the notice dialog that comes up on the switch
        // to text.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        View decor = a.getWindow().getDecorView();
        AppRun.waitFor("the error", 20000, () -> AppRun.texts(decor).contains(a.getString(R.string.err_no_trans_not_support)));
        // this chapter from the other site, whose pages the app can turn into text
        views(decor, android.widget.TextView.class).stream().filter(v -> v.isShown()
                && v.getText().toString().equals(a.getString(R.string.other_web_single_chapter))).findFirst().get().performClick();
        // Several dialogs can hold lists, so the site list is picked out as the one with exactly
        // two rows and a SourceChapter at row 1. Row 1 is the one clicked below.
        java.util.function.Supplier<java.util.Optional<ListView>> chapterSites = () -> lists().stream().filter(l -> l.getAdapter()
                .getCount() == 2 && l.getAdapter().getItem(1) instanceof ChangeSourceDialog.SourceChapter).findFirst();
        AppRun.waitFor("the sites", 10000, () -> chapterSites.get().isPresent());
        ListView sites = chapterSites.get().get();
        // performItemClick needs a row view, so the adapter builds one for position 1, and the id
        // passed is 1 as well.
        sites.performItemClick(sites.getAdapter().getView(1, null, sites), 1, 1);
        AppRun.waitFor("the text", 20000, () -> "第二章 第一位客人".equals(ReaderSteps.title(a)));
        // Chapter index 1 in the cached list now holds the other site's URL, so the switch changed
        // the stored chapter and not only what is shown.
        assertEquals("http://yunge.example/book/31003/2.html", com.zalratec.BookCache.getChapterList().getChapter(1).url);
        assertFalse(AppRun.texts(decor).contains(a.getString(R.string.err_no_trans_not_support)));
        // "1/2" means the first of two pages that the chapter's text was laid out into.
        assertEquals("第二章 第一位客人 1/2", ReaderSteps.at(a));
        // Each paragraph of the HTML becomes text indented by two ideographic spaces and ending in
        // a newline.
        assertTrue(ReaderSteps.readView(a).getCurChapter().content.toString().contains("\u3000\u3000“明日还来。”他说。\n"));

        // the table of contents from the menu
        ReaderSteps.menu(a, R.id.button_chapter_list);
        // lists() looks only at the latest dialog, so this waits until that dialog has a single
        // list holding all four chapters.
        AppRun.waitFor("the chapters", 10000, () -> lists().size() == 1 && lists().get(0).getAdapter().getCount() == 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(((BookModels.ChapterMeta) lists().get(0).getAdapter().getItem(i)).title);
        }
        assertEquals("[第一章 西市的小摊, 第二章 第一位客人, 第三章 雨天的包子, 第四章 醉仙楼的掌柜]", titles.toString());
    }
}
