/*
 * Groups static file helpers around the app's private directories and downloaded books. The
 * private-file methods resolve a name inside an Android private directory through
 * ReaderApplication's context. Writes go through a sibling temporary file that is then renamed
 * over the target. The file-name helpers turn a Content-Disposition header or a URL into a name,
 * and getFileExtension feeds getMimeType, whose result getMimeCategory turns into a display label.
 * No state is kept besides two compiled patterns, so the methods can be called in any order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zalratec.ReaderApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers: the app's private config files (a file name in a named private directory),
 * storage paths, deleting, file names from downloads, MIME types, and reading cursor columns.
 */
public class CursorUtils {
    private static final String TAG = "CursorUtils";
    /**
     * Matches the extended form charset'language'value. Group 1 is the charset, which may be
     * empty, and group 2 is the percent-encoded value up to the next semicolon; the language part
     * is skipped.
     */
    private static final Pattern DISPOSITION_STAR = Pattern.compile(
            "filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds the text inside quotes and group 1 the whole value; an unquoted value runs to
     * the next semicolon. Because '=' must follow optional whitespace, this pattern does not match
     * the filename*= form.
     */
    private static final Pattern DISPOSITION_PLAIN = Pattern.compile(
            "filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    // ===================================
    // Private files: <app>/app_<dir>/<file>

    private static File privateFile(String fileName, String dirName) {
        // Context.getDir creates the directory when it is missing, so the parent of the returned
        // path exists; the file itself is not created.
        Context context = ReaderApplication.getAppContext();
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
    }

    public static boolean exists(String fileName, String dirName) {
        // Uses isFile, so a directory with the same name counts as missing.
        return privateFile(fileName, dirName).isFile();
    }

    /**
     * Creates the file empty when it does not exist yet.
     */
    public static boolean createFile(String fileName, String dirName) {
        File file = privateFile(fileName, dirName);
        try {
            // createNewFile returns false when a directory of that name already exists, and true
            // only when it made the file.
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            LogUtil.logException(TAG, e);
            return false;
        }
    }

    /**
     * The whole file; an empty array for an empty file, null when it is missing or unreadable.
     */
    public static byte[] readBytes(String fileName, String dirName) {
        File file = privateFile(fileName, dirName);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The array is sized from the file length at open time, so the loop reads at most that
            // many bytes even if the file grows.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            // read may return fewer bytes than asked for, so this loops until the array is full;
            // at end of stream it stops, and any unfilled tail stays zero.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return data;
        } catch (IOException e) {
            LogUtil.logException(TAG, e);
            return null;
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Replaces the file's content; it is written to a temporary file first, so a failed write
     * leaves the old content.
     */
    public static boolean writeBytes(String fileName, String dirName, byte[] data) {
        File file = privateFile(fileName, dirName);
        // The temporary file sits beside the target, so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            // Null data leaves an empty file.
            if (data != null) {
                out.write(data);
            }
            out.close();
            // Clearing out keeps the finally block from closing the stream a second time.
            out = null;
            // renameTo may refuse to overwrite an existing file, so the target is deleted and the
            // rename is tried once more; the result of that retry is returned.
            if (!temp.renameTo(file)) {
                file.delete();
                return temp.renameTo(file);
            }
            return true;
        } catch (IOException e) {
            LogUtil.logException(TAG, e);
            // Removes the partial temporary file; the target has not been touched when the write
            // itself fails.
            temp.delete();
            return false;
        } finally {
            CloseUtils.closeQuietly(out);
        }
    }

    // ===================================
    // Storage

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isExternalStorageAvailable() {
        return isSdCardMounted();
    }

    public static String getExternalStoragePath() {
        return getSdCardPath();
    }

    /**
     * Creates the missing parent directories of a file path.
     */
    public static boolean ensureParentDirs(String filePath) {
        File parent = new File(filePath).getParentFile();
        // A bare file name has no parent and counts as success, as does a directory that already
        // exists.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean deleteFile(File file) {
        // Returns false for null, for a missing file, or when the delete fails.
        return file != null && file.exists() && file.delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // listFiles is null for a plain file or on an I/O error; a plain file then falls through
        // and is deleted directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Failures on children are ignored here; they still show up as a false result,
                    // because the final delete of a non-empty directory fails.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    // ===================================
    // File names

    /**
     * The extension in lower case without the dot, "" when there is none. A downloaded ".ebook"
     * is named by its content: "zip" or "rar" for those archives, "" for plain text.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path segment counts, so dots in directory names are ignored: "/a.b/book"
        // gives "".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A trailing dot means no extension: "notes." gives "", while "Book.TXT" gives "txt".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        if ("ebook".equals(ext)) {
            byte[] magic = new byte[4];
            int n = 0;
            // Reads the first four bytes by path; a file shorter than four bytes is treated as
            // plain text.
            try (InputStream in = new FileInputStream(path)) {
                int r;
                while (n < 4 && (r = in.read(magic, n, 4 - n)) > 0) {
                    n += r;
                }
            } catch (IOException e) {
                // An unreadable file keeps the "ebook" extension.
                return ext;
            }
            // PK 03 04 is the ZIP local file header signature, and "Rar!" starts a RAR archive.
            if (n == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
                return "zip";
            }
            if (n == 4 && magic[0] == 'R' && magic[1] == 'a' && magic[2] == 'r' && magic[3] == '!') {
                return "rar";
            }
            return "";
        }
        return ext;
    }

    public static boolean hasExtension(String fileName) {
        // Unlike getFileExtension, this searches the whole string, directories included: ".bashrc"
        // gives true and "a." gives false.
        return fileName != null && fileName.lastIndexOf('.') >= 0
                && fileName.lastIndexOf('.') < fileName.length() - 1;
    }

    /**
     * Not blank, not "." or "..", and free of path separators and the characters file systems
     * refuse.
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().length() == 0
                || fileName.equals(".") || fileName.equals("..")) {
            return false;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Rejects control characters below space, plus the separators and reserved characters
            // of common file systems. For example, "a:b.txt" is false, while " a.txt" with a
            // leading space is allowed.
            if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file name of a Content-Disposition header (filename*= first, then filename=), or null.
     */
    public static String getFileNameFromDisposition(String disposition) {
        if (disposition == null) {
            return null;
        }
        Matcher m = DISPOSITION_STAR.matcher(disposition);
        // The extended form wins even when a plain filename= appears earlier in the header.
        if (m.find()) {
            String charset = m.group(1).trim();
            try {
                // For filename*=UTF-8''na%C3%AFve.txt the charset is UTF-8 and the result is
                // naïve.txt; an empty charset falls back to UTF-8. URLDecoder also turns '+' into
                // a space.
                return URLDecoder.decode(m.group(2).trim(), charset.length() > 0 ? charset : "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // An unknown charset or a malformed escape returns the value still encoded.
                return m.group(2).trim();
            }
        }
        m = DISPOSITION_PLAIN.matcher(disposition);
        if (m.find()) {
            // For a quoted value the quotes are dropped; an empty pair of quotes gives "", which
            // becomes null below.
            String name = m.group(2) != null ? m.group(2) : m.group(1);
            name = name.trim();
            // Only the part after the last slash or backslash is kept: filename="dir/a b.txt"
            // gives "a b.txt".
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (slash >= 0) {
                name = name.substring(slash + 1);
            }
            return name.length() > 0 ? name : null;
        }
        return null;
    }

    /**
     * The last path segment of a URL, decoded, without query or fragment; null when empty.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = url.indexOf('#');
        // A '#' only ends the path when it comes before any '?'.
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = url.substring(0, end);
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep it encoded
        }
        return name.length() > 0 ? name : null;
    }

    // ===================================
    // MIME types

    /**
     * "text/plain" for .txt, "ebook" for the archives the book importer reads (.ebook, .zip,
     * .rar), the platform's type for other extensions, else "application/octet-stream". The
     * two named values are the same String instances as the literals callers compare with.
     */
    public static String getMimeType(File file) {
        // A null file yields "", which leads to the fallback type.
        String ext = getFileExtension(file == null ? null : file.getName());
        if ("txt".equals(ext)) {
            return "text/plain";
        }
        if ("ebook".equals(ext) || "zip".equals(ext) || "rar".equals(ext)) {
            return "ebook";
        }
        // MimeTypeMap is only asked about non-empty extensions, which getFileExtension has already
        // lower-cased.
        String type = ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * The label shown for a MIME type: text, EBOOK, PDF, EPUB, ... or FILE.
     */
    public static String getMimeCategory(String mimeType) {
        if (mimeType == null) {
            return "FILE";
        }
        // The four known types are matched exactly before MimeTypeMap is asked; "text" is lower
        // case, unlike the other labels.
        if (mimeType.equals("text/plain")) {
            return "text";
        }
        if (mimeType.equals("ebook")) {
            return "EBOOK";
        }
        if (mimeType.equals("application/pdf")) {
            return "PDF";
        }
        if (mimeType.equals("application/epub+zip")) {
            return "EPUB";
        }
        // Any other type is labelled by its extension: "image/png" maps to "png" and so to "PNG",
        // and unknown types give FILE.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (ext != null && ext.length() > 0) {
            return ext.toUpperCase(Locale.US);
        }
        return "FILE";
    }

    public static String getFileCategory(String mimeType) {
        return getMimeCategory(mimeType);
    }

    // ===================================
    // Cursors

    /**
     * The column's value, or null when the cursor has no such column.
     */
    public static String getString(Cursor cursor, String column) {
        if (cursor == null) {
            return null;
        }
        // The cursor must already sit on a row. getColumnIndex returns -1 for a missing column,
        // and a SQL NULL value also comes back as null.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
