/*
 * Formats a byte count as B, KB, MB or GB using 1024-based steps and two decimals.
 */
package unnamed;

import java.text.DecimalFormat;

/**
 * 文件大小格式化工具
 */
public class FileSizeFormatter {
    public static String formatSize(long fileSize) {
        // The pattern has no forced integer digit, so zero would print as ".00"; that is why zero
        // gets its own branch. 1536 gives "1.50KB", and 512 gives "512.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";

        if (fileSize == 0) {
            fileSizeString = "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }

        return fileSizeString;
    }
}
