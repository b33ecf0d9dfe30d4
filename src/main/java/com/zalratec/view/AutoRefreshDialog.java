/*
 * Shows a full-width panel anchored to the bottom of the screen that lets the reader step the
 * auto-refresh speed between 1 and 20. Each change is written straight to ReadSettings and shown
 * in the label. show fills the label from the stored speed and then calls the listener's onShow.
 * The exit button calls onExit2 before dismissing, and onStop reports onHide2.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.suku.book.R;

import unnamed.Analytics;
import unnamed.ReadSettings;

public class AutoRefreshDialog extends Dialog {

    private AutoRefreshListener listener = null;
    private TextView speedView;
    private String speedLabel;

    public AutoRefreshDialog(Context context) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialog_auto_refresh);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        // The edited attributes only take effect once they are passed back here. The width fills
        // the screen and the panel sits at the bottom.
        onWindowAttributesChanged(lp);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        dialogWindow.setWindowAnimations(R.style.BottomPopupAnimation);
        setCanceledOnTouchOutside(true);
        this.speedLabel = context.getString(R.string.auto_refresh_speed);
        speedView = (TextView)findViewById(R.id.text_view_speed);
        findViewById(R.id.text_view_decelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int curSpeed = ReadSettings.getInstance().getRefreshSpeed();
                // The lower bound is 1, so a click at speed 1 changes nothing and logs no event.
                // Example: speed 5 becomes 4, and the label reads speedLabel followed by "4".
                if (curSpeed > 1) {
                    --curSpeed;
                    ReadSettings.getInstance().setRefreshSpeed(curSpeed);
                    speedView.setText(speedLabel + curSpeed);
                    Analytics.onEvent(AutoRefreshDialog.this.getContext(), "yuedu017");
                }
            }
        });

        findViewById(R.id.text_view_accelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int curSpeed = ReadSettings.getInstance().getRefreshSpeed();
                // The upper bound is 20, so a click at 20 changes nothing and logs no event.
                if (curSpeed < 20) {
                    ++curSpeed;
                    ReadSettings.getInstance().setRefreshSpeed(curSpeed);
                    speedView.setText(speedLabel + curSpeed);
                    Analytics.onEvent(AutoRefreshDialog.this.getContext(), "yuedu016");
                }
            }
        });

        findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so setListener must be called before the exit
                // button can be pressed.
                listener.onExit2();
                dismiss();
            }
        });
    }

    public void setListener(AutoRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStop() {
        if(this.listener != null) {
            this.listener.onHide2();
        }
    }

    @Override
    public void show() {
        // Calls made while the dialog is already showing are ignored, so the label refresh and
        // onShow run once per opening. The label is rebuilt from ReadSettings each time, so it
        // reflects the stored speed even if that speed changed while the dialog was closed.
        if(!isShowing()) {
            super.show();
            if(this.speedView != null) {
                this.speedView.setText(this.speedLabel + ReadSettings.getInstance().getRefreshSpeed());
            }
            if(this.listener != null) {
                this.listener.onShow();
            }
        }
    }

    public interface AutoRefreshListener {
        void onShow();

        void onHide2();

        void onExit2();
    }
}
