/*
 * Tests BookImporter with archives and texts built on the fly in the app's files folder. zip and
 * rar write TEXT into each entry. importFile wraps the asynchronous importer in its three
 * callbacks and waits until one of them fills a single result string. That string is "ok", an
 * error message or a sorted list of offered files. The imported books are then looked up in
 * BookStore by source file name.
 */
package com.zalratec.localreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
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

/** Importing rules: archives (.zip, .rar, .ebook by content), their errors, and a text with no chapter titles. */
@RunWith(RobolectricTestRunner.class)
public class BookImporterTest {
    /**
     * Two chapter titles, each followed by four lines.
     */
    static final String TEXT = "第一章 起\n甲\n乙\n丙\n丁\n第二章 承\n戊\n己\n庚\n辛\n";

    /**
     * Every entry gets the same TEXT bytes whatever its name, so an entry like cover.jpg is passed
     * over by its name, not its content.
     */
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

    /** A RAR 4 archive holding one stored (uncompressed) entry: marker, archive header, file header, data, end. */
    static File rar(String name, String entry) throws Exception {
        byte[] data = TEXT.getBytes("UTF-8");
        // The fixed fields put below add up to 30 bytes, plus one byte per ASCII character of the
        // entry name.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(30 + entry.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        // 32 + name length equals the whole block once headed() adds its two bytes in front.
        // data.length goes in twice because the stored entry is not packed, and the CRC32 covers
        // the data.
        h.put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + entry.length())).putInt(data.length).putInt(data.length)
                .put((byte) 0).putInt((int) crc.getValue()).putInt(0x21210000).put((byte) 20).put((byte) 0x30)
                .putShort((short) entry.length()).putInt(0x20).put(entry.getBytes("US-ASCII"));
        File f = new File(AppRun.app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{'R', 'a', 'r', '!', 0x1a, 7, 0, (byte) 0xcf, (byte) 0x90, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0});
            out.write(headed(h.array()));
            out.write(data);
            out.write(new byte[]{(byte) 0xc4, 0x3d, 0x7b, 0, 0x40, 7, 0});
        }
        return f;
    }

    /** A block with its header CRC (the low 16 bits of the CRC32 of the rest) in front. */
    static byte[] headed(byte[] block) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(block);
        // A 40-byte block, for example, becomes 42 bytes: the CRC's low byte, its next byte, then
        // the block.
        byte[] out = new byte[block.length + 2];
        out[0] = (byte) crc.getValue();
        out[1] = (byte) (crc.getValue() >> 8);
        System.arraycopy(block, 0, out, 2, block.length);
        return out;
    }

    /** Imports the file; returns "ok", the error message, or the names of the parsed files. */
    static String importFile(File f) {
        // A one-element array lets the listener and the lambda set the result; whichever callback
        // runs first ends the wait.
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
            // Sorted, so the string does not depend on the order in which the archive yields its
            // files.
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
        // A second import of the same archive is refused with the already-imported message.
        assertEquals("该文件已经导入过", importFile(one));

        // a downloaded .ebook is a zip by its content; several texts are offered for choice
        File two = zip("two.ebook", "a.txt", "b.txt");
        assertEquals("[a.txt, b.txt]", importFile(two));
        // Importing the unpacked "two" folder as a group records both texts under the archive's
        // name.
        new BookImporter().importFilesAsGroup(Arrays.asList(new File(AppRun.app().getFilesDir(), "two").listFiles()), "two.ebook");
        AppRun.waitFor("the group", 10000, () -> store.findBooksBySource("two.ebook").size() == 2);

        File three = rar("three.rar", "three.txt");
        assertEquals("ok", importFile(three));
        // The unpacked RAR entry must read back as TEXT, byte for byte.
        assertEquals(TEXT, new String(Files.readAllBytes(new File(store.findBooksBySource("three.rar").get(0).getBookPath()).toPath()), "UTF-8"));

        // A zip with no text entry and a .pdf each end in onError with their own message.
        assertEquals("压缩文件中没有可读内容", importFile(zip("none.zip", "cover.jpg")));
        assertEquals("暂时不支持这种文件类型", importFile(textFile("book.pdf", TEXT)));
        // a plain-text .ebook is the book itself
        File plain = textFile("plain.ebook", TEXT);
        assertEquals("ok", importFile(plain));
        // The book points at the file itself rather than a copy.
        assertEquals(plain.getPath(), store.findBooksBySource("plain.ebook").get(0).getBookPath());

        // no chapter titles (over 20 KB): cut into numbered parts of 130 lines
        StringBuilder sb = new StringBuilder();
        // Each line is about 42 bytes in UTF-8, so 1000 lines come to roughly 42 KB, above 20 KB.
        for (int i = 0; i < 1000; i++) {
            sb.append("没有标题的一行文字，第").append(i).append("行。\n");
        }
        // 1000 lines at 130 a part give seven full parts and an eighth of 90 lines, so 8 chapters
        // titled "Part 1" to "Part 8".
        LocalBook untitled = new BookImporter().loadBook(textFile("untitled.txt", sb.toString()));
        final boolean[] done = {false};
        // onSuccess, onFirstPartSaved or onError each end the wait; onChunkSaved alone does not.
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
        // The parts are contiguous: the second starts where the first ends.
        assertTrue(parts.get(1).getStartOffset() == parts.get(0).getStartOffset() + parts.get(0).getLength());
    }
}
