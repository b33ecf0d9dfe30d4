/*
 * Provides one storage location for files, choosing a skreader folder on external storage when
 * available and the app's internal files directory otherwise, and creating its plugin subdirectory
 * when the instance is first built.
 */
package unnamed;

import com.zalratec.ReaderApplication;

public class SpeakFileInfo extends FileStorage {

    private static SpeakFileInfo instance;

    public static SpeakFileInfo getInstance() {

        if (instance == null) {

            instance = new SpeakFileInfo();

        }

        return instance;
    }

    private SpeakFileInfo() {

        //init files directory
        if (CursorUtils.isExternalStorageAvailable()) {
            basePath = CursorUtils.getExternalStoragePath() + "/skreader";
        } else {
            basePath = ReaderApplication.getAppContext().getFilesDir().getAbsolutePath();
        }
        makeDir("plugin");
    }

    /**
     * get plugin directory.
     *
     * @return string with end character of '/'.
     */
    public final String getPluginDir() {
        // Built from the basePath set in the constructor; the trailing slash lets callers append a
        // file name directly.
        return basePath + "/plugin/";
    }


}
