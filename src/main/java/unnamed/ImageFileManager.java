/*
 * Creates a timestamp-named PNG file in an app directory and keeps its absolute path in static
 * state for getCurrentPath. The directory is the app's external files dir when storage is mounted,
 * otherwise a path under the external storage root, and it is created when missing. Each call
 * overwrites the shared static fields.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片文件保存目录管理类
 * 1、时间方式创建文件
 * 2、SD卡可用，照片保存在应用外部文件目录，否则保存在外部存储根目录下以包名命名的路径
 */
public class ImageFileManager {
    private static File directory;
    private static File imageFile;
    private static String currentPath;

    /**
     * 创建输出图片文件
     */
    public static File createOutputFile(Context context, String directoryName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = context.getExternalFilesDir(directoryName).getAbsoluteFile();
        } else {
            // directoryName is joined to the package name with no separator between them.
            directory = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + directoryName);
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }

        imageFile = new File(directory, createTimestampName());
        setCurrentPath(imageFile.getAbsolutePath());

        return imageFile;
    }

    private static String setCurrentPath(String path) {
        currentPath = path;
        return currentPath;
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    /**
     * 生成时间方式的文件名
     */
    public static String createTimestampName() {
        // Names have one-second resolution, so two calls within the same second get the same file
        // name.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return timeStampFormat.format(new Date()) + ".png";
    }

}
