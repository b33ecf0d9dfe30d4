/*
 * Checks the reader's chapter pagination on a fixed 320x480 dp screen with native graphics. A
 * 60-paragraph chapter must split into more than three sections that cover every line once and in
 * order, starting with the title lines and ending with a paragraph end. A chapter with no text
 * must yield one section holding only the title.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pagination the reader rests on: a long chapter, an empty one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class PageLayouterTest {

    /**
     * Builds a chapter model with only the title and text set; the text may be null.
     */
    static BookModels.ChapterContent chapter(String title, String text) {
        BookModels.ChapterContent c = new BookModels.ChapterContent();
        c.mTitle = title;
        c.mContent = text;
        return c;
    }

    @Test
    public void longChapterSpansPagesAndEmptyOneIsTheTitleOnly() {
        PageLayouter layouter = PageLayouter.getInstance(RuntimeEnvironment.getApplication());
        layouter.setTitleMode(false);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append("  第").append(i).append("段，山风吹过青石村，雾气慢慢散开。\n\n");
        }
        // The second argument comes back as the page's pageIndex.
        PageLayouter.Page page = layouter.parseChapter2(chapter("第一章 长", text.toString()), 7);
        assertEquals(7, page.pageIndex);
        assertTrue(page.getSectionCount() > 3);
        // every line is on exactly one page, in order, and paragraphs start with two ideographic spaces
        int next = 0;
        for (int p = 0; p < page.getSectionCount(); p++) {
            PageLayouter.PageSection s = page.getSection(p);
            assertEquals(p, s.index);
            assertEquals(next, s.firstLine);
            next = s.endLine;
        }
        assertEquals(page.lines.length, next);
        assertEquals(PageLayouter.LineType.TITLE_LINE, page.lines[0].lineType);
        assertEquals(PageLayouter.LineType.TITLE_UNDER_LINE, page.lines[1].lineType);
        // The paragraph's two leading ASCII spaces are expected to come out as two ideographic
        // spaces, U+3000.
        assertTrue(page.content.toString().contains("\n\u3000\u3000第1段，"));
        assertEquals(PageLayouter.LineType.PARAGRAPH_END, page.lines[page.lines.length - 1].lineType);

        PageLayouter.Page empty = layouter.parseChapter2(chapter("第二章 空", null), 8);
        assertEquals(1, empty.getSectionCount());
        assertEquals("第二章 空\n\n", empty.content.toString());
    }
}
