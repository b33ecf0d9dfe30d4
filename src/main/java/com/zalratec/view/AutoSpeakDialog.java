/*
 * Shows a full-width panel anchored to the bottom of the screen with read-aloud settings: a radio
 * group that chooses the voice role and a seek bar for speech speed. Both controls write straight
 * to ReadSettings. show copies the stored role and speed into the controls before the dialog
 * appears, then calls onShown. The exit button calls onExit when a listener is set and then
 * dismisses, and onStop reports onHide.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.suku.book.R;

import unnamed.Analytics;
import unnamed.ReadSettings;

public class AutoSpeakDialog extends Dialog {

    private SeekBar speedBar;
    private AutoSpeakListener listener = null;
    private IRadioGroup roleGroup;

    public AutoSpeakDialog(Context context) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialog_auto_speak);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        onWindowAttributesChanged(lp);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        dialogWindow.setWindowAnimations(R.style.BottomPopupAnimation);
        // While the dialog has focus, the hardware volume keys adjust AudioManager.STREAM_MUSIC
        // rather than the default stream.
        dialogWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setCanceledOnTouchOutside(true);

        this.roleGroup = (IRadioGroup)findViewById(R.id.radio_group_role_type);
        this.roleGroup.setOnCheckedChangeListener(new IRadioGroup.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(IRadioGroup group, int checkedId) {
                // Role 0 is female and role 1 is male. Any other checked id keeps the initial 0
                // and logs no event, so an unknown id stores the female role.
                int roleIndex = 0;
                switch (checkedId) {
                    case R.id.radio_role_female:
                        roleIndex = 0;
                        Analytics.onEvent(AutoSpeakDialog.this.getContext(), "yuedu023");
                        break;
                    case R.id.radio_role_male:
                        roleIndex = 1;
                        Analytics.onEvent(AutoSpeakDialog.this.getContext(), "yuedu022");
                        break;
                }
                ReadSettings.getInstance().setSpeakRole(roleIndex);
            }
        });

        int speed = ReadSettings.getInstance().getSpeakSpeed();
        this.speedBar = (SeekBar)findViewById(R.id.seek_bar_speed);
        this.speedBar.setProgress(speed);
        this.speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are stored and logged. The setProgress calls in the constructor
                // and in show report fromUser as false, so they write nothing back.
                if(fromUser) {
                    ReadSettings.getInstance().setSpeakSpeed(progress);
                    Analytics.onEvent(AutoSpeakDialog.this.getContext(), "yuedu021");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AutoSpeakDialog.this.listener != null) {
                    AutoSpeakDialog.this.listener.onExit();
                }
                dismiss();
            }
        });
    }

    public void setListener(AutoSpeakListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStop() {
        // Dialog.onStop runs on every dismissal path, including the exit button, the back key and
        // an outside touch. Pressing exit therefore reports onExit first and then onHide.
        if(this.listener != null) {
            this.listener.onHide();
        }
    }

    @Override
    public void show() {
        if(!isShowing()) {
            // The controls are synced before super.show, so the dialog never appears with stale
            // values.
            if(this.speedBar != null) {
                int speed = ReadSettings.getInstance().getSpeakSpeed();
                this.speedBar.setProgress(speed);
            }
            if(this.roleGroup != null) {
                final int[] roleIds = new int[] {
                        R.id.radio_role_female,
                        R.id.radio_role_male,
                };
                // The stored role is used as an array index, so it must be 0 or 1. Example: role 1
                // checks radio_role_male.
                this.roleGroup.checkRadioButton(roleIds[ReadSettings.getInstance().getSpeakRole()]);
            }
            super.show();
            if(this.listener != null) {
                this.listener.onShown();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public interface AutoSpeakListener {
        void onShown();

        void onExit();

        void onHide();
    }
}
