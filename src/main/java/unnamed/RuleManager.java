/*
 * Rewrites page URLs with per-host rules. Rules are read from a local JSON file through loadRules
 * and loadHosts, keyed by exact host, and redirectUrl applies the matching HostRule.
 * checkForUpdates works only once rules are loaded: it fetches a newer rule set in the background
 * through the given Transformer, stores it over the local file and reloads it. The enabled flag,
 * the rule map and ruleVersion are shared by all of these, and the update path resets them before
 * reloading.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义域名转码类
 */

public class RuleManager {

    private static final String TAG = "ln";
    private HashMap<String, String> hostRedirects;
    /**
     * 是否开启
     */
    private boolean enabled = false;
    private HashMap<String, HostRule> hostRules;
    /**
     * 当前规则版本
     */
    private int ruleVersion = 0;

    public static RuleManager getInstance() {
        return RuleManagerHolder.instance;
    }

    private static class RuleManagerHolder {
        protected static final RuleManager instance = new RuleManager();
    }

    private RuleManager() {
        init();
    }

    private void init() {
        enabled = false;
        hostRules = new HashMap<String, HostRule>();
        hostRedirects = new HashMap<String, String>();
    }

    /**
     * 加载转码规则
     */
    public boolean loadHosts(JSONArray hostsArray) {
        // A null or empty array returns false and leaves enabled and the existing rules as they
        // were.
        if (hostsArray != null && hostsArray.length() > 0) {
            int count = hostsArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject hostObj = hostsArray.optJSONObject(i);
                if (hostObj == null) {
                    continue;
                }
                String host = hostObj.optString("host");
                int version = hostObj.optInt("version", 0);
                // Entries for a rule version above 1 are skipped; a missing version counts as 0.
                if (version > 1) {
                    // 不是该版本规则
                    continue;
                }
                // The first rule loaded for a host wins; later duplicates, in this array or from a
                // later load, are ignored until the map is cleared.
                if (TextUtils.isEmpty(host) || hostRules.containsKey(host)) {
                    //该域名转码规则已存在
                    continue;
                }
                String urlPattern = hostObj.optString("pattern");
                String destPattern = hostObj.optString("dest_pattern");
                if (TextUtils.isEmpty(urlPattern) || TextUtils.isEmpty(destPattern)) {
                    //无效转码规则
                    continue;
                }
                HostRule hostRule = new HostRule();
                hostRule.init(host, urlPattern, destPattern);
                hostRules.put(host, hostRule);
            }
            // enabled reflects every rule in the map, not just this array, so the return can be
            // true even when every new entry was skipped.
            enabled = hostRules.size() > 0;
            return enabled;
        }
        return false;
    }

    /**
     * 通过转码规则对页面链接进行跳转url转码
     *
     * @param oldUrl 页面的原链接
     * @return 转码后的链接，没有匹配的规则时不做变化
     */
    public String redirectUrl(String oldUrl) {
        if (!enabled) {
            return oldUrl;
        }
        try {
            URL url = new URL(oldUrl);
            // Lookup is by exact host, so each host needs its own rule; a malformed URL is logged
            // and the original URL returned.
            HostRule hostRule = hostRules.get(url.getHost());
            if (hostRule != null) {
                // 进行规则匹配和替换
                return hostRule.rewrite(oldUrl);
            }
        } catch (Exception e) {
            Logger2.logError(TAG, "trans", e);
        }
        return oldUrl;
    }

    /**
     * 从本地缓存中加载规则
     *
     * @param rulePath 规则文件路径
     * @return 是否成功
     */
    public boolean loadRules(String rulePath) {
        boolean succ = false;
        if (!TextUtils.isEmpty(rulePath)) {
            try {
                File ruleFile = new File(rulePath);
                FileInputStream fin = new FileInputStream(ruleFile);
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                fin.close();
                // An empty file returns false without touching the current rules.
                if (buffer != null && buffer.length != 0) {
                    try {
                        JSONObject obj = new JSONObject(new String(buffer, "UTF-8"));
                        // The file's top-level version becomes ruleVersion (0 if absent), which
                        // later update checks send.
                        ruleVersion = obj.optInt("version");
                        succ = loadHosts(obj.optJSONArray("hosts"));
                    } catch (Exception e) {
                        Logger2.logError(TAG, "load rule", e);
                    }
                }
            } catch (Exception e) {
                Logger2.logError(TAG, "load rule", e);
            }
        }
        return succ;
    }

    /**
     * 检查规则更新并且更新本地缓存
     */
    public void checkForUpdates(final Transformer transformer, final String localRulePath) {
        // Nothing happens unless rules are already loaded, so a first load from file has to
        // succeed before any update can arrive.
        if (!enabled || transformer == null || TextUtils.isEmpty(localRulePath)) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request carries the current ruleVersion and a fixed engine version of 1.
                    String url = String.format(
                            "http://rules.example/app/index.php?c=WapRule&wap_rule_ver=%d&eng_ver=%d", ruleVersion,
                            1);
                    String resp = transformer.fetch(url);
                    JSONObject obj = new JSONObject(resp);
                    // A response without a version field is treated as no update.
                    if (obj == null || !obj.has("version")) {
                        return;
                    }
                    int version = obj.optInt("version", 0);
                    int forceUpdate = obj.optInt("force", 0);
                    // A newer version or a non-zero force flag triggers replacement, so force can
                    // install an equal or older rule set.
                    if (version > ruleVersion || forceUpdate != 0) {
                        // The response goes to a side file that is renamed over the rule path.
                        // enabled is then cleared and the map emptied before loadRules, so the new
                        // hosts are not skipped as duplicates of the old ones.
                        File tmpFile = new File(localRulePath + "_bak");
                        FileOutputStream out = new FileOutputStream(tmpFile);
                        out.write(resp.getBytes("UTF-8"));
                        out.close();
                        if (tmpFile.exists()) {
                            tmpFile.renameTo(new File(localRulePath));
                            enabled = false;
                            hostRules.clear();
                            loadRules(localRulePath);
                        }
                        Logger2.logInfo(TAG, "save succ:" + version);
                    }
                } catch (Exception e) {
                    Logger2.logError(TAG, "check and update", e);
                }
            }
        });
    }
}
