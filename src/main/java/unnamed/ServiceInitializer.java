/*
 * Holds the per-host transcoding rules and uses them to fetch a chapter page and turn it into
 * text. The ConfigHandler methods let a config feed replace the rule set when its version is
 * newer. The set is saved to disk and loaded again by the private constructor on the first
 * getInstance. The static host lookups and loadDirectly all go through the singleton, locking on
 * it while they read hostConfigs. loadDirectly checks canLoadDirectly, fetches the page, passes it
 * to ReadMarkManager to translate, and wraps the outcome as a server-style JSON reply. applyRule,
 * replaceContent and formatText are standalone helpers for running a rule's regexes over text.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The per-site transcoding rules ("SourceConfig" config action, kept in config/source.config):
 * for each source host, how its chapter page is turned into plain text. A chapter whose page is
 * on a host with rules can be loaded straight from that site instead of through the server.
 * <p/>
 * Rule format: {@code contentreplace} and {@code replace} are flat lists of regex/replacement
 * pairs; {@code rule} is a regex (dot matches newlines) whose first group is the chapter text;
 * {@code error} is a text found only on the site's error page.
 */
public class ServiceInitializer implements ConfigUpdater.ConfigHandler {
    private static final String TAG = "ServiceInitializer";
    private static final String CONFIG_FILE = "source.config";
    private static final String CONFIG_DIR = "config";
    /**
     * Created lazily by getInstance; every static entry point reaches the rules through it.
     */
    private static ServiceInitializer instance = null;

    /**
     * The whole rule set applied last; it stays null until a valid set is loaded.
     */
    private AdConfigProto.SourceConfigs config = null;
    /**
     * Rules keyed by lower-cased host and rebuilt from config on every setConfig; this map is only
     * read or replaced while holding this instance's lock.
     */
    private Map<String, AdConfigProto.SourceConfig> hostConfigs = new HashMap<>();

    /**
     * Synchronized so two threads making the first call cannot build two instances; the first call
     * runs the constructor, which loads the saved rules.
     */
    public static synchronized ServiceInitializer getInstance() {
        if (instance == null) {
            instance = new ServiceInitializer();
        }
        return instance;
    }

    /**
     * Loads the saved rules, once per process.
     */
    public static void init() {
        // Forcing the singleton here means the load happens now, not on the first host lookup.
        getInstance();
    }

    private ServiceInitializer() {
        byte[] data = CursorUtils.readBytes(CONFIG_FILE, CONFIG_DIR);
        // A missing, empty or unparseable file leaves config null.
        if (data != null && data.length > 0) {
            try {
                setConfig(AdConfigProto.SourceConfigs.parseFrom(data));
            } catch (InvalidProtocolBufferException e) {
                LogUtil.logException(TAG, e);
            }
        }
    }

    /**
     * Builds the whole map before swapping both fields under the lock, so lookups see either the
     * old rules or the new ones, never a half-filled map.
     */
    private synchronized void setConfig(AdConfigProto.SourceConfigs newConfig) {
        Map<String, AdConfigProto.SourceConfig> map = new HashMap<>();
        for (AdConfigProto.SourceConfig source : newConfig.getSourceconfigsList()) {
            // Blank hosts are skipped; when two entries share a host, ignoring case, the later one
            // wins.
            if (!StringUtils.isBlank(source.getHost())) {
                map.put(source.getHost().toLowerCase(), source);
            }
        }
        config = newConfig;
        hostConfigs = map;
    }

    // ===================================
    // ConfigHandler

    @Override
    public String getName() {
        return "SourceConfig";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public synchronized int getVersion() {
        // Reports 0 when no rules are loaded, so apply accepts any action whose version is above
        // 0.
        return config == null ? 0 : config.getConfigversion();
    }

    /**
     * A newer rule set replaces the rules in memory and on disk.
     */
    @Override
    public void apply(PacketProto.Action action) {
        // Ignores actions for other handlers and any version not strictly above the current one:
        // with version 5 loaded, an action of version 5 is dropped and one of version 6 is
        // applied.
        if (!getName().equals(action.getName()) || action.getVersion() <= getVersion()) {
            return;
        }
        try {
            // Parsing comes first, so bad data changes neither the file nor the rules in memory;
            // the saved bytes are the re-serialized message, not the raw action data.
            AdConfigProto.SourceConfigs newConfig = AdConfigProto.SourceConfigs.parseFrom(action.getData());
            CursorUtils.writeBytes(CONFIG_FILE, CONFIG_DIR, newConfig.toByteArray());
            setConfig(newConfig);
        } catch (InvalidProtocolBufferException e) {
            LogUtil.logException(TAG, e);
        }
    }

    // ===================================
    // Hosts

    public static AdConfigProto.SourceConfig getSourceConfig(String host) {
        // No host, as from a URL that could not be parsed, means no rules.
        if (host == null) {
            return null;
        }
        ServiceInitializer self = getInstance();
        synchronized (self) {
            return self.hostConfigs.get(host.toLowerCase());
        }
    }

    public static boolean isHostInList(String host) {
        return getSourceConfig(host) != null;
    }

    /**
     * Whether any host with rules belongs to the domain ("m.site.com" belongs to "site.com").
     */
    public static boolean isDomainInList(String domain) {
        if (StringUtils.isBlank(domain)) {
            return false;
        }
        domain = domain.toLowerCase();
        ServiceInitializer self = getInstance();
        synchronized (self) {
            for (String host : self.hostConfigs.keySet()) {
                // The leading dot stops "notsite.com" from matching the domain "site.com" while
                // "m.site.com" still matches; every host is checked in turn.
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ===================================
    // Loading a chapter from its site

    private static String hostOf(String url) {
        // A malformed or null URL gives null instead of an exception.
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the chapter's page is on a host that has a rule.
     */
    public static Boolean canLoadDirectly(BookModels.ChapterMeta chapter) {
        if (chapter == null || StringUtils.isBlank(chapter.url)) {
            return Boolean.FALSE;
        }
        AdConfigProto.SourceConfig source = getSourceConfig(hostOf(chapter.url));
        // A host entry with a blank rule does not count, because there would be nothing to pick
        // the chapter text out with.
        return Boolean.valueOf(source != null && !StringUtils.isBlank(source.getRule()));
    }

    /**
     * Fetches the chapter's page from its site and transcodes it. The answer has the shape of the
     * server's chapter content reply ({"errno":0,"data":{"err_code":0,"chapter":[...]}}), with
     * err_code 16 when the page could not be turned into text; null when it could not be fetched.
     */
    public static String loadDirectly(BookModels.ChapterMeta chapter) {
        // The Boolean is unboxed here; canLoadDirectly never returns null.
        if (!canLoadDirectly(chapter)) {
            return null;
        }
        HttpFetcher.FetchResult page = HttpFetcher.fetch(chapter.url);
        // A failed fetch returns null rather than an error reply, which keeps a fetch failure
        // apart from a page that could not be transcoded.
        if (page == null || page.content == null) {
            return null;
        }
        TranslateResult result = ReadMarkManager.getInstance().translate(chapter.url, page.content);
        try {
            JSONObject data = new JSONObject();
            // A missing result and an unsuccessful one are both reported as err_code 16, with no
            // chapter array.
            if (result == null || !result.success) {
                data.put("err_code", 16);
            } else {
                // The single chapter entry carries the caller's own id, title, sid and url next to
                // the transcoded text.
                JSONObject one = new JSONObject();
                one.put("cid", chapter.id);
                one.put("title", chapter.title);
                one.put("content", result.text);
                one.put("sid", chapter.sid);
                one.put("url", chapter.url);
                one.put("type", 1);
                data.put("err_code", 0);
                data.put("chapter", new JSONArray().put(one));
            }
            JSONObject reply = new JSONObject();
            // errno is 0 even when transcoding fails; the failure shows only in data.err_code.
            reply.put("errno", 0);
            reply.put("data", data);
            return reply.toString();
        } catch (JSONException e) {
            LogUtil.logException(TAG, e);
            return null;
        }
    }

    // ===================================
    // Transcoding

    /**
     * Applies the regex/replacement pairs in order; a last pattern without a replacement removes
     * its matches.
     */
    public static String replaceContent(String text, List<String> replacements) {
        if (text == null || replacements == null) {
            return text;
        }
        // Steps by two, with the pattern at i and its replacement at i+1. With ["<br>", "\n",
        // "&nbsp;"] the first pass turns each <br> into a new line and the second, having no
        // partner, deletes every &nbsp;.
        for (int i = 0; i < replacements.size(); i += 2) {
            String pattern = replacements.get(i);
            String replacement = i + 1 < replacements.size() ? replacements.get(i + 1) : "";
            // A blank pattern is skipped together with its replacement.
            if (StringUtils.isBlank(pattern)) {
                continue;
            }
            try {
                // DOTALL lets . cross lines; the replacement follows Matcher rules, so $1 inserts
                // a group and a literal $ or backslash must be escaped.
                text = Pattern.compile(pattern, Pattern.DOTALL).matcher(text).replaceAll(replacement);
            } catch (RuntimeException e) {
                // A bad pattern or replacement skips only that pair; the text produced by the
                // earlier pairs is kept.
                LogUtil.error(TAG, "bad replace rule " + pattern + ": " + e);
            }
        }
        return text;
    }

    /**
     * Picks the chapter text out of the page with the rule (its first group, or the whole match
     * when it has no group), then applies the replacements. "" when the rule does not match;
     * the text unchanged when there is no rule.
     */
    public static String applyRule(String rule, List<String> replacements, String text) {
        if (text == null) {
            return "";
        }
        String picked = text;
        if (!StringUtils.isBlank(rule)) {
            try {
                Matcher m = Pattern.compile(rule, Pattern.DOTALL).matcher(text);
                // find, not matches, so the rule may match anywhere in the page; only the first
                // match is used.
                if (!m.find()) {
                    return "";
                }
                // group(1) is null when the first group took no part in the match, and then the
                // whole match is used; the rule "<div id=c>(.*?)</div>" picks the text inside that
                // div.
                picked = m.groupCount() >= 1 && m.group(1) != null ? m.group(1) : m.group();
            } catch (RuntimeException e) {
                LogUtil.error(TAG, "bad rule " + rule + ": " + e);
                // An invalid rule gives "", as a rule that does not match does, and the
                // replacements are not run.
                return "";
            }
        }
        return replaceContent(picked, replacements);
    }

    /**
     * One paragraph per non-blank line, trimmed of ordinary and full-width spaces, each wrapped in
     * prefix and suffix, joined by new lines.
     */
    public static String formatText(String text, String prefix, String suffix) {
        if (text == null) {
            return "";
        }
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        StringBuilder sb = new StringBuilder();
        // Splits on \r\n, \n or a lone \r; \r?\n takes \r\n as one break, so Windows line endings
        // do not make empty lines.
        for (String line : text.split("\\r?\\n|\\r")) {
            String paragraph = line.replaceAll("^[\\s\\u3000\\u00a0]+|[\\s\\u3000\\u00a0]+$", "");
            // Lines that are empty after trimming are dropped, so blank lines between paragraphs
            // disappear.
            if (paragraph.length() == 0) {
                continue;
            }
            // A new line goes only between kept paragraphs: with prefix "<p>" and suffix "</p>",
            // "a\n\n b " gives "<p>a</p>\n<p>b</p>".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(prefix).append(paragraph).append(suffix);
        }
        return sb.toString();
    }
}
