/*
 * Base for storage roots: every path argument is relative and is joined to basePath with "/",
 * which a subclass must set first. Reads load a whole file into memory. Writes go to a timestamped
 * temp file that is then renamed over the target. Other helpers create, test, size and delete
 * files and folder trees. Failures are logged and turned into null, false or -1, except that
 * writeFile throws on missing or empty input.
 */
package unnamed;

import android.os.StatFs;

import com.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStorage {

    /**
     * Null until a subclass assigns it; until then, every joined path begins with "null/".
     */
    protected String basePath = null;

    protected FileStorage() {
    }

    private void logReadStart(String path) {
        LogUtil.verbose("io", "begin read:" + path);
    }

    private void logReadEnd(String path) {
        LogUtil.verbose("io", "finish read:" + path);
    }

    private void logWriteStart(String path) {
        LogUtil.verbose("io", "begin write:" + path);
    }

    private void logWriteEnd(String path) {
        LogUtil.verbose("io", "finish write:" + path);
    }

    public String getBasePath() {
        return basePath;
    }

    public byte[] readFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        logReadStart(filePath);
        byte[] buffer = null;
        try {
            // If opening fails, the result is null. Otherwise the buffer is sized by available(),
            // and one read call fills it.
            FileInputStream in = new FileInputStream(new File(basePath + "/" + filePath));
            buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
        } catch (Exception e) {
            LogUtil.warn("read sdf file fail", e.getMessage());
        }
        logReadEnd(filePath);
        return buffer;
    }

    public boolean writeFile(String filePath, byte[] content) {
        // Empty content counts as invalid and throws, so this method never creates an empty file.
        if (filePath == null || content == null || content.length == 0) {
            throw new NullPointerException("write empty");
        }
        boolean rst = false;
        // The parent folder must exist before the temp file can be opened.
        if (ensureParentDir(filePath)) {
            logWriteStart(filePath);
            try {
                // The temp name ends in a timestamp, and the target is replaced only by the rename
                // after the write finished, so a failed write leaves the old file in place.
                File tempFile = new File(basePath + "/" + filePath + "-temp-" + TimeUtils.getTimeStamp());
                FileOutputStream fWriter = new FileOutputStream(tempFile, false);
                fWriter.write(content);
                fWriter.close();
                tempFile.renameTo(new File(basePath + "/" + filePath));
                rst = true;
            } catch (Exception e) {
                LogUtil.error("io", e.getMessage());
            }
            logWriteEnd(filePath);
        } else {
            LogUtil.error("create sdf file fail", filePath);
        }
        return rst;
    }

    public boolean deleteFile(String filePath) {
        File file = new File(basePath + "/" + filePath);
        // Folders are never removed here; removeDir handles those.
        if (null != file && file.exists() && !file.isDirectory()) {
            return file.delete();
        }
        return false;
    }

    public boolean makeDir(String filePath) {
        File file = new File(basePath + "/" + filePath);
        try {
            // mkdirs creates all missing levels. The result shows only whether an exception
            // occurred, not whether mkdirs succeeded.
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            LogUtil.warn("create dir fail", e.getMessage());
            return false;
        }
        return true;
    }

    public String parentPath(String path) {
        // Uses the platform separator; for example "a/b/c.txt" gives "a/b", and "c.txt" gives
        // null.
        int pos = path.lastIndexOf(File.separator);
        if (-1 == pos) {
            return null;
        }
        return path.substring(0, pos);
    }

    public boolean ensureParentDir(String filePath) {
        return makeDir(parentPath(filePath));
    }

    /**
     * Children are deleted first, so each folder is empty when its own delete runs.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] cFiles = file.listFiles();
            if (cFiles != null) {
                for (File c : cFiles) {
                    deleteRecursive(c);
                }
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    public void removeDir(String dir) {
        LogUtil.debug("io", "remove dir:" + dir);
        if (dir != null) {
            deleteRecursive(new File(basePath + "/" + dir));
        }
    }

    public boolean fileExists(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        File file = new File(basePath + "/" + filePath);
        return file.exists();
    }

    /**
     * Returns 0 for a blank path and -1 for a missing path or a folder. Otherwise it returns the
     * length cast to int, which is truncated above Integer.MAX_VALUE bytes.
     */
    public int fileSize(String filePath) {
        int rst = 0;
        if (StringUtils.isBlank(filePath)) {
            return rst;
        }
        File file = new File(basePath + "/" + filePath);
        if (file.exists() && file.isFile()) {
            rst = (int) file.length();
        } else {
            rst = -1;
        }
        return rst;
    }

    public StatFs getStatFs() {
        // StatFs reports free and total space of the file system that holds basePath.
        return new StatFs(basePath);
    }
}
