/*
 * Keeps the ad configuration that arrives through ConfigUpdater. The configuration is stored as
 * bytes under "ad.config"/"config" and parsed back when the singleton is first created. apply
 * takes a newer AdConfigs from a server action, queues each entry's icon for download into the
 * "/ads/" folder of AppFileStorage, and then saves the raw bytes and swaps the in-memory config.
 * getAdPath maps an icon URL to its local file, while getAdConfig and getMoreUrl read the current
 * config, returning null or "" until one exists.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.DownloadPluginHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AdConfigManager implements ConfigUpdater.ConfigHandler {
    private DownloadManager downloadManager;
    private FileStorage storage;
    private ConfigProto.AdConfigs config = null;
    private static final String TAG = "js";
    private static AdConfigManager instance = null;
    private File adDir;
    /**
     * Icons fetched again when asked for, once a run: a config that came while downloads were not
     * allowed skipped them.
     */
    private final Set<String> requested = new HashSet<String>();

    public static AdConfigManager getInstance()
    {
        if (instance == null)
        {
            instance = new AdConfigManager();
        }
        return instance;
    }

    private AdConfigManager() {
        loadConfig();
    }

    /**
     * A stored config that fails to parse is only logged. config then stays null, so getVersion
     * reports 0 and the next server config is accepted. The "/ads/" folder is created here so
     * DownloadManager has a destination later.
     */
    private void loadConfig()
    {
        if (CursorUtils.exists("ad.config", "config"))
        {
            try
            {
                config = ConfigProto.AdConfigs.parseFrom(CursorUtils.readBytes("ad.config", "config"));
            }
            catch (InvalidProtocolBufferException e)
            {
                LogUtil.logException(TAG, e);
            }
        }
        downloadManager = (DownloadManager)ReaderApplication.getAppContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        storage = AppFileStorage.getInstance();
        if (!storage.fileExists("/ads/"))
        {
            storage.makeDir("/ads/");
        }
        adDir = new File(storage.getBasePath() + "/ads/");
    }

    @Override
    public String getName()
    {
        return "AdConfig";
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    public String getAdPath(String ad)
    {
        String name = fileNameOf(ad);
        String path = "/ads/" + name;
        if (!storage.fileExists(path))
        {
            if (!StringUtils.isBlank(name) && isNetworkAllowed() && requested.add(ad))
            {
                downloadAd(ad, name);
            }
            return null;
        }
        return storage.getBasePath() + path;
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
        if (!"AdConfig".equals(action.getName()))
        {
            return;
        }
        // The action's version is compared with the stored config's configversion, so an equal or
        // older version is ignored.
        if (action.getVersion() <= getVersion())
        {
            return;
        }
        try
        {
            ConfigProto.AdConfigs configs;
            ByteString data = action.getData();
            configs = ConfigProto.AdConfigs.parseFrom(data);
            if (configs.getAdconfigsCount() == 0)
            {
                return;
            }
            // The version inside the payload must also be newer than the one held. The empty
            // branch lets the code below run.
            if (config == null || configs.getConfigversion() > config.getConfigversion())
            {

            }
            else
            {
                return;
            }
            int resourcesCount = configs.getAdconfigsCount();
            for (int i = 0; i < resourcesCount; i++)
            {
                ConfigProto.CategoryTag resources = configs.getAdconfigs(i);
                String name = fileNameOf(resources.getItemico());
                // A blank name stops the loop, so later icons are not queued, yet the config is
                // still saved below.
                if (StringUtils.isBlank(name))
                {
                    break;
                }
                downloadAd(resources.getItemico(), name);
            }
            // The original bytes are stored, and the field is set only after the downloads are
            // queued. An exception before this point keeps the old config.
            CursorUtils.writeBytes("ad.config", "config", data.toByteArray());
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
     * Any old copy is deleted first so the new download can use the same name. Downloads run over
     * Wi-Fi only, not while roaming, with no visible notification.
     */
    private void downloadAd(String url, String name)
    {
        if (!isNetworkAllowed())
        {
            return;
        }
        if (storage.fileExists("/ads/" + name))
        {
            storage.deleteFile("/ads/" + name);
        }
        try
        {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(adDir), name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            downloadManager.enqueue(request);
        }
        catch (Exception e)
        {
            LogUtil.logException(TAG, e);
        }
    }

    private boolean isNetworkAllowed()
    {
        return DownloadPluginHelper.isDownloadAllowed(ReaderApplication.getAppContext());
    }


    public String getMoreUrl()
    {
        if (config == null)
            return "";
        return config.getMoreurl();
    }

    /**
     * Only an index equal to the count becomes null, so callers must keep the index between 0 and
     * the count.
     */
    public ConfigProto.CategoryTag getAdConfig(int index)
    {
        if (config == null)
            return null;
        if (config.getAdconfigsCount() == 0)
            return null;
        if (config.getAdconfigsCount() == index)
            return null;
        return config.getAdconfigs(index);
    }


}
