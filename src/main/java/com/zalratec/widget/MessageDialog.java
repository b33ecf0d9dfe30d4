/*
 * Shows a title, a scrollable message and up to two buttons in a dialog with a transparent window
 * background. The constructor looks up all views once, so the setters work any time after
 * construction. Each button setter installs a wrapper that calls the caller's listener, if one is
 * given, and then dismisses the dialog; the setter also makes the button and the buttons bar
 * visible.
 */
package com.zalratec.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.suku.book.R;

public class MessageDialog extends Dialog {

    private static final String TAG = "com.zalratec.widget.MessageDialog";
    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;
    private TextView button2;
    private TextView button3;
    private View buttonsBar;

    public MessageDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        // ScrollingMovementMethod lets a message longer than its view scroll by touch.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        confirmButton = (TextView) findViewById(R.id.recharge_finish);
        button3 = (TextView) findViewById(R.id.button3);
        button2 = (TextView) findViewById(R.id.button2);
        buttonsBar = (View) findViewById(R.id.buttons_bar);

        // A transparent window background leaves only the layout's own shape visible.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessageResource(int messageId) {
        setMessage(messageId);
    }

    public void setConfirmButton(CharSequence text, final View.OnClickListener listener) {
        confirmButton.setText(text);
        // The wrapper always dismisses after the caller's listener runs, so a null listener gives
        // a button that simply closes the dialog.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);

    }

    public void setConfirmButton(int textId, final View.OnClickListener listener) {
        // Works like the CharSequence variant but reads the label from a string resource id.
        confirmButton.setText(textId);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        button2.setText(text);
        // The negative button follows the same order as confirm: the caller's listener runs first,
        // then the dialog dismisses.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        button2.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int textId, final View.OnClickListener listener) {
        button2.setText(textId);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        button2.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
