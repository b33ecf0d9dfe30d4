/*
 * Drives the personal tab: a profile panel, counter tiles, up to three promotion rows and menu
 * rows for level, messages, posts, favourites, settings, sharing and reports. onCreate captures
 * the host activity, a cover-picker helper and the current account. onCreateView finds the views,
 * fills the promotion rows from the ad config and then attaches listeners. Each onResume
 * refreshes, in order, which rows fit the login state, the counter tiles and the new-item badges.
 * Most menu taps go to onClick, which opens activities or web pages with urls built from
 * AppConfig. Activity results are passed on to the picker helper and the share library.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.uc.ShowAccountsActivity;
import com.zalratec.uc.UCActivity;
import com.zalratec.view.CoverPicker;
import com.zalratec.view.PersonalPanel;
import com.zalratec.view.StatisticView;
import com.zalratec.widget.LineLayout;
import com.suku.book.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.utils.TaskUtils;

import unnamed.AdConfigManager;
import unnamed.AppConfig;
import unnamed.ConfigProto;
import unnamed.GlobalConfig;
import unnamed.StatCounter;
import unnamed.UserAccount;

public class PersonalFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity captured in onCreate. Intents, toasts and the share action all use it as their
     * context.
     */
    private Activity hostActivity = null;
    private PersonalPanel personalPanel = null;
    private LinearLayout statisticLayout = null;
    private View levelLayout = null;
    private LineLayout messageLayout = null;
    private LineLayout collectLayout = null;
    private LineLayout listLayout = null;
    private LineLayout postLayout = null;
    private LineLayout settingLayout = null;
    private LineLayout shareLayout = null;
    private LineLayout reportLayout = null;

    /**
     * Helper handed this fragment. onClick and onActivityResult delegate to it for the head-image
     * flow.
     */
    private CoverPicker panelHelper = null;
    /**
     * Account captured once in onCreate. The panel click and refreshLoginState test its isLoggedIn
     * on each call.
     */
    private UserAccount userInfo = null;

    /**
     * Counter keys in display order. Index i pairs with entry i of R.array.statistic_items for its
     * label.
     */
    private String[] statisticKeys = new String[]{
            "follow",
            "collection",
            "static-item-publish",
            "static-item-reply",
            "static-item-favor",
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured first because CoverPicker is created with it.
        hostActivity = getActivity();
        panelHelper = new CoverPicker(hostActivity, this);
        userInfo = UserInfoManager.getInstance().getUserInfo();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal, container, false);



        // Views must be bound before bindListeners runs, because it attaches listeners to them.
        bindViews(rootView);

        bindListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Row visibility is set for the login state before the badges are refreshed.
        refreshLoginState();
        initStatistics();
        refreshBadges();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    private void bindViews(View rootView) {
        // 个人信息栏
        personalPanel = (PersonalPanel) rootView.findViewById(R.id.layout_personal_info);
        statisticLayout = (LinearLayout) rootView.findViewById(R.id.layout_statistic);
        levelLayout = (View) rootView.findViewById(R.id.line_level);
        collectLayout = (LineLayout) rootView.findViewById(R.id.line_collect);

        postLayout = (LineLayout) rootView.findViewById(R.id.line_post);

        listLayout = (LineLayout) rootView.findViewById(R.id.line_list);

        settingLayout = (LineLayout) rootView.findViewById(R.id.line_setting);

        messageLayout = (LineLayout) rootView.findViewById(R.id.line_message);

        shareLayout = (LineLayout) rootView.findViewById(R.id.line_share);
        reportLayout = (LineLayout) rootView.findViewById(R.id.line_report);

        // ============================================配置游戏推广位============================================
        View.OnClickListener line_game_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, such as a null tag or no app to handle the intent, is swallowed,
                // so the tap does nothing.
                try {
                    Uri uri = Uri.parse((String) v.getTag());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

                    getContext().startActivity(browserIntent);
                } catch (Exception e) {

                }
            }
        };
        LineLayout lineLayout1 = (LineLayout) rootView.findViewById(R.id.line_game_1);

        // Slot 0 fills the first row. With no config, the row is removed from the layout.
        ConfigProto.CategoryTag config = AdConfigManager.getInstance().getAdConfig(0);
        if (config != null) {
            lineLayout1.setText(config.getItemname());
            lineLayout1.setEndText(config.getIteminfo());
            lineLayout1.setTag(config.getItemurl());
            lineLayout1.setOnClickListener(line_game_listener);
            lineLayout1.show();

            // An icon is set only when the config names one and the ad manager resolves it to a
            // local path.
            if (config.hasItemico()) {
                String path = AdConfigManager.getInstance().getAdPath(config.getItemico());
                if (path != null) {
                    lineLayout1.setIconBackground(Drawable.createFromPath(path));
                }
            }
        } else {
            lineLayout1.setVisibility(View.GONE);
        }

        LineLayout lineLayout2 = (LineLayout) rootView.findViewById(R.id.line_game_2);

        config = AdConfigManager.getInstance().getAdConfig(1);
        if (config != null) {
            lineLayout2.setText(config.getItemname());
            lineLayout2.setEndText(config.getIteminfo());
            lineLayout2.setTag(config.getItemurl());
            lineLayout2.setOnClickListener(line_game_listener);
            lineLayout2.show();

            if (config.hasItemico()) {
                String path = AdConfigManager.getInstance().getAdPath(config.getItemico());
                if (path != null) {
                    lineLayout2.setIconBackground(Drawable.createFromPath(path));
                }
            }
        } else {
            lineLayout2.setVisibility(View.GONE);
        }

        LineLayout lineLayout3 = (LineLayout) rootView.findViewById(R.id.line_game_more);
        // A non-empty "more" url takes precedence. Slot 2 is used only without it, and only if its
        // item name is non-empty, otherwise the row is hidden.
        String moreUrl = AdConfigManager.getInstance().getMoreUrl();
        if (moreUrl != null && !moreUrl.isEmpty()) {
            lineLayout3.setTag(moreUrl);
            lineLayout3.setOnClickListener(line_game_listener);
            lineLayout3.setEndText("点开即玩 ");
            lineLayout3.show();
        } else {
            config = AdConfigManager.getInstance().getAdConfig(2);
            if (config != null && !config.getItemname().isEmpty()) {
                lineLayout3.setText(config.getItemname());
                lineLayout3.setEndText(config.getIteminfo());
                lineLayout3.setTag(config.getItemurl());
                lineLayout3.setOnClickListener(line_game_listener);
                lineLayout3.show();

                if (config.hasItemico()) {
                    String path = AdConfigManager.getInstance().getAdPath(config.getItemico());
                    if (path != null) {
                        lineLayout3.setIconBackground(Drawable.createFromPath(path));
                    }
                }
            } else {
                lineLayout3.setVisibility(View.GONE);
            }
        }

    }

    private void bindListeners() {
        personalPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Logged-in users open their info page. Others get the login screen, or the
                // saved-accounts list wrapping it.
                if (userInfo.isLoggedIn()) {

                    // 登录态
                    intent = new Intent(hostActivity, PersonalInfoActivity.class);

                } else {
                    // 未登录
                    intent = new Intent(hostActivity, UCActivity.class);
                    // accounts signed in here before are offered first, with the sign-in screen as the last row
                    if (ShowAccountsActivity.hasAccounts(hostActivity)) {
                        intent = new Intent(hostActivity, ShowAccountsActivity.class).putExtra(ShowAccountsActivity.EXTRA_LOGIN_INTENT, intent);
                    }
                }
                TaskUtils.startActivity(hostActivity, intent);
            }
        });

        // These rows all route to onClick, which branches on view id.
        levelLayout.setOnClickListener(this);
        listLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        postLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);//分享
        reportLayout.setOnClickListener(this);//投诉 反馈

        // When stats are disabled the list row is hidden here. refreshLoginState also hides it in
        // both login states.
        if (!GlobalConfig.statEnabled) {
            listLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // refreshLoginState registers the panel's head image with this listener. A click from
            // a view with this id hands the picking flow to the cover helper.
            case R.id.img_view_personal: {
                panelHelper.onClick();
                break;
            }
          //分享
            case R.id.line_share: {
                // Builds a web link with a title, a thumbnail and a description, offers two share
                // targets, and reports the outcome of each attempt in a toast.
                UMImage image = new UMImage(hostActivity,"http://dl.reader.example/public/app/index/qrcode1.png");
                UMWeb web = new UMWeb("http://app.reader.example");
                web.setTitle("小书库，一个免费看书的app");//标题
                web.setThumb(image);  //缩略图
                web.setDescription(getString(R.string.share_text));//描述
                new ShareAction(hostActivity).withMedia(web).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }

                            @Override
                            public void onResult(SHARE_MEDIA share_media) {
                                Toast.makeText(hostActivity, "成功了", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                Toast.makeText(hostActivity, "失败" + throwable.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media) {
                                Toast.makeText(hostActivity, "取消了", Toast.LENGTH_LONG).show();

                            }
                        }).open();
                break;
            }

            case R.id.line_report: {
                // Opens the community page built from the COMMUNITY_ZONE_URL template with
                // argument "3".
                WebViewActivity.start(hostActivity, AppConfig.getInstance().formatUrl("COMMUNITY_ZONE_URL", "3"));
                break;
            }
            case R.id.line_setting: {

                // The settings update tip is dismissed before settings opens, so refreshBadges no
                // longer shows it if shouldShowInSetting follows that dismissal.
                UpdateManager.getInstance(getActivity()).dismissTip("update_show_in_setting");
                TaskUtils.startActivity(hostActivity, SettingActivity.class);
                break;
            }

            // 收藏列表
            case R.id.line_collect: {
                // The three community rows share the COMMUNITY_DETAIL_URL template and differ in
                // the page name and the last-viewed timestamp they pass.
                String myFavoriteUrl = AppConfig.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL", "favorite", UserInfoManager.getInstance().getLastViewCollectTimestamp());
                WebViewActivity.start(hostActivity, myFavoriteUrl);
                break;
            }
            case R.id.line_post: {
                int ts = UserInfoManager.getInstance().getLastViewPostTimestamp();
                WebViewActivity.start(hostActivity, AppConfig.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL", "myPost", ts));
                break;
            }
            // 等级
            case R.id.line_level: {
                TaskUtils.startActivity(hostActivity, PersonalLevelActivity.class);
                break;
            }
            case R.id.line_message: {
                int ts = UserInfoManager.getInstance().getLastViewMsgTimestamp();
                WebViewActivity.start(hostActivity, AppConfig.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL", "message", ts));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker helper and the share library both need this call to get their results back
        // from activities they started.
        panelHelper.onActivityResult(requestCode, resultCode, data);

        UMShareAPI.get(hostActivity ).onActivityResult(requestCode, resultCode, data);
    }

    private void initStatistics() {
        // Old tiles are cleared first, because this runs on every onResume and would otherwise add
        // duplicates.
        statisticLayout.removeAllViews();
        StatCounter sc = StatCounter.getInstance();

        // 添加label:数字
        String values[] = getResources().getStringArray(R.array.statistic_items);
        int keyLen = statisticKeys.length;
        int len = values.length;
        for (int i = 0; i < keyLen; i++) {
            String k = statisticKeys[i];
            // If the label array is shorter than the key list, the raw key is used. With three
            // labels, index 4 shows "static-item-favor".
            String label = (i < len) ? values[i] : k;
            int v = sc.getCounter(k);

            StatisticView view = new StatisticView(hostActivity, label, v);
            statisticLayout.addView(view);
        }


    }

    /**
     * Each row is null-checked because this method is public and may be called before onCreateView
     * has bound the views.
     */
    public void refreshBadges() {
        if (settingLayout != null) {
            if (UpdateManager.getInstance(getActivity()).shouldShowInSetting()) {
                settingLayout.show();
            } else {
                settingLayout.hide();
            }
        }
        if (collectLayout != null ){
            if (UserInfoManager.getInstance().getCollectNewNum()>0){
                collectLayout.show();
            }else{
                collectLayout.hide();
            }
        }
        if (postLayout != null ){
            int tmpPostNum = UserInfoManager.getInstance().getPostNewNum();
            if (tmpPostNum > 0) {
                // The post badge is capped: 5 shows "5", 9 shows "9" and 12 shows "9+". Zero or
                // less clears the text and hides the row's badge.
                if (tmpPostNum <= 9) {
                    postLayout.setEndText(String.valueOf(tmpPostNum));
                } else {
                    postLayout.setEndText("9+");
                }
                postLayout.show();
            } else {
                postLayout.setEndText(null);
                postLayout.hide();
            }
        }
        if(messageLayout != null) {
            // Unlike posts, the message count is shown uncapped. For example, 15 shows "15".
            int tmpMsgNum = UserInfoManager.getInstance().getPostMsgNum();
            if (tmpMsgNum>0){
                messageLayout.setEndText(String.valueOf(tmpMsgNum));
                messageLayout.show();
            }else{
                messageLayout.setEndText(null);
                messageLayout.hide();
            }
        }

    }

    public void refreshLoginState() {

        // The panel shows a fresh account from UserInfoManager, and the head image is registered
        // with onClick. Logging out hides the level, favourites, posts and messages rows.
        if (userInfo.isLoggedIn()) {

            // 登录态
            personalPanel.bindUser(UserInfoManager.getInstance().getUserInfo());
            personalPanel.getHeadImageView().setOnClickListener(this);
            levelLayout.setVisibility(View.VISIBLE);
            collectLayout.setVisibility(View.VISIBLE);
            postLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            // The list row stays hidden whether or not the user is logged in.
            listLayout.setVisibility(View.GONE);

        } else {
            // 未登录
            personalPanel.setNoLogin();

            levelLayout.setVisibility(View.GONE);
            collectLayout.setVisibility(View.GONE);
            postLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.GONE);

        }
    }
}
