/*
 * Picks one storage root the first time getInstance runs, then creates the "pic" and "plugin"
 * folders under it. Every path method builds on the basePath field inherited from FileStorage,
 * except getCachePath, which uses the external cache folder instead.
 */
package unnamed;

import android.os.Environment;

import com.zalratec.BuildInfo;
import com.zalratec.ReaderApplication;
import com.utils.TaskUtils;

import java.io.File;

public class AppFileStorage extends FileStorage {
    private AppFileStorage() {
        // Without a mounted SD card the root is internal app storage, so every later path points
        // there.
        if (!CursorUtils.isSdCardMounted()) {
            basePath = ReaderApplication.getAppContext().getFilesDir().getAbsolutePath();
        } else if (TaskUtils.getChannel(ReaderApplication.getAppContext()).equals("napp_yx")) {
            basePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.qihoo.gameunion";
        } else {
            // On SDK 8 and above the per-app external files folder is preferred. A null result,
            // which happens when that storage is unavailable, falls back to a "reader" folder on
            // the SD card root.
            if (BuildInfo.getSdkVersion() >= 8) {
                File storePath = ReaderApplication.getAppContext().getExternalFilesDir(null);
                if (null == storePath) {
                    basePath = CursorUtils.getSdCardPath() + "/reader";
                } else {
                    basePath = storePath.getAbsolutePath();
                }
            } else {
                basePath = CursorUtils.getSdCardPath() + "/reader";
            }
        }
        // Both folders are created here, so getPicPath and getPluginPath can be used without
        // calling makeDir first.
        makeDir("pic");
        makeDir("plugin");
    }

    public String getPicPath() {
        return basePath + "/pic";
    }

    public String getCachePath() {
        // Not under basePath, and the folder is not created here.
        File cacheDir = ReaderApplication.getAppContext().getExternalCacheDir();
        return cacheDir + "/uil-images";
    }

    public String picDirName() {
        return "pic";
    }

    /**
     * The folder for downloads such as the update APK, created when missing.
     */
    public String getDownloadPath() {
        // The folder is created on every call before its path is returned.
        makeDir("download");
        return basePath + "/download";
    }

    private static AppFileStorage instance = null;

    /**
     * Built lazily on first use, and construction creates folders on disk.
     */
    public static AppFileStorage getInstance() {
        if (null == instance) {
            instance = new AppFileStorage();
        }
        return instance;
    }

    public final String getPluginPath() {
        // Unlike getPicPath, this path ends with a slash, so callers append file names directly.
        return basePath + "/" + pluginDirName() + "/";
    }

    public final String pluginDirName() {
        return "plugin";
    }
}
