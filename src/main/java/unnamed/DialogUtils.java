/*
 * Static helpers that build and show an alert-titled dialog. Yes/no prompts use a MessageDialog
 * with confirm and cancel buttons; text prompts use an InputDialog that passes the typed text to
 * an InputListener. The shorter overloads pass false for skipWindowType, so BaseDialog applies its
 * window type when the dialog is shown.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.suku.book.R;

public class DialogUtils
{
	public static void showConfirm(final Context ctx, final String message, final android.view.View.OnClickListener listener)
	{
		showConfirm(ctx,message,listener,false);
	}
	
	public static void showConfirm(final Context ctx, final String message, final android.view.View.OnClickListener listener, boolean skipWindowType)
	{
		MessageDialog dlg = new MessageDialog(ctx);
		dlg.setTitle(R.string.alert_title);
		dlg.setMessage(message);
		// The listener runs on confirm before the dialog dismisses; cancel gets null, so that
		// button only closes the dialog.
		dlg.setConfirmButton(R.string.confirm, listener);
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.setSkipWindowType(skipWindowType);
		dlg.show();
	}
	
	public static void showConfirm(final Context ctx, final int messsageRes, final android.view.View.OnClickListener listener)
	{
		showConfirm(ctx,messsageRes,listener,false);
	}
	
    public static void showConfirm(final Context ctx, final int messageRes, final android.view.View.OnClickListener listener, boolean skipWindowType)
    {
    	MessageDialog dlg = new MessageDialog(ctx);
    	dlg.setTitle(R.string.alert_title);
    	dlg.setMessage(messageRes);
    	dlg.setConfirmButton(R.string.confirm, listener);
    	dlg.setNegativeButton(R.string.cancel, null);
    	dlg.setSkipWindowType(skipWindowType);
    	dlg.show();
    }
    
    public static void showInput(final Context ctx, final int messageRes, final InputDialog.InputListener listener)
    {
    	showInput(ctx,messageRes,listener,false);
    }
    
    public static void showInput(final Context ctx, final int messageRes, final InputDialog.InputListener listener, boolean skipWindowType)
    {
    	InputDialog dlg = new InputDialog(ctx);
    	dlg.setTitle(R.string.alert_title);
    	dlg.setHint(messageRes);
    	// If onSubmit returns false, the input dialog stays open for another try.
    	dlg.setConfirmButton(R.string.confirm, listener);
    	dlg.setCancelButton(R.string.cancel, (View.OnClickListener) null);
    	dlg.show();
    }
}
