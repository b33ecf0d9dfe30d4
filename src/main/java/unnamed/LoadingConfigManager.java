/*
 * Manages the loading-screen resources described by a Config that arrives through ConfigUpdater
 * and is stored under "loading.config"/"config". apply accepts a newer config, queues each
 * resource for download into "/loading/", and then saves it. isLoadingReady checks the time window
 * and confirms that every file is present with its expected MD5 and that one file is marked main,
 * requesting repairs when not. It records mainFile, which getMainFileUrl and readMainContent then
 * use, so those two need a prior successful check.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.DownloadPluginHelper;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.io.File;

public class LoadingConfigManager implements ConfigUpdater.ConfigHandler {
    private DownloadManager downloadManager;
    private FileStorage storage;
    private ConfigProto.Config config = null;
    private String mainFile;
    private static final String TAG = "jw";
    private static LoadingConfigManager instance = null;
    private File loadingDir;

    public static LoadingConfigManager getInstance()
    {
        if (instance == null)
        {
            instance = new LoadingConfigManager();
        }
        return instance;
    }

    private LoadingConfigManager() {
        loadConfig();
    }

    /**
     * A stored config that fails to parse is logged and left null, so getVersion returns 0. The
     * "/loading/" folder is created here so downloads have a target.
     */
    private void loadConfig()
    {
        if (CursorUtils.exists("loading.config", "config"))
        {
            try
            {
                config = ConfigProto.Config.parseFrom(CursorUtils.readBytes("loading.config", "config"));
            }
            catch (InvalidProtocolBufferException e)
            {
                LogUtil.logException(TAG, e);
            }
        }
        downloadManager = (DownloadManager)ReaderApplication.getAppContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        storage = AppFileStorage.getInstance();
        if (!storage.fileExists("/loading/"))
        {
            storage.makeDir("/loading/");
        }
        loadingDir = new File(storage.getBasePath() + "/loading/");
    }

    @Override
    public String getName()
    {
        return "LoadingConfig";
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * This holds the same lock as apply, so the config cannot be swapped in the middle of the
     * scan.
     */
    public boolean isLoadingReady()
    {
        synchronized (this)
        {
            if (config == null || config.getResourcesCount() == 0)
            {
                return false;
            }
            // A start or end of 0 means that bound is not used. For example, with start 100 and
            // end 200, a time of 150 passes, while 90 or 250 returns false.
            int time = TimeUtils.now();
            if (config.getStart() != 0 && time < config.getStart())
            {
                return false;
            }
            if (config.getEnd() != 0 && time > config.getEnd())
            {
                return false;
            }
            int resourcesCount = config.getResourcesCount();
            String basePath = storage.getBasePath();
            String main = null;
            for (int i = 0; i < resourcesCount; i++)
            {
                ConfigProto.LoadingResource resources = config.getResources(i);
                String fileName = "/loading/" + fileNameOf(resources.getUri());
                // The first missing or mismatched file triggers a redownload and returns at once,
                // so later resources are not checked in this call.
                if (!storage.fileExists(fileName))
                {
                    redownload(resources.getUri());
                    return false;
                }
                String fileMd5 = TaskUtils.fileMd5(basePath + fileName);
                if (!fileMd5.equals(resources.getMd5()))
                {
                    redownload(resources.getUri());
                    return false;
                }
                // If several resources are marked main, the last one wins.
                if (resources.getIsmain())
                {
                    main = fileName;
                }
            }
            // All files can be valid with no resource marked main, and that still counts as not
            // ready.
            if (StringUtils.isBlank(main))
            {
                return false;
            }
            mainFile = main;
            return true;
        }
    }

    /**
     * mainFile is a path relative to the storage base, such as "/loading/name", and is set only by
     * a successful isLoadingReady.
     */
    public String getMainFileUrl()
    {
        return "file://" + storage.getBasePath() + mainFile;
    }
    /**
     * Decodes the main file as UTF-8 and returns null on any failure.
     */
    public String readMainContent()
    {
        try
        {
            return new String(storage.readFile(mainFile), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the configured show value, or 0 when no config is held.
     */
    public long getShowDuration()
    {
        if (config == null)
        {
            return 0;
        }
        return config.getShow();
    }

    @Override
    public int getVersion()
    {
        return config == null ? 0 : config.getConfigversion();
    }

    @Override
    public synchronized void apply(PacketProto.Action action)
    {
        if (!isEnabled())
        {
            return;
        }
        if (!"LoadingConfig".equals(action.getName()))
        {
            return;
        }
        // Accepts a config only when the action version is higher, the resource list is not empty
        // and the payload's configversion is newer. The empty if-branch below lets the code after
        // it run.
        if (action.getVersion() <= getVersion())
        {
            return;
        }
        try
        {
            ByteString data = action.getData();
            ConfigProto.Config configs = ConfigProto.Config.parseFrom(data);
            if (configs.getResourcesCount() == 0)
            {
                return;
            }
            if (config == null || configs.getConfigversion() > config.getConfigversion())
            {

            }
            else
            {
                return;
            }
            int resourcesCount = configs.getResourcesCount();
            for (int i = 0; i < resourcesCount; i++)
            {
                ConfigProto.LoadingResource resources = configs.getResources(i);
                String name = fileNameOf(resources.getUri());
                // A blank name stops the loop, leaving later resources unqueued while the config
                // is still saved. isLoadingReady requests missing files again when it checks.
                if (StringUtils.isBlank(name))
                {
                    break;
                }
                downloadResource(resources.getUri(), name);
            }
            // The raw bytes are saved and the field swapped only after the downloads are queued.
            // An exception before this point keeps the previous config.
            CursorUtils.writeBytes("loading.config", "config", data.toByteArray());
            config = configs;
        }
        catch (Exception e)
        {
            LogUtil.logException(TAG, e);
        }
    }

    private String fileNameOf(String url)
    {
        int index = url.lastIndexOf("/");
        if (index < 0 || index >= url.length() - 1)
        {
            return "";
        }
        return url.substring(index + 1);
    }

    /**
     * Deletes any old copy of the same name, then enqueues a Wi-Fi-only, non-roaming download with
     * a hidden notification into loadingDir. Enqueue failures are only logged.
     */
    private void downloadResource(String url, String name)
    {
        if (!isNetworkAllowed())
        {
            return;
        }
        if (storage.fileExists("/loading/" + name))
        {
            storage.deleteFile("/loading/" + name);
        }
        try
        {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(loadingDir), name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            downloadManager.enqueue(request);
        }
        catch (Exception e)
        {
            LogUtil.logException(TAG, e);
        }
    }

    /**
     * Does nothing when downloads are blocked or the URI yields no file name.
     */
    private void redownload(String uri)
    {
        LogUtil.debug(TAG, "redownload:" + uri);
        if (!isNetworkAllowed())
        {
            return;
        }
        if (StringUtils.isBlank(uri))
        {
            return;
        }
        String fileName = fileNameOf(uri);
        if (StringUtils.isBlank(fileName))
        {
            return;
        }
        // only start a new download if this uri is not already pending, running or paused
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(q);
        // When no download is active at all, this one is queued straight away.
        if (cursor == null || !cursor.moveToFirst())
        {
            CloseUtils.close(cursor);
            downloadResource(uri, fileName);
        }
        else
        {
            // Compares each row's "uri" column, and a match ends the loop with nothing queued. For
            // example, with active rows for a and b and a request for c: a misses, b misses and
            // moveToNext fails, so the cursor is closed and c is queued.
            while (!uri.equals(cursor.getString(cursor.getColumnIndex("uri"))))
            {
                if (cursor.moveToNext())
                {
                    continue;
                }
                CloseUtils.close(cursor);
                downloadResource(uri, fileName);
                return;
            }
            CloseUtils.close(cursor);
        }
    }

    private boolean isNetworkAllowed()
    {
        return DownloadPluginHelper.isDownloadAllowed(ReaderApplication.getAppContext());
    }
}
