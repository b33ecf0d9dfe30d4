/*
 * Shows a community page in a NovelWebView, loading the full URL that AppConfig builds for the
 * NEW_COMMUNITY_URL key. On the first load error it switches once to the bundled index.min.html
 * asset. The inflated view and web view are kept across onCreateView calls, so the page is loaded
 * only once.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.web.NovelWebView;
import com.suku.book.R;

import unnamed.AppConfig;
import unnamed.LogUtil;

public class CommunityFragment extends Fragment {
    /**
     * Set on the first load error. Because later errors see it set, an error from the local page
     * cannot trigger another reload.
     */
    private boolean localLoaded = false;
    private NovelWebView webView = null;
    /**
     * Kept across onCreateView calls so the web page is not reloaded each time the view is
     * recreated.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_community, container, false);
            webView = (NovelWebView) rootView.findViewById(R.id.web_view);
            webView.setListener(new NovelWebView.WebViewListener() {
                @Override
                public void onLoadError(int errorCode, String description, String failingUrl) {
                    if (!localLoaded) {
                        localLoaded = true;

                        LogUtil.debug("community", "load local community");
                        webView.loadUrl("file:///android_asset/index.min.html");
                    }
                }
            });

            LogUtil.debug("community", "load community");
            webView.loadUrl(AppConfig.getInstance().getFullUrl("NEW_COMMUNITY_URL"));
        } else {
            // A reused view may still be attached to its previous container and has to be detached
            // before it can be added again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
