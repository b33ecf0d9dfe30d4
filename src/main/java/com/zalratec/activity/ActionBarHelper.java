/*
 * Sets up the action-bar header in an activity's layout: it puts the given title in the header's
 * text view and makes the left image button finish the activity. Nothing happens if the layout has
 * no R.id.actionbar_head view.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.suku.book.R;

public class ActionBarHelper {
    public static void bindActionBar(final Activity activity, String titleString) {
        View actionbarView = activity.findViewById(R.id.actionbar_head);
        // Only the header lookup is null-checked. Once the header exists, its title view and left
        // button must exist inside it.
        if (actionbarView != null) {
            TextView title = (TextView) actionbarView.findViewById(R.id.actionbar_content);
            title.setText(titleString);

            ImageButton left = (ImageButton) actionbarView.findViewById(R.id.actionbar_imagebutton_left);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }
    }
}
