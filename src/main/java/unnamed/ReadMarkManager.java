/*
 * Converts a fetched page into reading text. translate looks up the host's source configuration
 * through ServiceInitializer, detects error pages, and applies the site's content replacements,
 * extraction rule and formatting. It then runs the shared filter chain that initFilters builds
 * once. The single instance is created lazily through InstanceHolder, whose constructor builds the
 * filters and the host alias map. The list checks pass host or domain membership to
 * ServiceInitializer.
 */
package unnamed;

import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 阅读模式处理类
 * <p/>
 * 单例，根据源站配置对页面内容进行转码，通过transResult中的success指定是否处理成功，
 * 并通过text字段返回处理后的内容；转码成功的内容再经过公共过滤器处理
 */
public class ReadMarkManager {

    private static final String TAG = "lg";
    private ArrayList<ContentFilter> filters;
    private HashSet<String> ignoredHosts;
    private HashMap<String, String> hostAliases;
    private HashMap<String, Object> cache;
    private boolean loaded = false;
    private int version = 0;

    /**
     * Parses siteUrl and checks only its host; empty input or a malformed URL yields false.
     */
    public boolean isHostInList(String siteUrl) {
        boolean ret = false;
        if (!TextUtils.isEmpty(siteUrl)) {
            try {
                String host = new URL(siteUrl).getHost();
                ret = ServiceInitializer.isHostInList(host);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * The domain is reduced by stripSubdomain before the lookup, so "a.b.c" is checked as "b";
     * empty input or any exception yields false.
     */
    public boolean isDomainInList(String siteDomain) {
        boolean ret = false;
        if (!TextUtils.isEmpty(siteDomain)) {
            try {
                // 取主域名部分
                siteDomain = stripSubdomain(siteDomain);
                ret = ServiceInitializer.isDomainInList(siteDomain);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Always returns a non-null result, and success is true only when the processed text is longer
     * than 10 characters and no filter turned it unsuccessful. With no source config for the host,
     * the original content comes back with success false. Blank content or a too-short result
     * instead gets the fixed failure message.
     */
    public TranslateResult translate(String oldUrl, String pageContent) {
        Logger2.logDebug(TAG, "trans:" + oldUrl);
        TranslateResult result = new TranslateResult();
        result.success = false;
        result.text = pageContent;

        try {
            if (!StringUtils.isBlank(pageContent)) {

                // 读取url配置信息
                String host = new URL(oldUrl).getHost();
                AdConfigProto.SourceConfig src = ServiceInitializer.getSourceConfig(host);
                if (src == null) {
                    return result;
                }
                // 是否已经进入错误页面
                if (!StringUtils.isBlank(src.getError()) && pageContent.contains(src.getError())) {
                    // Clearing the content makes the length check below fail, so an error page is
                    // reported with the failure message.
                    pageContent = "";
                } else {
                    // 先做内容替换
                    String text = pageContent;
                    // Site-specific replacements run before the extraction rule, so the rule sees
                    // the replaced text.
                    if (null != src.getContentreplaceList() && src.getContentreplaceList().size() > 0) {
                        List<String> replaceStrings = src.getContentreplaceList();
                        String replaceResult = ServiceInitializer.replaceContent(text, replaceStrings);
                        text = replaceResult;
                    }
                    // 执行常规转码
                    String contentText = ServiceInitializer.applyRule(src.getRule(), src.getReplaceList(), text);
                    // 格式化
                    pageContent = ServiceInitializer.formatText(contentText, "", "");
                }
                if (pageContent.length() > 10)
                {
                    result.success = true;
                    result.text = pageContent;
                }
                else
                {
                    result.success = false;
                    result.text = "转码失败！请您切换源站阅读或者直接前往源网站进行阅读！";
                }
            } else {
                result.success = false;
                result.text = "转码失败！请您切换源站阅读或者直接前往源网站进行阅读！";
            }

            // Filters run only on successful output, so the failure message is never changed by
            // them.
            if (result != null && result.success) {
                // 按照filter规则，对content进行过滤
                result = applyFilters(result);
            }
        } catch (Exception e) {
            // On an exception, text keeps whatever it held at that point: the original content, or
            // converted text that filters may already have changed in place.
            result.success = false;
            Logger2.logError(TAG, "trans", e);
        }
        return result;
    }

    /**
     * Runs the filters in list order, each on the result returned by the previous one. The chain
     * stops early and returns that result if a filter returns null or an unsuccessful result, so
     * callers may get null back.
     */
    private TranslateResult applyFilters(TranslateResult result) {
        if (filters == null || filters.size() == 0) {
            return result;
        }
        for (ContentFilter filter : filters) {
            result = filter.process(result);
            if (result == null || !result.success) {
                break;
            }
        }
        return result;
    }

    /**
     * 初始化Filters
     */
    private void initFilters() {
        // Called once, from the private constructor. The same params list is cleared and refilled
        // for each filter; the shown filter constructors copy out the strings they need, so
        // reusing the list does not change filters already added.
        cache = new HashMap<String, Object>();
        ignoredHosts = new HashSet<String>();
        filters = new ArrayList<ContentFilter>();
        // 设置公共的filters
        List<String> params = new ArrayList<String>();

        // 删除 <!-- 与 --> 之间的内容
        params.clear();
        params.add("<!--");
        params.add("-->");
        params.add("n");
        // Removes every comment region, markers included; "n" sets no limit on the number of
        // removals.
        ContentFilter regionRemover = new RegionRemover(params);
        if (regionRemover.isEnabled()) {
            filters.add(regionRemover);
        }

        // <strong>
        // 去除该标签
        params.clear();
        // Order matters: these tags are stripped and non-breaking spaces replaced before line
        // breaks and closing paragraphs become newlines, and numeric character references are
        // deleted last, not decoded.
        params.add("<strong>");
        ContentFilter tagRemover = new TagRemover(params);
        if (tagRemover.isEnabled()) {
            filters.add(tagRemover);
        }

        // </strong>
        // 去除该标签
        params.clear();
        params.add("</strong>");
        ContentFilter tagRemover2 = new TagRemover(params);
        if (tagRemover2.isEnabled()) {
            filters.add(tagRemover2);
        }

        // <p>
        // 去除该标签
        params.clear();
        params.add("<p>");
        ContentFilter tagRemover3 = new TagRemover(params);
        if (tagRemover3.isEnabled()) {
            filters.add(tagRemover3);
        }
        // 去除&nbsp;
        params.clear();
        params.add("&nbsp;");
        params.add(" ");
        ContentFilter regexReplacer = new RegexReplacer(params);
        if (regexReplacer.isEnabled()) {
            filters.add(regexReplacer);
        }
        // 去除<br/>
        params.clear();
        params.add("<br\\s*/>");
        params.add("\n");
        ContentFilter regexReplacer2 = new RegexReplacer(params);
        if (regexReplacer2.isEnabled()) {
            filters.add(regexReplacer2);
        }
        // 去除<br>
        params.clear();
        params.add("<\\s*br\\s*>");
        params.add("\n");
        ContentFilter regexReplacer3 = new RegexReplacer(params);
        if (regexReplacer3.isEnabled()) {
            filters.add(regexReplacer3);
        }
        // </p>
        params.clear();
        params.add("</p>");
        params.add("\n");
        ContentFilter regexReplacer4 = new RegexReplacer(params);
        if (regexReplacer4.isEnabled()) {
            filters.add(regexReplacer4);
        }
        // &#22825;之类的文字
        params.clear();
        params.add("&#[0-9]+;");
        params.add("");
        ContentFilter regexReplacer5 = new RegexReplacer(params);
        if (regexReplacer5.isEnabled()) {
            filters.add(regexReplacer5);
        }

        // 域名映射
        hostAliases = new HashMap<String, String>();
        hostAliases.put("qingkan520", "qingkan");

        hostAliases.put("siluke", "silukee");
        hostAliases.put("xs84", "xsbashi");
        hostAliases.put("pinshuwu", "xunshuba");
        hostAliases.put("00ksw", "lingdiankanshu");
        hostAliases.put("3gxs", "00xs");
        hostAliases.put("mangg", "zhuishu");
        hostAliases.put("hkslg520", "zhuishu");
        hostAliases.put("geilwx", "geiliwx");
    }

    /**
     * Keeps only the label before the last dot when there are at least three labels: "a.b.c"
     * becomes "b", while "b.c" and ".c" come back unchanged.
     */
    private String stripSubdomain(String siteDomain) {
        int lastDoubtIndex = siteDomain.lastIndexOf(".");
        if (lastDoubtIndex <= 0) {
            return siteDomain;
        }
        String prefix = siteDomain.substring(0, lastDoubtIndex);
        int preLastDoubtIndex = prefix.lastIndexOf(".");
        if (preLastDoubtIndex > 0) {
            siteDomain = prefix.substring(preLastDoubtIndex + 1);
        }
        return siteDomain;
    }

    public static ReadMarkManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, so the manager and its
     * filters are built lazily and only once.
     */
    private static class InstanceHolder {
        protected static final ReadMarkManager instance = new ReadMarkManager();
    }

    private ReadMarkManager() {
        initFilters();
    }
}
