/*
 * Single-field text dialog whose views are built in the constructor, so title, hint and buttons
 * can be set before show(). Text is submitted either from the confirm button or from the
 * keyboard's Done action. Both paths ignore empty input and hand the text to the InputListener
 * stored by setConfirmButton. The dialog closes only when onSubmit returns true or no listener is
 * set. The button bar appears once a button setter is called.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.suku.book.R;

public class InputDialog extends BaseDialog
{
    private static final String TAG = MessageDialog.class.getName();

    private TextView titleView, cancelButton, extraButton, confirmButton;
    private View buttonsBar;
    private EditText inputField;
    
    private InputListener inputListener;

    public InputDialog(Context context)
    {
        super(context, R.style.CustomDialog);
        // Runs in the constructor, so every view field is set before any setter can be called.
        initViews();
    }

    private void initViews()
    {
        // Must come before setContentView, which is when window features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);

         titleView = (TextView) findViewById(R.id.title);
        inputField = (EditText) findViewById(R.id.message);
        // Lets long text scroll inside the field.
        inputField.setMovementMethod(ScrollingMovementMethod.getInstance());
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is handled here. Returning true consumes it; returning
                // false for any other action leaves it to the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Empty text is consumed without calling the listener or closing the dialog.
                    if (TextUtils.isEmpty(inputField.getText().toString()))
                    {
                        // do nothing
                        return true;
                    }
                    if (inputListener != null)
                    {
                        // A false result from onSubmit, for example a rejected name, keeps the
                        // dialog open.
                        if (!inputListener.onSubmit(inputField.getText().toString()))
                        {
                            return true;
                        }
                    }
                    InputDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        confirmButton = (TextView) findViewById(R.id.recharge_finish);
        extraButton = (TextView) findViewById(R.id.button3);
        cancelButton = (TextView) findViewById(R.id.button2);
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
    
    public void setHint(int resId)
    {
        inputField.setHint(resId);
    }

    public void setConfirmButton(int resId, InputListener l)
    {
        confirmButton.setText(resId);
        // The same field serves the Done action, so without this call, pressing Done with text
        // simply closes the dialog.
        inputListener = l;
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(TextUtils.isEmpty(inputField.getText())) {
                    return;
                }
                if (inputListener != null)
                {
                    if (!inputListener.onSubmit(inputField.getText().toString()))
                    {
                        return;
                    }
                }
                InputDialog.this.dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void setCancelButton(int resId, final View.OnClickListener listener)
    {
        cancelButton.setText(resId);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cancel listener runs first, and the dialog closes whether or not one was
                // given.
                if (listener != null)
                {
                    listener.onClick(v);
                }
                InputDialog.this.dismiss();
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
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
    
    /**
     * Return true to accept the text and let the dialog close, or false to keep it open.
     */
    static interface InputListener
    {
        boolean onSubmit(String text);
    }
}
