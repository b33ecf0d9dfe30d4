/*
 * Binds a view so that a click tells the bound reading activity to enter auto refresh and then
 * calls its onDataLoaded, doing nothing when no activity is bound.
 */
package com.zalratec.activity.readview;

import android.view.View;

/**
 * 刷新按钮and重新加载
 *
 */
public class ReadViewActionBinder {
	private View clickView;
	private BaseReadViewActivity activity;

	public void bind(View view,BaseReadViewActivity activity) {
		this.clickView = view;
		this.activity = activity;
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReadViewActionBinder.this.activity!=null) {
					ReadViewActionBinder.this.activity.enterAutoRefresh();
					ReadViewActionBinder.this.activity.onDataLoaded();
				}
            }
        });
	}

	/**
	 * 解除绑定
	 */
	public void unbind() {

	}
}
