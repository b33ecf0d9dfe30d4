/*
 * Gathers the config handlers, asks the server for updates and routes each reply to its handler.
 * init registers each manager singleton under its getName(). startUpdate runs an UpdateTask in the
 * background, which posts a packet listing every enabled handler's name and version. The task then
 * parses the reply and calls apply on the handler whose name matches each returned action. Each
 * handler decides for itself whether an action is new enough.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.protobuf.InvalidProtocolBufferException;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigUpdater {
    private HashMap<String, ConfigHandler> handlers;
    private String configUrl;
    private UpdateTask updateTask;
    private static ConfigUpdater instance = null;
    private static final String TAG = "jv";
    public static ConfigUpdater getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigUpdater();
        }
        return instance;
    }
    private ConfigUpdater() {
        init();
    }


    /**
     * Handlers are keyed by name, so two handlers reporting the same name would leave only the
     * later one. Building ConfigUpdater also creates each of these singletons, which load their
     * stored configs.
     */
    private void init()
    {
        configUrl = AppConfig.getInstance().getUrl("URL_CONFIG_URL");
        handlers = new HashMap<>();
        ConfigHandler configHandler = AppConfig.getInstance();
        if (configHandler != null)
        {
            handlers.put(configHandler.getName(), configHandler);
        }
        configHandler = ServiceInitializer.getInstance();
        if (configHandler != null)
        {
            handlers.put(configHandler.getName(), configHandler);
        }
        configHandler = BookCategoryManager.getInstance();
        if (configHandler != null)
        {
            handlers.put(configHandler.getName(), configHandler);
        }
        configHandler = LoadingConfigManager.getInstance();
        if (configHandler != null)
        {
            handlers.put(configHandler.getName(), configHandler);
        }

        configHandler = AdConfigManager.getInstance();
        if (configHandler != null)
        {
            handlers.put(configHandler.getName(), configHandler);
        }


    }

    public void startUpdate()
    {
        // A new task is created only when TaskUtils.canStart accepts the previous one.
        if (TaskUtils.canStart(updateTask))
        {
            updateTask = new UpdateTask();
            TaskUtils.execute(updateTask);
        }
    }

    /**
     * Returns null, not an empty list, when nothing is registered. The order follows the HashMap,
     * not the order of registration.
     */
    public List<ConfigHandler> getHandlerList()
    {
        if (handlers == null || handlers.size() == 0)
        {
            return null;
        }

        List<ConfigHandler> res = new ArrayList<>();
        for (Map.Entry<String, ConfigHandler> handlerEntry : handlers.entrySet())
        {
            res.add(handlerEntry.getValue());
        }

        return res;
    }

    /**
     * Each enabled handler adds one action carrying its name and current version, which lets the
     * server choose what to send back. Null and disabled handlers are left out.
     */
    private byte[] buildRequest()
    {
        PacketProto.ReqPacket.Builder reqPacket = PacketProto.ReqPacket.newBuilder();

        for (Map.Entry<String, ConfigHandler> handlerEntry : handlers.entrySet())
        {
            ConfigHandler handler = handlerEntry.getValue();
            if (handler == null)
            {
                continue;
            }
            if (!handler.isEnabled())
            {
                continue;
            }

            PacketProto.Action.Builder action = PacketProto.Action.newBuilder();
            action.setName(handler.getName());
            action.setVersion(handler.getVersion());

            reqPacket.addReqActions(action.build());
        }
        return reqPacket.build().toByteArray();
    }

    public interface ConfigHandler
    {
        public abstract String getName();

        public abstract boolean isEnabled();

        public abstract int getVersion();

        public abstract void apply(PacketProto.Action action);
    }

    private class UpdateTask extends AsyncTask<Object, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Object ... params)
        {
            boolean result = false;
            try
            {
                byte[] reqBin = buildRequest();
                // Posts to the URL read from AppConfig in init, passing 3000 as the timeout
                // argument.
                byte[] resBin = HttpClient.postBytes(configUrl, reqBin, 3000);
                PacketProto.ResPacket resPacket = PacketProto.ResPacket.parseFrom(resBin);
                // Only a rescode of 0 counts as success. Actions with unknown names are skipped,
                // and apply runs on this background thread.
                if (resPacket.getRescode() == 0)
                {
                    result = true;
                    for (PacketProto.Action action: resPacket.getResActionsList())
                    {
                        ConfigHandler handler = handlers.get(action.getName());
                        if (handler != null)
                        {
                            LogUtil.debug(TAG, "update:" + action.getName() + " to:" + action.getVersion());
                            handler.apply(action);
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }
    }
}
