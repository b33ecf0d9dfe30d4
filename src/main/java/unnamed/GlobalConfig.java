/*
 * Holds process-wide settings in static fields that other code reads and changes directly. Only
 * channelId and isBetaChannel are final; both are fixed from UserConfig when the class loads.
 * EntrySource names where a user came from.
 */
package unnamed;

import com.zalratec.uc.UserConfig;

import java.util.Locale;
import java.util.Set;

/**
 * 软件配置信息
 */
public class GlobalConfig {
    public static final int channelId = UserConfig.typeTwo;
    public static final boolean isBetaChannel = UserConfig.supportOverseaFlag;
    public static boolean firstLaunch = false;
    public static boolean autoUpdate = false;
    public static Locale defaultLocale = Locale.CHINA;
    public static boolean hasNewVersion = false;
    // 调试模式
    public static boolean debugMode = false;
    // 静默模式
    public static boolean silentMode = false;
    // 日志开关
    public static boolean logEnabled = false;
    // 检查更新
    public static boolean checkUpdate = false;
    // 统计数据收集
    public static boolean statEnabled = false;

    public static boolean useCache = false;
    public static boolean cacheEnabled = false;
    public static boolean extraFlag = false;
    public static int maxItems = 150;

    public static int threadCount = 2;

    public static int pageSize = 10;
    //----------------------网络配置----------------------

    // 超时时间，单位毫秒
    public static int timeoutMillis = 5000;
    // 最大失败次数
    public static int maxRetry = 3;
    // 当前第几次尝试
    public static int retryCount = 0;
    // 是否使用https
    public static boolean useHttps = false;
    // 是否使用代理
    public static boolean useProxy = false;
    // 是否离线模式
    public static boolean offlineMode = false;

    public static String defaultUrl = "";

    // 请求渠道标示
    public static String appCode = "napp";
    // cdn域名格式
    public static String cdnHostPattern = "p[0-9].qhimg.com/";
    // CDN large 图片地址
    public static String largeImagePath = "dm/180_240_/";
    // CDN medium 图片地址
    public static String mediumImagePath = "dm/90_120_/";
    // CDN small 图片地址
    public static String smallImagePath = "dm/90_120_/";
    // 域名黑名单设置
    public static Set<String> blockedHosts = null;

    // -- 广告配置 --
    public static boolean showAds = false;

    // -- 启动页配置 --
    public static boolean splashEnabled = true;

    /**
     * Any code that uses ordinal() depends on this order, so new values belong at the end.
     */
    public enum EntrySource {
        FROM_OTHER, FROM_BOOKSHELF, FROM_CONTENT, FROM_SEARCH,
        FROM_BANGDAN, FROM_COMMUNITY , FROM_CATE

    }



}
