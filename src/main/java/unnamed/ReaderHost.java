/*
 * A single callback through which a reading screen accepts or declines the theme of a given mode.
 */
package unnamed;

import com.zalratec.control.ThemeManager;

/**
 * A screen that shows a book and picks its own theme: BaseActivity asks it, before the layout is
 * set, whether the theme of the current mode should be applied.
 */
public interface ReaderHost {
    boolean shouldApplyTheme(ThemeManager.ThemeMode themeMode);
}
