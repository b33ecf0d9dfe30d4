package com.zalratec.localreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testharness.AppRun;
import unnamed.LocalBook;
import unnamed.LocalBookChapter;

import static com.zalratec.activity.ShelfFixture.freshProcess;
import static com.zalratec.activity.ShelfFixture.textFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B10/B11 rules: archives (.zip, .ebook by content), their errors, and a text with no chapter titles. */
@RunWith(RobolectricTestRunner.class)
public class BookImporterTest {
    static final String TEXT = "第一章 起\n甲\n乙\n丙\n丁\n第二章 承\n戊\n己\n庚\n辛\n";

    static File zip(String name, String... entries) throws Exception {
        File f = new File(AppRun.app().getFilesDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                out.write(TEXT.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return f;
    }

    /** Imports the file; returns "ok", the error message, or the names of the parsed files. */
    static String importFile(File f) {
        final String[] result = {null};
        new BookImporter().importFile(f, new BookImporter.ImportListener() {
            public void onSuccess() {
                result[0] = "ok";
            }

            public void onError(String msg) {
                result[0] = msg;
            }
        }, files -> {
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            Arrays.sort(names);
            result[0] = Arrays.toString(names);
        });
        AppRun.waitFor("the import of " + f.getName(), 10000, () -> result[0] != null);
        return result[0];
    }

    @Test
    public void archivesPlainEbooksErrorsAndUntitledText() throws Exception {
        freshProcess();
        BookStore store = BookStore.getInstance();
        File one = zip("one.zip", "sub/one.txt", "cover.jpg");
        assertEquals("ok", importFile(one));
        LocalBook book = store.findBooksBySource("one.zip").get(0);
        assertEquals("one", book.getBname());
        // unpacked beside the archive, in a folder named after it, sub-folders flattened
        assertEquals(new File(one.getParentFile(), "one/sub-one.txt").getPath(), book.getBookPath());
        assertEquals("该文件已经导入过", importFile(one));

        // a downloaded .ebook is a zip by its content; several texts are offered for choice
        File two = zip("two.ebook", "a.txt", "b.txt");
        assertEquals("[a.txt, b.txt]", importFile(two));
        new BookImporter().importFilesAsGroup(Arrays.asList(new File(AppRun.app().getFilesDir(), "two").listFiles()), "two.ebook");
        AppRun.waitFor("the group", 10000, () -> store.findBooksBySource("two.ebook").size() == 2);

        assertEquals("压缩文件中没有可读内容", importFile(zip("none.zip", "cover.jpg")));
        assertEquals("暂时不支持这种文件类型", importFile(textFile("book.pdf", TEXT)));
        // a plain-text .ebook is the book itself
        File plain = textFile("plain.ebook", TEXT);
        assertEquals("ok", importFile(plain));
        assertEquals(plain.getPath(), store.findBooksBySource("plain.ebook").get(0).getBookPath());

        // no chapter titles (over 20 KB): cut into numbered parts of 130 lines
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            sb.append("没有标题的一行文字，第").append(i).append("行。\n");
        }
        LocalBook untitled = new BookImporter().loadBook(textFile("untitled.txt", sb.toString()));
        final boolean[] done = {false};
        new BookImporter().generateBookmarks(untitled, new BookImporter.BookmarkListener() {
            public void onChunkSaved() {
            }

            public void onSuccess() {
                done[0] = true;
            }

            public void onFirstPartSaved() {
                done[0] = true;
            }

            public void onError(String msg) {
                done[0] = true;
            }
        });
        AppRun.waitFor("the parts", 10000, () -> done[0]);
        List<LocalBookChapter> parts = store.getChapters(untitled.getBid());
        assertEquals(8, parts.size());
        assertEquals("Part 1", parts.get(0).getTitle());
        assertEquals("Part 8", parts.get(7).getTitle());
        assertEquals(1, store.findBookById(untitled.getBid()).getChapterType());
        assertTrue(parts.get(1).getStartOffset() == parts.get(0).getStartOffset() + parts.get(0).getLength());
    }
}
