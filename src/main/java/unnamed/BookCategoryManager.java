/*
 * Holds the book category ConfigSet, persisted under "bc.config"/"config" and replaced when
 * ConfigUpdater delivers a newer "BookCategoryConfig" action. getConfig hands it to readers.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 书籍分类管理器
 */
public class BookCategoryManager implements ConfigUpdater.ConfigHandler {
    private ConfigProto.ConfigSet config;
    private static BookCategoryManager instance = null;
    public static BookCategoryManager getInstance()
    {
        if (instance == null)
        {
            instance = new BookCategoryManager();
        }
        return instance;
    }
    private BookCategoryManager() {
        loadConfig();
    }
    // 获取配置信息
    private void loadConfig()
    {
        // A missing file is created first so the read below has a file to parse. A parse error
        // only prints a stack trace, leaving config null and getVersion at 0.
        if (!CursorUtils.exists("bc.config", "config"))
        {
            CursorUtils.createFile("bc.config", "config");
        }
        try
        {
            config = ConfigProto.ConfigSet.parseFrom(CursorUtils.readBytes("bc.config", "config"));
        }
        catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
        }
    }

    public ConfigProto.ConfigSet getConfig()
    {
        return config;
    }

    @Override
    public String getName()
    {
        return "BookCategoryConfig";
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public int getVersion()
    {
        return config == null ? 0 : config.getConfigversion();
    }

    @Override
    public void apply(PacketProto.Action action) {
        try {
            // There is no empty-list or payload-version check here: any action with a higher
            // version replaces the config. The re-serialized message, rather than the raw data, is
            // stored.
            if ("BookCategoryConfig".equals(action.getName()) && action.getVersion() > getVersion()) {
                config = ConfigProto.ConfigSet.parseFrom(action.getData());
                CursorUtils.writeBytes("bc.config", "config", config.toByteArray());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }
}
