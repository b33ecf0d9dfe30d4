/*
 * Shows a four-digit PIN dialog with a ten-key pad and runs in one of two modes: it either checks
 * an existing password, or sets a new one that must be typed twice. Subclasses supply storage
 * through hasPassword, checkPassword and savePassword, and show4 picks the mode from hasPassword.
 * The click listener passes each digit to onDigitPressed, which builds firstInput or secondInput,
 * with pressCount as the position. The touch listener puts a star in digitViews[pressCount] on
 * finger-up; it runs before the click, so the star lands in the slot the coming digit fills. The
 * callback gets onSuccess after a match and onCancel on quit.
 */
package com.zalratec.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.suku.book.R;

import unnamed.BaseDialog;
import unnamed.LogUtil;

public abstract class PasswordDialog {

    public interface PasswordCallback{
        void onCancel();
        void onSuccess();
    }

    /**
     * Must equal the length of buttonIds, because the constructor and onDigitPressed index that
     * array up to this count.
     */
    final int buttonCount = 10;

    private Dialog dialog;
    TextView clearButton = null;
    TextView quitButton = null;
    Button[] numberButtons;
    PasswordCallback callback = null;
    boolean digitPressed = false;
    Context context = null;
    boolean settingPassword = false;
    StringBuilder firstInput = null;

    int downX = 0;
    int downY = 0;

    /**
     * Number of digits typed for the current entry, from 0 to 3; it drops back to 0 once the
     * fourth digit is handled.
     */
    int pressCount = 0;
    /**
     * True only in set mode while the second, confirming entry is being typed.
     */
    boolean confirming = false;
    StringBuilder secondInput = null;

    /**
     * Position i holds the button for digit i, and onDigitPressed turns a clicked id back into its
     * digit by this order.
     */
    private int[] buttonIds = {
            R.id.btn_password_0,
            R.id.btn_password_1,
            R.id.btn_password_2,
            R.id.btn_password_3,
            R.id.btn_password_4,
            R.id.btn_password_5,
            R.id.btn_password_6,
            R.id.btn_password_7,
            R.id.btn_password_8,
            R.id.btn_password_9
    };

    private int[] digitViewIds = {
            R.id.tv_num_1,
            R.id.tv_num_2,
            R.id.tv_num_3,
            R.id.tv_num_4
    };
    /**
     * Must equal the length of digitViewIds and the four cases in onDigitPressed.
     */
    final int passwordLength = 4;
    TextView digitViews[];
    TextView titleView = null;

    PasswordClickListener clickListener = null;
    PasswordTouchListener touchListener = null;

    public PasswordDialog(Context context){
        this.context = context;
        // Views are looked up through the dialog window after setContentView, so every id must
        // exist in dialog_password or the later calls on a null view will throw.
        dialog = new BaseDialog(context, R.style.OperatorBookDialog);
        dialog.setContentView(R.layout.dialog_password);
        Window window = dialog.getWindow();

        digitViews = new TextView[passwordLength];
        for(int i=0;i<passwordLength;i++){
            digitViews[i] = (TextView)window.findViewById(digitViewIds[i]);
        }

        clickListener = new PasswordClickListener();
        touchListener = new PasswordTouchListener();

        quitButton = (TextView)window.findViewById(R.id.btn_password_quit);
        clearButton = (TextView)window.findViewById(R.id.btn_password_clear);
        quitButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);

        numberButtons = new Button[buttonCount];
        for(int i=0;i<buttonCount;i++){
            numberButtons[i] = (Button) window.findViewById(buttonIds[i]);
            numberButtons[i].setOnClickListener(clickListener);
            numberButtons[i].setOnTouchListener(touchListener);
        }

        titleView = (TextView) window.findViewById(R.id.text_dialog_password_title);
    }

    protected abstract boolean hasPassword();
    protected abstract boolean checkPassword(String pwd);
    protected abstract void savePassword(String pwd);


    /**
     * reset runs first, so digits and stars left from an earlier showing are cleared before the
     * mode and title are chosen.
     */
    public void show4(){
        reset();
        if(hasPassword()){
            settingPassword = false;
            titleView.setText(context.getString(R.string.password_window_login_hint));
        }else{
            settingPassword = true;
            titleView.setText(context.getString(R.string.password_window_first_set_hint));
        }
        dialog.show();
    }

    public void hide(){
        dialog.hide();
    }

    public void setCallback(PasswordCallback cb){
        callback = cb;
    }

    /**
     * Used both when showing and by the clear button. Because confirming is set to false, the next
     * digits in set mode start a fresh first entry again.
     */
    private void reset(){
        confirming = false;
        pressCount = 0;
        if(firstInput != null){
            firstInput.delete(0, firstInput.length());
        }
        if(secondInput != null){
            secondInput.delete(0, secondInput.length());
        }
        for(int i=0;i<passwordLength;i++){
            digitViews[i].setText("");
        }
    }

    private void onDigitPressed(int id){
        // Falls back to digit 0 if the id is not in buttonIds.
        int num = 0;
        for(int i=0;i<buttonCount;i++){
            if(buttonIds[i] == id){
                num = i;
                break;
            }
        }
        LogUtil.error("debug","press_num:"+pressCount);
        if(!settingPassword){
            // 通过
            switch (pressCount){
                case 0:
                    firstInput = new StringBuilder();
                    firstInput.append(num);
                    pressCount++;
                    break;
                case 1:
                    firstInput.append(num);
                    pressCount++;
                    break;
                case 2:
                    firstInput.append(num);
                    pressCount++;
                    break;
                case 3:
                    firstInput.append(num);
                    pressCount=0;
                    // On a match the callback runs before the dialog hides. On a mismatch a toast
                    // is shown and reset clears the stars so the user can retry.
                    if(checkPassword(firstInput.toString())){
                        if(callback != null){
                            callback.onSuccess();
                        }
                        hide();
                    }else{
                        Toast.makeText(context, context.getString(R.string.password_window_login_fail_hint), Toast.LENGTH_SHORT).show();
                        reset();
                    }
                    break;
            }
        }else{
            // 设置密码
            if(confirming){
                switch (pressCount){
                    case 0:
                        secondInput = new StringBuilder();
                        secondInput.append(num);
                        pressCount++;
                        break;
                    case 1:
                        secondInput.append(num);
                        pressCount++;
                        break;
                    case 2:
                        secondInput.append(num);
                        pressCount++;
                        break;
                    case 3:
                        secondInput.append(num);
                        pressCount = 0;
                        confirming = false;
                        // The second entry must match the first exactly before savePassword is
                        // called. On a mismatch, reset sends the user back to typing the first
                        // entry.
                        if(secondInput.toString().equals(firstInput.toString())){
                            savePassword(secondInput.toString());
                            if(callback != null){
                                callback.onSuccess();
                            }
                            hide();
                        }else{
                            reset();
                            Toast.makeText(context, context.getString(R.string.password_window_second_error_hint), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }else{
                switch (pressCount){
                    case 0:
                        firstInput = new StringBuilder();
                        firstInput.append(num);
                        pressCount++;
                        break;
                    case 1:
                        firstInput.append(num);
                        pressCount++;
                        break;
                    case 2:
                        firstInput.append(num);
                        pressCount++;
                        break;
                    case 3:
                        firstInput.append(num);
                        pressCount = 0;
                        // Moves to the confirm step; the stars are cleared, but firstInput is kept
                        // for the comparison.
                        confirming = true;
                        titleView.setText(context.getString(R.string.password_window_second_set_hint));
                        for(int i=0;i<passwordLength;i++){
                            digitViews[i].setText("");
                        }
                        break;
                }
            }

        }
    }

    private class PasswordClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_password_0:
                case R.id.btn_password_1:
                case R.id.btn_password_2:
                case R.id.btn_password_3:
                case R.id.btn_password_4:
                case R.id.btn_password_5:
                case R.id.btn_password_6:
                case R.id.btn_password_7:
                case R.id.btn_password_8:
                case R.id.btn_password_9:
                    onDigitPressed(view.getId());
                    digitPressed = true;
                    break;
                // Hides first and then reports onCancel, so a callback that shows the dialog again
                // is not undone.
                case R.id.btn_password_quit:
                    hide();
                    if(callback != null){
                        callback.onCancel();
                    }
                    break;
                case R.id.btn_password_clear:
                    reset();
                    break;
            }
        }
    }

    private class PasswordTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only DOWN and UP change state; the other actions are only logged.
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.error("debug", "cancel");
                    break;
                case MotionEvent.ACTION_DOWN:
                    LogUtil.error("debug","down");
                    digitPressed = false;
                    downX = (int)motionEvent.getX();
                    downY = (int) motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    LogUtil.error("debug", "move");
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    LogUtil.error("debug", "outside");
                    break;
                case MotionEvent.ACTION_UP:
                    int moveX =(int) motionEvent.getX();
                    int moveY =(int) motionEvent.getY();
                    // A star is added only if the finger moved less than 50 pixels on each axis
                    // between down and up. For example, down at (20,30) and up at (60,35) gives dx
                    // 40 and dy 5, so a star is drawn.
                    if((Math.abs(moveX-downX)< 50) && (Math.abs(moveY-downY)<50)){
                        digitViews[pressCount].setText("*");
                    }
                    LogUtil.error("debug", "up");
                    break;
                default:
                    LogUtil.error("debug","other:"+motionEvent.getAction());
                    break;
            }
            // Returning false leaves the event to the button, so its click listener still fires
            // after this.
            return false;
        }
    }
}
