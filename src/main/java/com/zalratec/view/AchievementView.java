/*
 * Holds a name and a description TextView and sets their text; its protected constructor passes a
 * null context to LinearLayout.
 */
package com.zalratec.view;

import android.widget.LinearLayout;
import android.widget.TextView;

public class AchievementView extends LinearLayout {
    private TextView nameView;
    private TextView descView;

    public void setDesc(String desc) {
        descView.setText(desc);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    protected AchievementView() {
        super(null);
    }
}
