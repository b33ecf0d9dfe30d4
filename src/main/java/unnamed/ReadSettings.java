/*
 * Keeps reader preferences in memory, loaded once from the private SharedPreferences file
 * read_setting when the lazily created singleton is built. Each setter that persists writes its
 * key through the one shared editor and commits it, so any puts staged earlier on that editor are
 * written at the same time. Getters return the cached fields, and some of them clamp or map
 * values, such as font level to pixel size or speech settings into fixed ranges. Enums are stored
 * by ordinal, and the ReadMode and ReadFont constants bundle the colors, drawables and view ids
 * each choice uses.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zalratec.ReaderApplication;
import com.zalratec.control.CreditLevels;
import com.zalratec.control.UserInfoManager;
import com.suku.book.R;
import com.utils.TimeUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class ReadSettings {
    private static ReadSettings instance;

    /**
     * All setters share this editor. Values put on it stay pending until the next commit from any
     * setter.
     */
    private SharedPreferences.Editor prefsEditor; //!< android编辑SharedPreferences对象

    /**
     * Ranges from 0 to 11 with a default of 4. getFontSizePx maps it to pixels, and it also
     * selects paragraph spacing and indent.
     */
    private int fontSizeLevel;    //!< 字体档次
    private int brightness;       //!< 自定义亮度

    private int refreshSpeed = 7;//刷新速度
    private int speakRole = 0;//播出的角色
    private int speakSpeed = 50;//播放的速度
    private int timeOffset = 0;
    private int timeLimit = 0;


    private boolean autoCacheInWifi; //!< WIFI环境下自动缓存
    private boolean nightTheme;      //!< 是否夜间模式
    private boolean showCacheGuide;  //!< 显示缓存提示
    private boolean showReadGuide;   //!< 显示操作提示
    private boolean systemBrightness;//!< 是否使用系统亮度
    private boolean useVolumeKey;    //!< 音量键翻页

    private int screenOffMinutes;    //!< 息屏时间

    /**
     * The constructor replaces this initial value with the stored ordinal, whose default is
     * SAFE_EYE.
     */
    private ReadMode readMode = ReadMode.SOFT;

    private ReadFont readFont = ReadFont.SYSTEM;

    /**
     * addLastReadBookId swaps one id out for each new id, so the set keeps a constant size.
     */
    private Set<String> lastReadBookIds;

    private AnimationType animationType;
    private boolean lockRotation = true;
    private boolean fullScreen = true;
    private boolean portrait = true;

    /**
     * Both paddings are kept in dp; getPaddingXPx and getPaddingYPx convert them to pixels on each
     * call.
     */
    private float paddingX = 0;//阅读页面左右的边距
    private float paddingY = 0;//阅读页面上下的边距

    private float spacingMulti = 0;//行间距倍数
    private float spacingAdd = 0;//行间距

    private int textColor;
    private int backgroundColor;

    /**
     * Held only in memory and never written to preferences, so it starts false on each new
     * instance.
     */
    private boolean speaking = false;

    private ReadSettings() {
        Context context = ReaderApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("read_setting", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        textColor = prefs.getInt("text_color", Color.rgb(0x33, 0x33, 0x33));
        backgroundColor = prefs.getInt("background_color", Color.rgb(0xD9, 0xC8, 0xAB));

        int readModeIndex = prefs.getInt("read_mode", ReadMode.SAFE_EYE.ordinal());
        // Stored as an ordinal, so the order of ReadMode constants must stay fixed for saved
        // choices to map back to the same mode.
        readMode = ReadMode.values()[readModeIndex];

        //! 字体设置
        nightTheme = prefs.getBoolean("night_theme", false);
        systemBrightness = prefs.getBoolean("system_brightness", true);
        fontSizeLevel = prefs.getInt("font_size_level", 4);
        // Defaults are a spacing multiplier of 1.2 and added spacing of 5. Padding defaults to 20
        // dp horizontally and 30 dp vertically.
        spacingMulti = prefs.getFloat("spacing_multi", 1.2F);
        spacingAdd = prefs.getFloat("spacing_add", 5.0F);
        paddingX = prefs.getFloat("padding_x", 20.0F);
        paddingY = prefs.getFloat("padding_y", 30.0F);
        brightness = prefs.getInt("brightness", -1);

        //! 未保存过亮度时使用默认值
        if (brightness == -1) {
            // -1 marks a missing value. The default 90 is put on the editor but not committed
            // here, so it reaches storage with the next commit from any setter.
            brightness = 90;
            prefsEditor.putInt("brightness", brightness);
        }

        //! 操作提示框
        showReadGuide = prefs.getBoolean("show_read_guide_view", true);
        showCacheGuide = prefs.getBoolean("show_cache_guide_view", true);
        useVolumeKey = prefs.getBoolean("use_volume_key", true);

        //! 在WIFI环境下，缓存书籍
        autoCacheInWifi = prefs.getBoolean("auto_cache_in_wifi", true);
        //! 息屏时间
        screenOffMinutes = prefs.getInt("screen_offtime_in_minute", 1);
        //! 上次阅读的书籍
        lastReadBookIds = PrefsUtils.getStringSet(prefs, "key_last_read_book_id_set", new LinkedHashSet<String>());
        if (lastReadBookIds.isEmpty()) {
            // An empty stored set is seeded with three fixed ids, so addLastReadBookId has an id
            // to drop.
            lastReadBookIds.add("11068063382886067460");
            lastReadBookIds.add("13332463024155080533");
            lastReadBookIds.add("11358786239094349744");
        }

        int val = prefs.getInt("key_animation_type", 0);
        // Also ordinal-based: reordering AnimationType would change which type a saved value
        // selects.
        animationType = AnimationType.values()[val];

        // Each fallback here is the field's own initializer, so these keys keep the declared
        // defaults when unset.
        lockRotation = prefs.getBoolean("key_is_lock_rotaion", lockRotation);
        portrait = prefs.getBoolean("key_is_portrait", portrait);
        refreshSpeed = prefs.getInt("key_refresh_speed", refreshSpeed);
        speakSpeed = prefs.getInt("key_speak_speed", speakSpeed);
        speakRole = prefs.getInt("key_speak_role", speakRole);

        fullScreen = prefs.getBoolean("key_full_screen", fullScreen);
        readFont = ReadFont.values()[prefs.getInt("read_font", ReadFont.SYSTEM.ordinal())];

    }

    public static synchronized ReadSettings getInstance() {
        if (instance == null) {
            instance = new ReadSettings();
        }
        return instance;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setFontSizeLevel(int val) {
        // Levels outside 0 to 11 are ignored and nothing is written.
        if (val > 11 || val < 0) {
            return;
        }
        fontSizeLevel = val;
        prefsEditor.putInt("font_size_level", fontSizeLevel);
        prefsEditor.commit();
    }

    public int getFontSizeLevel() {
        return fontSizeLevel;
    }

    public int getFontSizePx() {

        int fontSize;
        int level = getFontSizeLevel();
        // Levels 0 to 8 map to 14 to 22 dp in steps of 1, and levels 9 to 11 map to 24, 26 and 28
        // dp. Any other level falls back to 18 dp, the same as level 4. Example: level 9 gives
        // dpToPx(24).
        switch (level) {
            case 0:
                fontSize =  ScreenUtils.dpToPx(14);
                break;
            case 1:
                fontSize =  ScreenUtils.dpToPx(15);
                break;
            case 2:
                fontSize =  ScreenUtils.dpToPx(16);
                break;
            case 3:
                fontSize =  ScreenUtils.dpToPx(17);
                break;
            case 4:
                fontSize =  ScreenUtils.dpToPx(18);
                break;
            case 5:
                fontSize =  ScreenUtils.dpToPx(19);
                break;
            case 6:
                fontSize =  ScreenUtils.dpToPx(20);
                break;
            case 7:
                fontSize =  ScreenUtils.dpToPx(21);
                break;
            case 8:
                fontSize =  ScreenUtils.dpToPx(22);
                break;
            case 9:
                fontSize =  ScreenUtils.dpToPx(24);
                break;
            case 10:
                fontSize =  ScreenUtils.dpToPx(26);
                break;
            case 11:
                fontSize =  ScreenUtils.dpToPx(28);
                break;
            default:
                fontSize =  ScreenUtils.dpToPx(18);
                break;
        }
        return fontSize;
    }

    public int getParagraphSpacing() {
        int spacing;
        int level = getFontSizeLevel();
        // Only levels 2 and 3 differ, giving 4 and 5 dp. Every other level, including out-of-range
        // ones, gives 3 dp.
        switch (level) {
            case 0:
            case 1:
                spacing =  ScreenUtils.dpToPx(3);
                break;
            case 2:
                spacing =  ScreenUtils.dpToPx(4);
                break;
            case 3:
                spacing =  ScreenUtils.dpToPx(5);
                break;
            case 4:
            case 5:
            case 6:
                spacing =  ScreenUtils.dpToPx(3);
                break;
            case 7:
            case 8:
            case 9:
                spacing=  ScreenUtils.dpToPx(3);
                break;
            case 10:
            case 11:
                spacing =  ScreenUtils.dpToPx(3);
                break;
            default:
                spacing =  ScreenUtils.dpToPx(3);
                break;
        }
        return spacing;
    }

    public int getParagraphIndent() {
        int spacing;
        int level = getFontSizeLevel();
        // Levels 0 to 3 give 8, 10, 12 and 16 dp. All other levels give 10 dp.
        switch (level) {
            case 0:
                spacing =  ScreenUtils.dpToPx(8);
                break;
            case 1:
                spacing =  ScreenUtils.dpToPx(10);
                break;
            case 2:
                spacing =  ScreenUtils.dpToPx(12);
                break;
            case 3:
                spacing =  ScreenUtils.dpToPx(16);
                break;
            case 4:
            case 5:
            case 6:
                spacing =  ScreenUtils.dpToPx(10);
                break;
            case 7:
            case 8:
            case 9:
                spacing =  ScreenUtils.dpToPx(10);
                break;
            case 10:
            case 11:
                spacing =  ScreenUtils.dpToPx(10);
                break;
            default:
                spacing =  ScreenUtils.dpToPx(10);
                break;
        }
        return spacing;
    }

    public ReadMode getReadMode() {
        return readMode;
    }

    public ReadFont getReadFont() {
        return readFont;
    }

    public void setReadFont(ReadFont readFont) {
        // Persisted as the ordinal, so the order of ReadFont constants must not change.
        this.readFont = readFont;
        prefsEditor.putInt("read_font", this.readFont.ordinal());
        prefsEditor.commit();
    }

    public void setReadMode(ReadMode mode) {
        this.readMode = mode;
        // Persisted by ordinal under read_mode, the same key the constructor reads back.
        prefsEditor.putInt("read_mode", this.readMode.ordinal());
        prefsEditor.commit();
    }


    public boolean isNightTheme() {
        return nightTheme;
    }

    public void setNightTheme(boolean enable) {
        nightTheme = enable;
        prefsEditor.putBoolean("night_theme", nightTheme);
        prefsEditor.commit();
    }

    public boolean isSystemBrightness() {
        return systemBrightness;
    }


    public void setSystemBrightness(boolean systemBrightness) {
        this.systemBrightness = systemBrightness;
        prefsEditor.putBoolean("system_brightness", this.systemBrightness);
        prefsEditor.commit();
    }

    public float getSpacingMulti() {
        return spacingMulti;
    }

    public float getSpacingAdd() {
        return spacingAdd;
    }

    /**
     * Converted from dp on each call. PageLayouter subtracts this amount from both sides of the
     * view.
     */
    public int getPaddingXPx() {
        return  ScreenUtils.dpToPx(paddingX);
    }

    public int getPaddingYPx() {
        return  ScreenUtils.dpToPx(paddingY);
    }

    public void setBrightness(int value) {
        brightness = value;
        prefsEditor.putInt("brightness", brightness);
        prefsEditor.commit();
    }

    public int getBrightness() {
        return brightness;
    }

    public void setScreenOffMinutes(int screenOffMinutes) {
        this.screenOffMinutes = screenOffMinutes;
        prefsEditor.putInt("screen_offtime_in_minute", this.screenOffMinutes);
        prefsEditor.commit();
    }

    public int getScreenOffMinutes() {
        return screenOffMinutes;
    }


    public boolean isShowReadGuide() {
        return showReadGuide;
    }

    public void setShowReadGuide(boolean showReadGuide) {
        this.showReadGuide = showReadGuide;
        prefsEditor.putBoolean("show_read_guide_view", this.showReadGuide);
        prefsEditor.commit();
    }


    public boolean isShowCacheGuide() {
        return showCacheGuide;
    }

    public void setShowCacheGuide(boolean showCacheGuide) {
        this.showCacheGuide = showCacheGuide;
        prefsEditor.putBoolean("show_cache_guide_view", this.showCacheGuide);
        prefsEditor.commit();
    }

    public boolean isUseVolumeKey() {
        return useVolumeKey;
    }

    public void setUseVolumeKey(boolean useVolumeKey) {
        this.useVolumeKey = useVolumeKey;
        prefsEditor.putBoolean("use_volume_key", this.useVolumeKey);
        prefsEditor.commit();
    }

    public Set<String> getLastReadBookIds() {
        return lastReadBookIds;
    }

    public void addLastReadBookId(String bookId) {
        if (lastReadBookIds.contains(bookId)) {
            return;
        }
        // Drops the first id the set's iterator yields before adding the new one, so the set keeps
        // its size. An id already present returns early and nothing is saved.
        String oldId = lastReadBookIds.iterator().next();
        lastReadBookIds.remove(oldId);
        lastReadBookIds.add(bookId);
        PrefsUtils.putStringSet(prefsEditor, "key_last_read_book_id_set", lastReadBookIds);
        prefsEditor.commit();
    }

    public void setAnimationType(AnimationType type) {
        // When the type is unchanged the method returns early, so nothing is written or committed.
        if (type == animationType) {
            return;
        }
        prefsEditor.putInt("key_animation_type", type.ordinal());
        this.animationType = type;
        prefsEditor.commit();
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * true代表竖屏
     *
     * @param isPor
     */
    public void setPortrait(boolean isPor) {
        prefsEditor.putBoolean("key_is_portrait", isPor);
        prefsEditor.commit();
        portrait = isPor;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setLockRotation(boolean lockRotation) {
        prefsEditor.putBoolean("key_is_lock_rotaion", lockRotation);
        prefsEditor.commit();
        this.lockRotation = lockRotation;
    }

    public boolean isLockRotation() {
        return lockRotation;
    }

    public int getRefreshSpeed() {
        // The stored value is kept exactly as set; clamping to 1 through 20 happens only on read.
        // For example, a stored 25 reads as 20.
        if (refreshSpeed < 1) {
            return 1;
        }
        if (refreshSpeed > 20) {
            return 20;
        }
        return refreshSpeed;
    }

    public void setRefreshSpeed(int refreshSpeed) {
        // Saved without range checks; getRefreshSpeed applies the bounds.
        prefsEditor.putInt("key_refresh_speed", refreshSpeed);
        prefsEditor.commit();
        this.refreshSpeed = refreshSpeed;
    }


    public int getSpeakSpeed() {
        // Clamped to 0 through 100 on read, so a stored -5 reads as 0.
        if (speakSpeed < 0) {
            return 0;
        }
        if (speakSpeed > 100) {
            return 100;
        }
        return speakSpeed;
    }

    public void setSpeakSpeed(int val) {
        // Stored unclamped; getSpeakSpeed bounds the value when it is read.
        prefsEditor.putInt("key_speak_speed", val);
        prefsEditor.commit();
        this.speakSpeed = val;
    }

    public int getSpeakRole() {
        // Negatives map to 0 and anything from 2 up maps to 1, so callers only ever see 0 or 1.
        if (speakRole < 0) {
            return 0;
        }
        if (speakRole >= 2) {
            return 1;
        }
        return speakRole;
    }

    public void setSpeakRole(int val) {
        prefsEditor.putInt("key_speak_role", val);
        prefsEditor.commit();
        this.speakRole = val;
    }

    public boolean isPageBreakEnabled() {
        return timeOffset > 0 &&
                timeLimit > 0 &&
                TimeUtils.now() + timeOffset > timeLimit;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void setSpeaking(boolean speaking) {
        // Not persisted; the flag lasts only as long as this instance.
        this.speaking = speaking;
    }

    public boolean isCurrentBookCached() {
        // The result depends only on the current account, not on any book. It is false when there
        // is no account or the account is logged out. Otherwise it is whatever
        // CreditLevels.canAfford returns for TYPE_HELP at the account's level.
        UserInfoManager userInfoManager = UserInfoManager.getInstance();
        UserAccount userAccount = userInfoManager.getUserInfo();
        if (userAccount == null || !userAccount.isLoggedIn()) {
            return false;
        }
        if (CreditLevels.canAfford(CreditLevels.TYPE_HELP, userAccount.getLevel())) {
            return true;
        }
        return false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {

        // The field changes before the write, unlike setPortrait and setLockRotation, which commit
        // first.
        this.fullScreen = fullScreen;
        prefsEditor.putBoolean("key_full_screen", fullScreen);
        prefsEditor.commit();
    }

    /**
     * Stored by ordinal under key_animation_type, with 0, which is Slide, as the default.
     */
    public enum AnimationType {
        Slide,
        Fangzhen,
        Shangxia,
        None,
        WebView
    }

    /**
     * Each constant pairs a PluginID with an R.id view id. The ordinal is what gets saved under
     * read_font.
     */
    public enum ReadFont {

        SYSTEM(0, R.id.read_font_system),
        MWT(8001, R.id.read_font_mwt),
        QKBYS(8002, R.id.read_font_qkbys),
        SXSLKT(8003, R.id.read_font_sxslkt),
        XJLT(8004, R.id.read_font_xjlt),
        YHZX(8005, R.id.read_font_yhzx),
        WRYH(8006, R.id.read_font_wryh);

        public final int PluginID;
        public final int id;

        ReadFont(int PluginID, int id) {
            this.PluginID = PluginID;
            this.id = id;
        }
    }

    /**
     * Each constant bundles text color, mark color, background color, background drawable (0 where
     * none is set), HAndfColor, a view id and a battery drawable. NIGHT and NIGHT2 share the same
     * view id. Modes are saved by ordinal, so new constants must go at the end to keep stored
     * choices valid.
     */
    public enum ReadMode {
        SOFT(0xFF352005, 0x80222222, 0xFFe4cfb5, R.drawable.default_content_bg, 0xFF6f564c, R.id.read_mode_soft, R.drawable.battery_frame),
        SAFE_EYE(0xFF28492a, 0x80222222, 0xFFd5eed1, 0, 0xFF979797, R.id.read_mode_safe_eye, R.drawable.battery_frame),
        LIGHT(0xFF352005, 0x80222222, 0xFFf9f2dc, 0, 0xFF979797, R.id.read_mode_light, R.drawable.battery_frame),
        CLEAN(0xFF333c41, 0x80222222, 0xffe6eff6, 0, 0xFF979797, R.id.read_mode_clean, R.drawable.battery_frame),
        NIGHT(0xFF4C4C4C, 0xFF4C4C4C, 0xFF0D0D0D, 0, 0xFF4C4C4C, R.id.read_mode_theme, R.drawable.battery_frame),
        BG1(0xFF383635, 0x80222222, 0xFFeae5e0, 0, 0x99383635,  R.id.reader_set_bg_1, R.drawable.reader_battery_bg_normal),
        BG2(0xFF3b3220, 0x80222222, 0xFFf7ebd1, R.drawable.reader_background_brown_big_img, 0x993b3220, R.id.reader_set_bg_2, R.drawable.reader_battery_bg_brown),
        BG3(0xFF15350f, 0x80222222, 0xFFbed0bf, 0, 0x9915350f,  R.id.reader_set_bg_3, R.drawable.reader_battery_bg_normal),
        BG4(0xFF776456, 0x80222222, 0xff40332a, 0, 0x99776456, R.id.reader_set_bg_4, R.drawable.reader_battery_bg_gray),
        BG5(0xFF2d4c60, 0x80222222, 0xff031923, 0, 0x992d4c60,   R.id.reader_set_bg_5, R.drawable.reader_battery_bg_yellow),
        BG6(0xFF262626, 0x80222222, 0xfff9f9f9, R.drawable.reader_background_brown_big_img6, 0x99262626,   R.id.reader_set_bg_6, R.drawable.reader_battery_bg_normal),
        BG7(0xFF3c2634, 0x80222222, 0xffffd9e7, R.drawable.reader_background_brown_big_img7, 0x993c2634,R.id.reader_set_bg_7, R.drawable.reader_battery_bg_show3),
        BG8(0xFF403b48, 0x80222222, 0xffd2ccdb, 0, 0x99403b48, R.id.reader_set_bg_8, R.drawable.reader_battery_bg_show4),
        BG9(0xFF46271b, 0x80222222, 0xffebcec2, 0, 0x9946271b, R.id.reader_set_bg_9,R.drawable.reader_battery_bg_show2),
        BG10(0xFF202935, 0x80222222, 0xffd0d4d9, 0, 0x99202935,  R.id.reader_set_bg_10, R.drawable.reader_battery_bg_show2),
        NIGHT2(0xFF444444, 0xFF4C4C4C, 0xFF000000, 0, 0x99444444, R.id.read_mode_theme, R.drawable.reader_battery_bg_night);

        public final int TextColor; // !< 文字颜色
        public final int TextMarkColor;
        public final int BgColor;   // !< 背景颜色
        public final int BgDrawable;//背景图片
        public final int HAndfColor;
        public final int id;
        public final int battery_bg;

        ReadMode(int textColor, int textMarkColor, int bgColor, int bg, int handColor, int id, int bat) {
            TextColor = textColor;
            TextMarkColor = textMarkColor;
            BgColor = bgColor;
            BgDrawable = bg;
            HAndfColor = handColor;
            this.id = id;
            battery_bg = bat;
        }
    }

}
