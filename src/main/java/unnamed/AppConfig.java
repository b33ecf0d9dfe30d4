/*
 * Supplies printf-style URL templates by name, merging a built-in table with server-sent overrides
 * and appending common query parameters before formatting. The single instance fills defaultUrls,
 * then loads a persisted config set whose non-empty entries for known keys go into overrideUrls,
 * and getUrl prefers an override. The format methods append &uid, &ver and &src to the template,
 * apply String.format with the caller's arguments, and retry with the built-in template when an
 * override's placeholders don't fit them. As a ConfigHandler it accepts newer "UrlConfig" actions
 * and persists the merged set, which is read back on the next construction.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UserInfoManager;
import com.utils.ChannelUtils;
import com.utils.Hasher;
import com.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import unnamed.PacketProto.Action;
import unnamed.ConfigUpdater.ConfigHandler;
import unnamed.UrlConfigProtos.ConfigSet2;
import unnamed.UrlConfigProtos.ConfigSet2.ConfigSetBuilder;
import unnamed.UrlConfigProtos.Link;
import unnamed.UrlConfigProtos.Link.LinkBuilder;

/**
 * maintains a central list of url templates.
 */
public class AppConfig implements ConfigHandler {

    private static final String LOG_TAG = "jy";

    /**
     * saves url templates which have no extra parameters
     */
    private final HashMap<String, String> defaultUrls = new HashMap<String, String>();

    /**
     * saves url templates of {@link #defaultUrls}.<br>
     * if url's name is not exsited, {@link #defaultUrls} will be used.
     */
    private final HashMap<String, String> overrideUrls = new HashMap<String, String>();

    /**
     * Created lazily by getInstance and kept for the life of the process, so the tables below are
     * built once.
     */
    private static AppConfig instance;

    /**
     * The parsed stored config set; stays null when nothing is stored or parsing fails.
     */
    private ConfigSet2 configCache = null;

    /**
     * Version reported through getVersion and compared in apply; 3 is kept when no stored config
     * could be read, otherwise it is replaced by the stored set's configversion.
     */
    private int configVersion = 3;

    private AppConfig() {

        // Must run before loadCachedConfig, which only accepts stored entries whose names already
        // exist in defaultUrls.
        fillDefaultUrls();
        loadCachedConfig();
    }

    private void fillDefaultUrls() {

        // Clearing makes a repeat call rebuild the table from scratch rather than keep keys put by
        // an earlier run.
        defaultUrls.clear();

        defaultUrls.put("NOVEL_SEARCH_URL", "http://novel-api.example/index.php?m=app&c=Search&a=search&q=%s&start=%d&n=%d&from=search");

        defaultUrls.put("BOOKINTROURL", "http://novel-api.example/index.php?m=app&c=BookIntro&bid=%s");

        // 书籍简介接口
        defaultUrls.put("WAP_BOOK_INTRO_URL", "http://novel-api.example/index.php?m=app&support_read_mode=1&c=BookIntro&ebook=1&bid=%s&did=%s&mysite=%s&cfrom=%s");

        // Placeholders are positional and mixed: %s slots take any object through its string form,
        // while %d slots such as req_newest and read_mode need integer arguments, otherwise
        // String.format throws IllegalFormatException.
        defaultUrls.put("WAP_CHAPTER_LIST_URL", "http://novel-api.example/index.php?m=app&support_read_mode=1&c=ChapterList&bid=%s&l=-1&start=0&fmt=2&mycid=%s&mycidx=%s&mycido=%s&mytitle=%s&mysite=%s&myurlid=%s&mylastcidx=%s&req_newest=%d&type=5&site=%s&did=%s&read_mode=%d");

        defaultUrls.put("BOOKMETAURL", "http://novel-api.example/app/search/appNovelChapter?q=&bid=%s&l=5&start=0&chapter_detail=0&from=detail&filter=all");

        // 章节列表接口
        defaultUrls.put("CHAPTERLISTURL", "http://novel-api.example/index.php?m=app&c=ChapterList&bid=%s&l=-1&start=0&fmt=2&mycid=%s&mycidx=%s&mycido=%s&mytitle=%s&mysite=%s&myurlid=%s&mylastcidx=%s&req_newest=1&type=5&site=%s&did=%s");

        // 根据cid获取章节内容
        defaultUrls.put("CHAPTERCONTENTURL", "http://novel-api.example/app/search/appNovelContentByCid?from=shelf&bid=%s&cid=%s");

        // 带参数的
        defaultUrls.put("BOOK_SHELF_URL", "http://novel-api.example/app/search/appNovelSelf?t=%s&q=%s&device=%s&bid=%s&read_mode=%d&op=%s&area_id=%d&area_name=%s&from=search_app&expand=true&cursor=%d");

        defaultUrls.put("HOTQUERYSURL", "http://novel-api.example/app/search/appNovelList?q=rsb&type=null&start=0&n=30&from=rsb");

        defaultUrls.put("TOPLISTURL", "http://novel-api.example/app/search/appNovelList?q=%s&type=null&start=%d&n=%d&from=APP");

        defaultUrls.put("SEARCHURL", "http://novel-api.example/app/search/appNovelList?&q=%s&start=%d&n=%d&all=2&from=search");

        // 获取最热标签
        defaultUrls.put("SEARCH_TAG_URL", "http://novel-api.example/app/index.php?c=Search&a=hottags");

        // The SDK level is concatenated in when the table is built, so it is fixed text, not a
        // placeholder; only imei and versionName are left to format.
        defaultUrls.put("UPDATE_VERSIONURL", "http://novel-api.example/app/index.php?c=Version&imei=%s&versionName=%s&sdk=" + Build.VERSION.SDK_INT);

        // 周边书城
        defaultUrls.put("NEARBYURL", "http://novel-api.example/app/nearby.php?op=get_nearby&localx=%d&localy=%d");

        // 清附近书城
        defaultUrls.put("NEARBY_CLEAR_URL", "http://novel-api.example/app/nearby.php?op=clear_nearby");

        // 获取附近的书城的所有书nearby.php?op=get_books&otherid=%s
        defaultUrls.put("NEARBYBOOKSHELFURL", "http://novel-api.example/app/nearby.php?op=get_books&otherid=%s");

        // 获取广告
        defaultUrls.put("AD_URL", "http://novel-api.example/app/index.php?c=Ad");

        // 书籍相关推荐
        defaultUrls.put("BOOKSUGGESTURL", "http://novel-api.example/app/search/appNovelRecommand?bid=%s&max=6");

        // 书籍推荐
        defaultUrls.put("BOOK_PR_URL", "http://novel-api.example/app/search/appNovelRecommand?bid=%s&max=%s");

        // 动态提示
        defaultUrls.put("SEARCH_SUGGEST_URL", "http://novel-api.example/app/suggest/novel?kw=%s&category=%s");

        // 换源
        defaultUrls.put("CHANGE_SOURCE_URL", "http://novel-api.example/index.php?m=app&c=ChangeSource&support_read_mode=1&type=%d&bid=%s&mytitle=%s&mycidx=%s&mycid=%s&mysite=%s&read_mode=%d");

        // 登录
        defaultUrls.put("LOGIN_URL", "http://novel-api.example/app/member.php?op=login&id=%s&pwd=%s");

        // 注册
        defaultUrls.put("REGISTER_URL", "http://novel-api.example/app/member.php?op=register&id=%s&pwd=%s");

        // 上传用户资料
        defaultUrls.put("UPLOAD_USER_URL", "http://novel-api.example/app/member.php?op=register&%s");

        // 上传用户头像
        defaultUrls.put("UPLOAD_HEAD_URL", "http://novel-api.example/app/upload.php?type=head&filename=%s");

        // 更新资料
        defaultUrls.put("PERSONAL_INFO_UPDATE_URL", "http://novel-api.example/app/member.php?op=update&%s");

        // 反馈
        defaultUrls.put("FEEDBACK_URL",
                "http://novel-api.example/public/app/mhtml/feedback.html?"
                + "id=%s&name=%s&author=%s&chapterId=%d&chaptername=%s&version=%s&network=%s&mode=%s&night=%s&novel_app=1&chapterurl=%s&bookid=%s&coverImg=%s");

        // 举报
        defaultUrls.put("STATEMENT_URL", "http://novel-api.example/public/app/mhtml/jubao_app.html?network=%s&mode=%s&night=%s");

        defaultUrls.put("REVIEW_URL",
                "http://novel-api.example/app/search/appNovelComments?"
                + "cmd=%d&tk=%s&uptime=%d&aid=%s&gid=%s&pid=%d&"
                + "cmid=%d&ret_num=%d&start_id=%d&"
                + "title=%s&vote=1&order=%d&vote_id=%d&max_vnum=%d&flag=%d");

        // 作者其他作品
        defaultUrls.put("AUTHOR_BOOKS_URL", "http://novel-api.example/app/search/appNovelAuthorBooks?q=%s&from=detail&start=0&n=100");

        // 分享二维码
        defaultUrls.put("SHARE_QRCODE_URL", "http://novel-api.example/public/app/mhtml/qrcode.png");

        // GlobalConfig.firstLaunch picks which host serves the community and user-profile
        // templates. The key sets differ: COMMUNITY_SHARE_URL, BOOKREVIEW_NEWPOST_URL and
        // MODIFY_USERINFO_URL exist only in the else branch, so on first launch getUrl returns
        // null for them and stored overrides for them are ignored. Templates written as zone=100%s
        // put a literal 100 before the argument, so zone "5" becomes zone=1005.
        if (GlobalConfig.firstLaunch) {
            // 小说社区
            defaultUrls.put("NEW_COMMUNITY_URL", "http://203.0.113.10/app/index.php?m=Community");
            // 分区url
            defaultUrls.put("COMMUNITY_ZONE_URL", "http://203.0.113.10/app/index.php?m=Community&c=Zone&zone=%s&sort=top");
            defaultUrls.put("COMMUNITY_DETAIL_URL", "http://203.0.113.10/app/index.php?m=Community&c=Person&a=%s&ts=%d&refer=none");
            // 用户消息提醒URL
            defaultUrls.put("COMMUNITY_NOTIFY_URL", "http://203.0.113.10/app/index.php?m=Community&c=Person&a=notification&postTs=%d&msgTs=%d&q=%s&t=%s");

            // 书评楼url
            defaultUrls.put("BOOKREVIEW_URL", "http://203.0.113.10/app/index.php?m=Community&c=Zone&zone=%s");
            // 书评楼tab
            defaultUrls.put("BOOKREVIEW_SORTTOP_URL", "http://203.0.113.10/app/index.php?m=Community&c=Zone&zone=100%s&sort=top");
            // 书评top3
            defaultUrls.put("BOOKREVIEW_TOP_URL", "http://203.0.113.10/app/index.php?m=Community&c=Zone&a=topBookreview&zone=%s&limit=3");
            // 书评详情
            defaultUrls.put("BOOKREVIEW_PERSONAL_URL", "http://203.0.113.10/app/index.php?m=Community&c=BookReview&post=%d&refer=none");

            // 用户详情页URL
            defaultUrls.put("USER_INFO_URL", "http://203.0.113.10/app/index.php?m=Community&c=Member&a=appGetMemberInfo&q=%s&t=%s&exp=%d&sex=%d&modify_exp_time=%d&task_info=%s");
            // 个人中心修改性别
            defaultUrls.put("MODIFY_SEX_URL", "http://203.0.113.10/app/index.php?m=Community&c=Member&a=appModifySex&q=%s&t=%s&sex=%d");
            // 修改经验
            defaultUrls.put("MODIFY_EXP_URL", "http://203.0.113.10/app/index.php?m=Community&c=Member&a=appModifyExp&q=%s&t=%s&exp=%d&modify_exp_time=%d");
            defaultUrls.put("URL_CONFIG_URL", "http://203.0.113.10/app/index.php?c=Config&a=post");
        } else {
            // 小说社区
            defaultUrls.put("NEW_COMMUNITY_URL", "http://novel-api.example/index.php?m=Community");
            // 分区url
            defaultUrls.put("COMMUNITY_ZONE_URL", "http://novel-api.example/app/index.php?m=Community&c=Zone&zone=%s&sort=top");
            defaultUrls.put("COMMUNITY_SHARE_URL", "http://novel-api.example/app/index.php?m=Community&c=NewPost&zone=6&refer=none");
            defaultUrls.put("COMMUNITY_DETAIL_URL", "http://novel-api.example/index.php?m=Community&c=Person&a=%s&ts=%d&refer=none");
            defaultUrls.put("COMMUNITY_NOTIFY_URL", "http://novel-api.example/index.php?m=Community&c=Person&a=notification&postTs=%d&msgTs=%d&q=%s&t=%s");

            // 书评楼url
            defaultUrls.put("BOOKREVIEW_URL", "http://novel-api.example/Community/?c=Zone&zone=100%s");
            // 书评楼tab
            defaultUrls.put("BOOKREVIEW_SORTTOP_URL", "http://novel-api.example/Community/?c=Zone&zone=100%s&sort=top");
            // 书评top3
            defaultUrls.put("BOOKREVIEW_TOP_URL", "http://novel-api.example/Community/?c=Zone&a=topBookreview&zone=%s&limit=3");
            // 书评详情
            defaultUrls.put("BOOKREVIEW_PERSONAL_URL", "http://novel-api.example/Community/?c=BookReview&post=%d&refer=none");
            // 书评POST
            defaultUrls.put("BOOKREVIEW_NEWPOST_URL", "http://novel-api.example/index.php?m=Community&c=NewPost&zone=100%s&refer=none");

            // 用户详情页URL
            defaultUrls.put("USER_INFO_URL", "http://novel-api.example/index.php?m=Community&c=Member&a=appGetMemberInfo&q=%s&t=%s&exp=%d&sex=%d&modify_exp_time=%d&task_info=%s");
            // 个人中心修改性别
            defaultUrls.put("MODIFY_SEX_URL", "http://novel-api.example/index.php?m=Community&c=Member&a=appModifySex&q=%s&t=%s&sex=%d");
            // 修改经验
            defaultUrls.put("MODIFY_EXP_URL", "http://novel-api.example/index.php?m=Community&c=Member&a=appModifyExp&q=%s&t=%s&exp=%d&modify_exp_time=%d");
            defaultUrls.put("URL_CONFIG_URL", "http://novel-api.example/app/index.php?c=Config&a=post");
            // 修改用户信息
            defaultUrls.put("MODIFY_USERINFO_URL", "http://novel-api.example/index.php?m=Community&c=Member&a=appModifyUser&q=%s&t=%s&key=%s&val=%s");
        }

        // 投票
        defaultUrls.put("VOTE_URL", "http://novel-api.example/app/index.php?c=Vote");

        // Like UPDATE_VERSIONURL, sdk is fixed text here; the remaining eleven %s slots, from
        // userid to channel, must be filled in the order listed.
        defaultUrls.put("EXCEPTION_URL", "http://novel-api.example/app/crash.htm?sdk=" + Build.VERSION.SDK_INT + "&userid=%s&dates=%s&deviceid=%s&"
                + "device_software_version=%s&code_version=%s&version_name=%s&"
                + "exception_message=%s&phone_type=%s&network_type=%s&process_name=%s&channel=%s");

        // 数据统计
        defaultUrls.put("STATISTIC_REPORT_URL", "http://novel-api.example/public/app/mhtml/msearch_novel_update.json?type=%s&channel=%s&version=%s&userid=%s&network=%s&mode=%s");

        // 排行分类url
        defaultUrls.put("TOPLIST_CATEGORY_URL", "http://novel-api.example/index.php?m=app&c=Top&a=category&type=%s&start=%d&n=%d&from=test");

        // 分类列表url
        defaultUrls.put("BOOKLIST_CATEGORY_URL", "http://novel-api.example/index.php?m=app&c=Search&a=tags&q=%s&tags[]=%s&status=%s&sort=%s&start=%d&n=%d&from=test");

        // 发现
        defaultUrls.put("DISCOVER_URL", "http://novel-api.example/app/suggest/srcg?srcg=novel&c=waterfall&target=self&q=%s");

        // 发现－动态提示
        defaultUrls.put("DISCOVER_SUGGEST_URL", "http://novel-api.example/app/suggest/mso?kw=%s&srcg=novel&caller=result_waterfall");

        // 发现－电子书搜索
        defaultUrls.put("DISCOVER_EBOOK_SEARCH_URL", "http://ebook-api.example/app/index.php?m=Api&c=Ebook&a=search&q=%s&s=%d&n=%d");
    }

    /**
     * Lazily creates the one instance on first call; the table build and storage read in the
     * constructor happen then, not at class load.
     */
    public static AppConfig getInstance() {

        if (instance == null) {

            instance = new AppConfig();

        }

        return instance;
    }

    /**
     * get url template from {@link #defaultUrls} with default parameters.
     *
     * @param name url's name.
     * @return url template
     */
    private String getDefaultUrlWithParams(String name) {

        // Reads only the built-in table, ignoring overrides; the format methods use this as their
        // fallback when an override's placeholders don't fit the arguments.
        String url = defaultUrls.get(name);

        //there is no anything for the name
        if (StringUtils.isBlank(url)) {
            // When StringUtils.isBlank rejects the lookup, the value comes back as is, without
            // common parameters appended.
            return url;
        }
        return url + getCommonParams();
    }

    /**
     * get url template.
     *
     * @param name url's name.
     * @return url template
     */
    public String getUrl(String name) {

        // An override wins over the built-in template; for a name in neither map HashMap.get
        // yields null.
        if (overrideUrls.containsKey(name)) {
            return overrideUrls.get(name);
        }
        return defaultUrls.get(name);

    }

    /**
     * get url template with default parameters.
     *
     * @param name url's name.
     * @return url template
     */
    private String getUrlWithParams(String name) {
        // Same as getDefaultUrlWithParams but on the override-aware template from getUrl.
        String url = getUrl(name);

        //there is no anything for the name
        if (StringUtils.isBlank(url)) {
            return url;
        }

        return url + getCommonParams();
    }

    /**
     * get final url. This value is used to request internet.
     *
     * @param name url's name.
     * @return url
     */
    public String getFullUrl(String name) {
        // Returns the unformatted template with common parameters, so any placeholders in it are
        // left in the result.
        return getUrlWithParams(name);
    }

    /**
     * get final url. This value is used to request internet.
     *
     * @param name   url's name.
     * @param format format parameters.
     * @return url
     */
    public String formatUrl(String name, Object... format) {

        String url;
        try {
            // Common parameters are appended before formatting, so they become part of the format
            // string; e.g. AUTHOR_BOOKS_URL with ("abc") yields the template with q=abc followed
            // by &uid=<device id>&ver=<versionCode>&src=<appCode>. The name must be known: a null
            // template makes String.format throw NullPointerException, which is not caught here.
            url = String.format(GlobalConfig.defaultLocale, getUrlWithParams(name), format);
            return url;

        } catch (IllegalFormatException e) {
            // Retries with the built-in template, covering an override whose placeholders differ
            // from what callers pass; if that also mismatches, this second exception leaves the
            // method.
            url = String.format(GlobalConfig.defaultLocale, getDefaultUrlWithParams(name), format);
            LogUtil.logException(LOG_TAG, e);
        }

        return url;
    }

    /**
     * get final url. This value is used to request internet.
     *
     * @param name   url's name.
     * @param format format parameters.
     * @return url
     */
    public String formatUrlEncoded(String name, Object... format) {

        String url;
        try {

            // Same formatting and fallback as formatUrl; only what is returned differs.
            url = String.format(GlobalConfig.defaultLocale, getUrlWithParams(name), format);

        } catch (IllegalFormatException e) {
            url = String.format(GlobalConfig.defaultLocale, getDefaultUrlWithParams(name), format);
            LogUtil.logException(LOG_TAG, e);

        }
        // The formatted URL, common parameters included, is passed through Hasher.hash, and that
        // result is what callers receive.
        return Hasher.hash(url);
    }

    public String formatBookShelfUrl(Object... formats) {

        String url;
        // Takes nine arguments in template order: t, q, device, bid, read_mode (int), op, area_id
        // (int), area_name, cursor (int).
        url = getUrl("BOOK_SHELF_URL");

        // An unknown or blank template is returned unformatted and unhashed.
        if (StringUtils.isBlank(url)) {
            return url;
        }

        try {
            // Passing true puts the logged-in user id in &uid instead of the device id.
            url = String.format(GlobalConfig.defaultLocale, url + buildCommonParams(true), formats);
        } catch (IllegalFormatException e) {
            // The fallback goes through getDefaultUrlWithParams, which appends parameters with
            // isLogin false, so on this path &uid carries the device id rather than the user id.
            url = String.format(GlobalConfig.defaultLocale, getDefaultUrlWithParams("BOOK_SHELF_URL"), formats);
            LogUtil.logException(LOG_TAG, e);

        }
        return Hasher.hash(url);
    }

    public String getCommonParams() {
        return buildCommonParams(false);
    }

    private String buildCommonParams(boolean isLogin) {
        // isLogin selects which identity fills &uid: the user id from UserInfoManager, or the
        // device id.
        String uid = isLogin
                ? UserInfoManager.getInstance().getUserId()
                : UserInfoManager.getDeviceId2();

        // The result is always a suffix starting with &, e.g. &uid=abc&ver=120&src=<appCode>,
        // built with the same locale as the templates; versionCode must be an int because it fills
        // %d.
        String params = String.format(GlobalConfig.defaultLocale,
                "&uid=%s&ver=%d&src=%s",
                uid,
                ReaderApplication.getPackageInfo2().versionCode,
                GlobalConfig.appCode);
        return params;
    }

    public String getStatementUrl() {

        // Fills the three %s slots of STATEMENT_URL in order: network type, channel, then "1" or
        // "0" for the night theme.
        String url = formatUrl("STATEMENT_URL", NetworkUtils.getNetworkType(), ChannelUtils.getChannel(),
                ReadSettings.getInstance().isNightTheme() ? "1" : "0");
        return url;
    }

    private void loadCachedConfig() {
        // Reads the set persisted by apply; null means nothing has been stored yet, leaving only
        // built-in templates.
        byte[] byteConfig = CursorUtils.readBytes("uc.config", "config");
        if (byteConfig != null) {
            try {
                configCache = ConfigSet2.parseFrom(byteConfig);
                if (configCache != null) {
                    // The version is taken before the entries are scanned, so apply will only
                    // accept actions newer than what was stored.
                    configVersion = configCache.getConfigversion();
                    List<Link> urls = configCache.getUrlconfigsList();
                    for (Link url : urls) {

                        String key = url.getName();
                        String value = url.getUrl();
                        // Only names known to defaultUrls with non-empty URLs become overrides;
                        // unknown names and empty values are skipped, so the built-in template
                        // stays in effect for them.
                        if (defaultUrls.containsKey(key)) {
                            if (!TextUtils.isEmpty(value)) {
                                overrideUrls.put(key, value);
                            }
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // A stored set that fails to parse is only logged; the built-in templates stay and
                // configVersion keeps its initial 3.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getVersion() {
        // Reports the version loaded from storage, or 3; apply does not raise it in this instance.
        return configVersion;
    }

    @Override
    public void apply(Action action) {
        ConfigSet2 configSet;
        try {
            // Only UrlConfig actions whose version exceeds configVersion are processed; e.g. with
            // configVersion 3, an action of version 3 is ignored and one of version 4 is
            // persisted.
            if ("UrlConfig".equals(action.getName()) && action.getVersion() > configVersion) {
                configSet = ConfigSet2.parseFrom(action.getData());
                // 增量更新URL
                List<Link> urls = configSet.getUrlconfigsList();
                List<Link> urlToWrite = new ArrayList<Link>();
                // Iterates the built-in keys, so the written set has exactly one entry per default
                // name; server entries for unknown names are dropped, and names the server omits
                // keep their built-in URL, not any earlier override.
                for (Map.Entry<String, String> entry : defaultUrls.entrySet()) {
                    LinkBuilder link = Link.newBuilder();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // The first server entry with a matching name wins; its URL is taken even if
                    // empty, and loadCachedConfig later skips empty values so the default applies.
                    for (Link url : urls) {
                        if (key.equals(url.getName())) {
                            value = url.getUrl();
                            break;
                        }
                    }
                    link.setName(key);
                    link.setUrl(value);
                    urlToWrite.add(link.build());
                }

                ConfigSetBuilder configSetBuilder = ConfigSet2.newBuilder();

                // The stored version comes from the payload's configversion, not from
                // action.getVersion().
                configSetBuilder.setConfigversion(configSet.getConfigversion());
                configSetBuilder.addAllUrlconfigs(urlToWrite);
                // Only storage is updated; overrideUrls, configCache and configVersion in memory
                // are unchanged, and the new set takes effect when loadCachedConfig runs on the
                // next construction.
                CursorUtils.writeBytes("uc.config",
                        "config", configSetBuilder.build().toByteArray());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        // Must equal the action name that apply checks for.
        return "UrlConfig";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
