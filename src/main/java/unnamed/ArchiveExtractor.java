/*
 * Unpacks ZIP and RAR archives into a destination folder one entry at a time. An ExtractFilter can
 * drop entries and shape each output path. Each resolved path is checked with isInsideDir before
 * anything is written, so entries whose names lead out of the destination are skipped. Both
 * methods log and swallow failures and return 0 whether or not extraction finished.
 */
package unnamed;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.MalformedInputException;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Handles ZIP and RAR archive extraction with an optional filter
 * to skip entries during extraction.
 */
public class ArchiveExtractor {

    /**
     * Filter used during archive extraction to decide whether an entry
     * should be skipped and how the output path is composed.
     */
    public static class ExtractFilter {
        /**
         * The default joins with "/". Subclasses can override this to rename or flatten outputs.
         */
        public String joinPath(String filePath, String fileName) {
            return filePath + "/" + fileName;
        }

        /**
         * The default keeps every entry.
         */
        public boolean shouldSkip(boolean isDirectory, String fileName) {
            return false;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the test. For
     * example, dest "/data/out" with entry "../x" resolves to "/data/x", which fails the
     * "/data/out/" prefix test. The separator is appended so that a sibling such as
     * "/data/outside" does not pass as inside "/data/out".
     */
    private static boolean isInsideDir(String destPath, File file) throws IOException {
        String base = new File(destPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public static int extractZip(String zipPath, String destPath, ExtractFilter filter) {
        ZipFile zipFile = null;
        OutputStream fos = null;
        BufferedInputStream bais = null;
        try {
            // Entry names are read as GB2312 first, with UTF-8 as fallback
            try {
                zipFile = new ZipFile(zipPath, "GB2312");
            } catch (MalformedInputException e) {
                zipFile = new ZipFile(zipPath, "UTF-8");
            }
            Enumeration<ZipArchiveEntry> em = zipFile.getEntries();
            while (em.hasMoreElements()) {
                ZipArchiveEntry ze = em.nextElement();
                // The filter sees the raw entry name as stored in the archive, before it is joined
                // to destPath.
                if (filter.shouldSkip(ze.isDirectory(), ze.getName())) {
                    continue;
                }
                String zeName = ze.getName();
                String filePath = filter.joinPath(destPath, zeName);
                File file = new File(filePath);
                // Entries that resolve outside destPath are skipped without a log line.
                if (!isInsideDir(destPath, file)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    LogUtil.debug("upZipFile", "ze.getName() = " + zeName);
                    // mkdir creates only the last level. Deeper files still get their parents
                    // through ensureParentDirs.
                    file.mkdir();
                } else {
                    LogUtil.debug("upZipFile", "ze.getName() = " + zeName);
                    // Archives need not list folder entries before their files, so missing parent
                    // folders are created here.
                    CursorUtils.ensureParentDirs(filePath);
                    fos = new BufferedOutputStream(new FileOutputStream(file));
                    bais = new BufferedInputStream(zipFile.getInputStream(ze));
                    // Copies in 1 KB chunks until read returns -1 at the end of the entry.
                    byte[] readContent = new byte[1024];
                    while (true) {
                        int readCount = bais.read(readContent, 0, 1024);
                        if (readCount == -1) {
                            break;
                        }
                        fos.write(readContent, 0, readCount);
                    }
                    // Both streams are closed per entry, before the next entry opens new ones.
                    bais.close();
                    fos.close();
                }
            }
            zipFile.close();
        } catch (IOException e) {
            LogUtil.logException("upZipFile", e);
        }
        return 0;
    }

    public static int extractRar(String rarPath, String destPath, ExtractFilter filter) {
        try {
            Archive mArchive = new Archive(new de.innosystec.unrar.NativeStorage(new File(rarPath)));
            FileHeader headers = mArchive.nextFileHeader();
            while (headers != null) {
                String name;
                // Unicode headers carry a wide-character name; the others use the plain string
                // form.
                if (headers.isUnicode()) {
                    name = headers.getFileNameW().trim();
                } else {
                    name = headers.getFileNameString().trim();
                }
                // RAR names may use backslashes. Converting them to "/" lets the filter and
                // joinPath see the same separators as for ZIP entries; for example "dir\a.txt"
                // becomes "dir/a.txt".
                name = name.replaceAll("\\\\", "/");
                if (filter.shouldSkip(headers.isDirectory(), name)) {
                    // Every skip branch must advance to the next header itself, or the loop would
                    // handle the same header again.
                    headers = mArchive.nextFileHeader();
                    continue;
                }
                String filePath = filter.joinPath(destPath, name);
                File file = new File(filePath);
                if (!isInsideDir(destPath, file)) {
                    headers = mArchive.nextFileHeader();
                    continue;
                }
                if (headers.isDirectory()) {
                    file.mkdir();
                } else {
                    CursorUtils.ensureParentDirs(filePath);
                    FileOutputStream fos = new FileOutputStream(file);
                    // The library decompresses the entry straight into fos.
                    mArchive.extractFile(headers, fos);
                    fos.close();
                }
                headers = mArchive.nextFileHeader();
            }
            mArchive.close();
        } catch (Exception e) {
            LogUtil.logException("unrar", e);
        }
        return 0;
    }
}
