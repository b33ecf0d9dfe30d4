/*
 * Alert dialog with a title, a scrollable message and up to three buttons, all bound in the
 * constructor from the dialog_message layout. The theme is chosen once, from the night setting at
 * construction time. Each button setter sets the button's text and makes the button and the button
 * bar visible. Its click runs the caller's listener if one is given and then always dismisses.
 */
package unnamed;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.suku.book.R;

public class MessageDialog extends BaseDialog
{

    private static final String TAG = "hq";

    private TextView titleView, negativeButton, neutralButton, confirmButton;
    private TextView messageView;
    private View buttonsBar;
    

    public MessageDialog(Context context)
    {
        // Night reading mode picks CustomDialogNight, otherwise CustomDialog; an existing instance
        // keeps this choice even if the setting changes later.
        super(context, ReadSettings.getInstance().isNightTheme()?R.style.CustomDialogNight:R.style.CustomDialog);
        // Views are bound here, so setters work right after construction and before show().
        initViews();
    }

    private void initViews()
    {
        // Set before setContentView, as window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        
         titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        // A long message scrolls inside its TextView instead of growing the dialog.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        // Confirm, neutral and negative map to recharge_finish, button3 and button2 in the layout.
        confirmButton = (TextView) findViewById(R.id.recharge_finish);
        neutralButton = (TextView) findViewById(R.id.button3);
        negativeButton = (TextView) findViewById(R.id.button2);
        
        buttonsBar = findViewById(R.id.buttons_bar);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void setTitle(int resId)
    {
        titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence text)
    {
        titleView.setText(text);
    }

    public void setMessage(int resId)
    {
        messageView.setText(resId);
    }

    public void setMessage(CharSequence message)
    {
        messageView.setText(message);
    }

    /**
     * The text and resource overloads wire the same click behaviour; only the way the label is
     * given differs.
     */
    public void setConfirmButton(CharSequence text, final View.OnClickListener listener)
    {
        confirmButton.setText(text);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs while the dialog is still showing, and dismiss follows even
                // when the listener is null.
                if (listener != null)
                {
                    listener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    public void setConfirmButton(int resId,  final View.OnClickListener listener)
    {
        confirmButton.setText(resId);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    public void setNegativeButton(CharSequence text,  final View.OnClickListener listener)
    {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        negativeButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Changes only the negative button's text color to black, keeping the text and listener
     * already set.
     */
    public void applyNegativeButtonStyle()
    {
        negativeButton.setTextColor(getContext().getResources().getColor(R.color.black));
    }
    
    
    /**
     * A null listener gives a plain close button, which is how DialogUtils sets up cancel.
     */
    public void setNegativeButton(int resId,  final View.OnClickListener listener)
    {
        negativeButton.setText(resId);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        negativeButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * The neutral button behaves the same way: the listener, if any, runs first and the dialog
     * then dismisses.
     */
    public void setNeutralButton(int resId,  final View.OnClickListener listener)
    {
        neutralButton.setText(resId);
        neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });        
        neutralButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }
    
   
}
