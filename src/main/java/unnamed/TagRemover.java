/*
 * Deletes every match of params[0], used as a regex, from a successful, non-empty result's text in
 * place; an empty params list leaves it disabled, and disabled or failed results pass through
 * unchanged.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;

/**
 * 标签删除过滤器
 */
public class TagRemover implements ContentFilter {
    boolean enabled = false;
    private String pattern;

    public TagRemover(List<String> params) {

        if (params.size() < 1) {
            return;
        }

        this.pattern = params.get(0);

        this.enabled = true;
    }

    @Override
    public TranslateResult process(TranslateResult result) {

        if (!isEnabled() || result == null || !result.success
                || TextUtils.isEmpty(result.text)) {
            return result;
        }

        result.text = result.text.replaceAll(pattern, "");
        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
