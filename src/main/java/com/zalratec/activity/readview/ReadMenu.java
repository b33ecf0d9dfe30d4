/*
 * Contract for a reading-screen menu: binding it to a container, showing, hiding and releasing it,
 * switching to the content toolbar or the download panels, and reporting download progress. It
 * also covers title, brightness, font-mode and float-mode state, plus a numeric menu type.
 */
package com.zalratec.activity.readview;

import android.view.ViewGroup;

import unnamed.Job;

public interface ReadMenu {

    void bindContainer(ViewGroup container);

    void refresh();

    void show();
    void hide();
    void release();

    void showContentToolbar();
    void showDownloadingView();
    void hideDownloadingView();
    void updateDownloadProgress(int progress, Job.JobState state);
    void showPrepareDownloading();

    void setFontMode(boolean sys);
    void setTitle(String title);

    String getTitle();
    void setSystemBrightnessSelected(boolean select);
    void setFloatModeVisible(boolean visible);
    void hideFloatMode();

    int getMenuType();
}
