/*
 * Builds the discovery tab from a layout of LineLayout rows. Each navigation row carries an
 * analytics event id in its tag and opens a screen through bindNavigation, and the nearby-readers
 * row first asks once about location. Top-list rows open BookListActivity with a title and query
 * chosen by row id. Up to three game rows are filled from AdConfigManager slots 0, 1 and 2 and
 * open their URL in an outside browser, and a row with no config is hidden. Several rows are
 * hidden at the end of onCreateView after their setup.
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

import com.zalratec.control.ConfigManager;
import com.zalratec.widget.LineLayout;
import com.zalratec.widget.MessageDialog;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.AdConfigManager;
import unnamed.ConfigProto;
import unnamed.Analytics;

public class DiscoveryFragment extends Fragment {

    private LineLayout searchLayout;
    private LineLayout topListLayout;
    private LineLayout categoryLayout;
    private LineLayout recommendationLayout;
    private LineLayout voteLayout;
    private LineLayout discoverLayout;
    
    /**
     * Captured in onCreate and used by the click handlers to start screens and show dialogs, so
     * onCreate must run before any click.
     */
    private Activity hostActivity;
	
	/**
	 * Always returns false; no state is consulted.
	 */
	public static boolean isLocationReady() {
		return false;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
    }

    /**
     * A click does anything only when the clicked view is a LineLayout, whose String tag doubles
     * as the analytics event id.
     */
    private void bindNavigation(View container, final Class<?> target) {
    	container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (v instanceof LineLayout) {
            		String tag = (String) v.getTag();
            		// The nearby row shows the location request until it has been accepted once.
            		// Accepting records that and opens the screen, and no analytics event is sent
            		// on this path.
            		if ("faxian005".equals(tag) && !ConfigManager.isLocationPromptShown()) {
            			MessageDialog dialog = new MessageDialog(hostActivity);
						dialog.setTitle(R.string.alert_title);
						dialog.setMessage(R.string.shelf_location_request_msg);
						dialog.setConfirmButton(R.string.shelf_location_request_positive, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ConfigManager.markLocationPromptShown();
								TaskUtils.startActivity(hostActivity, target);
							}
						});
						dialog.show();
            		} else {
            			// Every other row, and the nearby row once the prompt has been accepted,
            			// opens at once and logs its tag as an event.
            			TaskUtils.startActivity(hostActivity, target);
						Analytics.onEvent(getActivity(), tag);
            		}
            	}
			}
		});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment's container adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_discovery, container, false);
        
    	searchLayout = (LineLayout) v.findViewById(R.id.line_search);
        searchLayout.setTag("faxian001");
    	bindNavigation(searchLayout, SearchActivity.class);

        topListLayout = (LineLayout) v.findViewById(R.id.line_top_list);
        topListLayout.setTag("faxian002");
        bindNavigation(topListLayout, TopListActivityV2.class);

        categoryLayout = (LineLayout) v.findViewById(R.id.line_book_category);
        categoryLayout.setTag("faxian003");
        bindNavigation(categoryLayout, BookCategoryActivityV2.class);

        recommendationLayout = (LineLayout) v.findViewById(R.id.line_recommendation);
        recommendationLayout.setTag("faxian004");
        bindNavigation(recommendationLayout, RecommendationActivity.class);

        voteLayout = (LineLayout) v.findViewById(R.id.line_vote);
        voteLayout.setTag("faxian006");
        bindNavigation(voteLayout, VoteActivity.class);

        // readers nearby: the "faxian005" row, which asks for the location once (bindNavigation)
        LineLayout nearbyLayout = (LineLayout) v.findViewById(R.id.line_nearby);
        // The tag must be exactly "faxian005" for bindNavigation to show the location prompt.
        nearbyLayout.setTag("faxian005");
        bindNavigation(nearbyLayout, NearbyActivity.class);
        
        discoverLayout = (LineLayout) v.findViewById(R.id.line_discover);
        discoverLayout.setTag("faxian007");
        bindNavigation(discoverLayout, DiscoverActivity.class);

        // Listener of Top-List buttons
        View.OnClickListener onTopListButtonClickListener = new View.OnClickListener() {
            // Picks the list title and query key by row id and passes them in a Bundle under the
            // "bundle" extra; an unknown id sends an empty bundle.
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(hostActivity,
                        BookListActivity.class);
                Bundle bundle = new Bundle();
                switch (view.getId()) {
                    case R.id.line_top_list_allvisit:
                        bundle.putString("name", "热书排行榜");
                        bundle.putString("query", "rsb");
                        break;

                    case R.id.line_top_list_vote:
                        bundle.putString("name", "推荐排行榜");
                        bundle.putString("query", "votenum");
                        break;

                    case R.id.line_top_list_mark:
                        bundle.putString("name", "收藏排行榜");
                        bundle.putString("query", "marknum");
                        break;

                    case R.id.line_top_list_qb: // 热完结
                        bundle.putString("name", "完结排行榜");
                        bundle.putString("query", "rsqb");
                        break;

                    case R.id.line_top_list_jingdian:
                        bundle.putString("name", "玄幻经典榜");
                        bundle.putString("query", "jingdian");
                        break;

                    default: // other button
                        break;
                }
                intent.putExtra("bundle", bundle);
                hostActivity.startActivity(intent);
            }
        };

        // The five top-list rows share one listener and the same tag, so the row id, not the tag,
        // chooses the list.
        LineLayout lineLayout = (LineLayout) v.findViewById(R.id.line_top_list_allvisit);
        lineLayout.setTag("faxian003");
        lineLayout.setOnClickListener(onTopListButtonClickListener);
        
        lineLayout = (LineLayout) v.findViewById(R.id.line_top_list_vote);
        lineLayout.setTag("faxian003");
        lineLayout.setOnClickListener(onTopListButtonClickListener);
        
        lineLayout = (LineLayout) v.findViewById(R.id.line_top_list_mark);
        lineLayout.setTag("faxian003");
        lineLayout.setOnClickListener(onTopListButtonClickListener);
        
        lineLayout = (LineLayout) v.findViewById(R.id.line_top_list_qb);
        lineLayout.setTag("faxian003");
        lineLayout.setOnClickListener(onTopListButtonClickListener);
        
        // 玄幻经典榜
        lineLayout = (LineLayout) v.findViewById(R.id.line_top_list_jingdian);
        lineLayout.setTag("faxian003");
        lineLayout.setOnClickListener(onTopListButtonClickListener);

        // 游戏入口在内置页面打开（未被使用）
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.line_game_1:
                        WebViewAdsActivity.start(hostActivity, (String) view.getTag());
                        return;
                    case R.id.line_game_2:
                        WebViewActivity.start(hostActivity, (String) view.getTag());
                        break;
                    case R.id.line_game_more:
                        WebViewActivity.start(hostActivity, (String) view.getTag());
                        break;
                    default:
                        break;
                }
            }
        };

        // 用外部浏览器打开tag中的链接
        View.OnClickListener gameBrowserListener = new View.OnClickListener() {
            // Opens the row's tag as a URL with ACTION_VIEW; any exception from parsing or
            // starting the activity is swallowed, so a bad or missing link does nothing.
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse((String) view.getTag());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    // 无法打开的链接直接忽略
                }
            }
        };

        // Slot 0 fills the first game row with its name, info text and URL tag, and refresh is
        // called after the text changes. An icon is set only when the config has one and a local
        // path for it is found.
        LineLayout game1 = (LineLayout) v.findViewById(R.id.line_game_1);
        ConfigProto.CategoryTag gameItem1 = AdConfigManager.getInstance().getAdConfig(0);
        if (gameItem1 != null) {
            game1.setText(gameItem1.getItemname());
            game1.setEndText(gameItem1.getIteminfo());
            game1.setTag(gameItem1.getItemurl());
            game1.setOnClickListener(gameBrowserListener);
            game1.refresh();
            if (gameItem1.hasItemico()) {
                String path = AdConfigManager.getInstance().getAdPath(gameItem1.getItemico());
                if (path != null) {
                    game1.setIconBackground(Drawable.createFromPath(path));
                }
            }
        } else {
            // With no config for the slot, the row is hidden.
            game1.setVisibility(View.GONE);
        }

        // Slot 1 fills the second game row in the same way.
        LineLayout game2 = (LineLayout) v.findViewById(R.id.line_game_2);
        ConfigProto.CategoryTag gameItem2 = AdConfigManager.getInstance().getAdConfig(1);
        if (gameItem2 != null) {
            game2.setText(gameItem2.getItemname());
            game2.setEndText(gameItem2.getIteminfo());
            game2.setTag(gameItem2.getItemurl());
            game2.setOnClickListener(gameBrowserListener);
            game2.refresh();
            if (gameItem2.hasItemico()) {
                String path = AdConfigManager.getInstance().getAdPath(gameItem2.getItemico());
                if (path != null) {
                    game2.setIconBackground(Drawable.createFromPath(path));
                }
            }
        } else {
            game2.setVisibility(View.GONE);
        }

        // 更多：优先使用配置的更多链接，否则使用第三个广告配置
        LineLayout gamemore = (LineLayout) v.findViewById(R.id.line_game_more);
        // A non-empty configured more-URL takes precedence, giving the row a fixed end text while
        // keeping the layout's own title and icon.
        String moreUrl = AdConfigManager.getInstance().getMoreUrl();
        if (moreUrl != null && !moreUrl.isEmpty()) {
            gamemore.setTag(moreUrl);
            gamemore.setOnClickListener(gameBrowserListener);
            gamemore.setEndText("点开即玩 ");
            gamemore.refresh();
        } else {
            // Without a more-URL, slot 2 is used only when it exists and has a non-empty name;
            // otherwise the row is hidden.
            ConfigProto.CategoryTag gameItem3 = AdConfigManager.getInstance().getAdConfig(2);
            if (gameItem3 != null && !gameItem3.getItemname().isEmpty()) {
                gamemore.setText(gameItem3.getItemname());
                gamemore.setEndText(gameItem3.getIteminfo());
                gamemore.setTag(gameItem3.getItemurl());
                gamemore.setOnClickListener(gameBrowserListener);
                gamemore.refresh();
                if (gameItem3.hasItemico()) {
                    String path = AdConfigManager.getInstance().getAdPath(gameItem3.getItemico());
                    if (path != null) {
                        gamemore.setIconBackground(Drawable.createFromPath(path));
                    }
                }
            } else {
                gamemore.setVisibility(View.GONE);
            }
        }

        // These rows are hidden after their listeners are set; at this point lineLayout still
        // refers to the last row assigned, the 玄幻经典榜 row.
        topListLayout.setVisibility(View.GONE);

        voteLayout.setVisibility(View.GONE);
        recommendationLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
