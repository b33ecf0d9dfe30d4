/*
 * Holds one URL rewrite rule: a regex made by joining the host and path pattern, plus a
 * destination template whose $1, $2 and so on are filled from the regex's capture groups. init
 * must run before rewrite. The scheme prefix comes from the template when it starts with http,
 * otherwise from the URL being rewritten.
 */
package unnamed;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 单个规则实体
 */

public class HostRule {
    private Pattern hostPattern;
    private String destPattern;
    private String protocolPrefix = "";

    /**
     * 初始化方法
     *
     * @param host        域名
     * @param pattern     URL转发规则
     * @param destPattern 目标URL规则
     */
    public void init(String host, String pattern, String destPattern) {
        this.destPattern = destPattern;
        // Host and pattern are concatenated and compiled as one regex, so characters in the host
        // such as dots are regex syntax.
        hostPattern = Pattern.compile(host + pattern);
        try {
            if (this.destPattern.toLowerCase().startsWith("http")) {
                URL url = new URL(this.destPattern);
                protocolPrefix = url.getProtocol() + "://";
            }
        } catch (Exception e) {
        }
    }

    /**
     * 重定向, 如果无需改写，则返回原地址
     *
     * @param oldUrl 原地址
     * @return 重定向后的地址
     */
    public String rewrite(String oldUrl) {
        Matcher matcher = hostPattern.matcher(oldUrl);
        if (matcher.find()) {
            String prefix = protocolPrefix;
            try {
                if (prefix.isEmpty()) {
                    URL url = new URL(oldUrl);
                    prefix = url.getProtocol() + "://";
                }
            } catch (Exception e) {
            }
            String newUrl = protocolPrefix.isEmpty() ? prefix + destPattern : destPattern;
            int groupCount = matcher.groupCount();
            for (int i = 1; i <= groupCount; i++) {
                String replaceStr = "\\$" + i;
                newUrl = newUrl.replaceFirst(replaceStr, matcher.group(i));
            }
            return newUrl;
        }
        return oldUrl;
    }
}
