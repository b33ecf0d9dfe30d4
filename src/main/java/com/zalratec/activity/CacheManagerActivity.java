/*
 * Activity that shows how much device storage is used, as text and a proportional bar, above a
 * two-page pager for managing cached novels and cached ebooks. onCreate first fills the
 * usedCacheMb and totalSizeMb fields from StatFs through initStatusBar, then builds the pager
 * through setupPager, selecting the page given by the optional "select" extra. The ebook tab shows
 * a point indicator, which is refreshed on every resume and cleared once that page is selected.
 * showLoading creates a waiting dialog the first time it is needed, and onDestroy dismisses it.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.control.ConfigManager;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import unnamed.AppFileStorage;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.ScreenUtils;

public class CacheManagerActivity extends BaseActivity {

    /**
     * ● 分页标签指示器
     */
    @BaseActivity.InjectView(viewId = R.id.tabindicator)
    TabIndicator tabIndicator;

    /**
     * ● 显示存储空间大小的文本
     */
    @BaseActivity.InjectView(viewId = R.id.textview_file_size)
    TextView fileSizeText;

    /**
     * ● 显示存储空间使用比例的控件
     */
    @BaseActivity.InjectView(viewId = R.id.view_file_size_percent)
    View fileSizePercentView;

    /**
     * ● 手机分页加载控件
     */
    @BaseActivity.InjectView(viewId = R.id.viewPager)
    ViewPager viewPager;

    /**
     * ● 分页适配器
     */
    private FragmentPagerAdapter pagerAdapter;


    /**
     * ● 切换的分页的name
     */
    private String[] tabTitles;

    /**
     * ● 分页的Fragment的数组
     */
    private Fragment[] fragments;

    /**
     * ● 已使用的存储空间 用Mb做单位
     */
    private int usedCacheMb = 0;

    /**
     * ● 总存储空间大小 用Mb做单位
     */
    private int totalSizeMb = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_manager);
        initStatusBar();
        // The "select" extra may arrive as an Integer or as a numeric String, and both are read as
        // the starting page index.
        int select = 0;
        if (getIntent().hasExtra("select")) {
            Object obj = getIntent().getExtras().get("select");
            if (obj instanceof Integer) {
                select = (Integer) obj;
            } else if (obj instanceof String) {
                select = Integer.parseInt((String) obj);
            }
        }
        // Values outside the tab range are reset to 0 inside setupPager.
        setupPager(select);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tab 1 is the ebook page, and its point mirrors GlobalConfig.hasNewVersion each time the
        // activity returns to the foreground.
        tabIndicator.updatePointIndicator(1, GlobalConfig.hasNewVersion);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 构建分页并选中 position 对应的fragment
     *
     * @param position 初始选中的分页，越界时为0
     */
    private void setupPager(int position) {
        // 设置表单的标题
        ArrayList<TabIndicator.TabItem> tabTitleList = new ArrayList<TabIndicator.TabItem>();
        // 获取指定资源数组 string数组
        tabTitles = getResources().getStringArray(R.array.cache_manager_tabs);

        // 根据string数组构建 每个标签
        for (String title : tabTitles) {
            tabTitleList.add(new TabIndicator.TabItem(title, 0));
        }
        // 分页数据大小
        fragments = new Fragment[tabTitles.length];
        // 第一页小说缓存
        fragments[0] = new CacheNovelManagerFragment();
        // 第二页电子书缓存
        fragments[1] = new CacheEbookManagerFragment();

        // The adapter returns the prebuilt fragment instances, so each position always maps to the
        // same object.
        pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int arg0) {
                return fragments[arg0];
            }

        };
        viewPager.setAdapter(pagerAdapter);

        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tabTitleList);
        // For example, a select of 5 with two tab titles falls back to the first page.
        if (position < 0 || position >= tabTitles.length)
            position = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                tabIndicator.onPageScrolled(arg0, arg1, arg2);
            }

            @Override
            public void onPageSelected(int arg0) {
                // Opening the ebook page clears the persisted new-download flag and hides its
                // point, so the indicator does not reappear until the flag is set again.
                if (arg0 == 1) {
                    ConfigManager.setEbookDownloadHasNew(false);
                    tabIndicator.updatePointIndicator(1, false);
                }
                tabIndicator.onPageSelected(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                tabIndicator.onPageScrollStateChanged(arg0);
            }
        });

        viewPager.setCurrentItem(position);
    }

    protected void initStatusBar() {

        try {
            // 获取存储的 StatFs
            StatFs sdcardStat = AppFileStorage.getInstance().getStatFs();
            // 1Mb 的字节数
            long Mb = 1024 * 1024;
            // 块大小 乘以 块总数 除以 Mb
            totalSizeMb = (int) ((sdcardStat.getBlockSize() * (long) sdcardStat
                    .getBlockCount()) / Mb);
            // 总大小 减去 可用块的大小
            usedCacheMb = totalSizeMb
                    - (int) ((sdcardStat.getBlockSize() * (long) sdcardStat
                    .getAvailableBlocks()) / Mb);

        } catch (IllegalArgumentException iae) {
            // If StatFs is rejected, both sizes become zero, so the text reads 0MB and the bar
            // takes its zero-total width.
            totalSizeMb = 0;
            usedCacheMb = 0;
            LogUtil.logException("cache manager activity", iae);
        }

        String strFileSize = null;
        // Values above 1024 MB are shown in GB rounded to two decimals. For example, 2560 MB gives
        // 2560*100/1024 = 250, which is shown as 2.5GB, while exactly 1024 stays 1024MB.
        if (usedCacheMb > 1024) {
            float gb = Math.round(usedCacheMb * 100F / 1024F) / 100F;
            strFileSize = gb + "GB";
        } else {
            strFileSize = usedCacheMb + "MB";
        }
        // The total is shown as whole GB by integer division, so 31,250 MB displays as 30.
        fileSizeText.setText(TaskUtils.format(getString(R.string.cache_manager_file_size), strFileSize,
                totalSizeMb / 1024));

        int fileSizeGap;
        if (totalSizeMb != 0) {
            // The bar width is the used share of the screen width. For example, 15,625 of 31,250
            // MB on a 1080-pixel screen gives 540 pixels.
            fileSizeGap = usedCacheMb * ScreenUtils.getScreenWidth() / totalSizeMb;
        } else {
            // A zero total would divide by zero, so the bar fills its parent instead.
            fileSizeGap = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ViewGroup.LayoutParams layoutParams = fileSizePercentView.getLayoutParams();
        // When the view has no layout params yet, new ones are created that also fill the parent's
        // height.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(fileSizeGap, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = fileSizeGap;
        }

        fileSizePercentView.setLayoutParams(layoutParams);

    }

    @Override
    public void showLoading() {
        // 首次使用时创建等待对话框
        if (loadingDialog == null) {
            // The dialog is built once and reused on later calls, with its close control hidden
            // and the delete message set.
            loadingDialog = new WaitingDialog(this);
            loadingDialog.setCloseVisible(false);
            loadingDialog.setMessage(getString(R.string.cache_manager_delete));
        }
        loadingDialog.show();

    }
}
