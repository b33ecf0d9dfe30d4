/*
 * Applies one regex replacement, params[0] to params[1], to a successful, non-empty result's text
 * in place; with fewer than two params it stays disabled and returns results unchanged.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;

/**
 * 正则替换过滤器
 */
public class RegexReplacer implements ContentFilter {

    boolean enabled = false;
    private String pattern;
    private String replacement;

    public RegexReplacer(List<String> params) {

        if (params.size() < 2) {
            return;
        }

        this.pattern = params.get(0);
        this.replacement = params.get(1);

        this.enabled = true;
    }

    @Override
    public TranslateResult process(TranslateResult result) {

        if (!isEnabled() || result == null || !result.success
                || TextUtils.isEmpty(result.text)) {
            return result;
        }

        // replaceAll treats $ and backslash in the replacement string specially.
        result.text = result.text.replaceAll(pattern, replacement);
        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
