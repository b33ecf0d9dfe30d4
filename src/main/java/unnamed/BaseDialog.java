/*
 * Dialog base that sets the window type to an application-attached dialog on every show unless
 * told to skip it. It can also tint the navigation bar to match the day or night reading theme.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.suku.book.R;

public class BaseDialog extends Dialog
{
	/**
	 * Read by applyWindowType on each show, so setSkipWindowType only takes effect when it is
	 * called before show().
	 */
	private boolean skipWindowType = false;
	
	public BaseDialog(Context context)
	{
		super(context);
	}

	public BaseDialog(Context context, int theme) {
		
		super(context, theme);
		
	}
	
	@Override
	public void show()
	{
		applyWindowType();
		super.show();
	}
	
	protected void applyWindowType()
	{
		if ( !skipWindowType )
		{
			Window win = getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			win.setAttributes(params);
		}
	}
	
	public void applyNavigationBarTheme(Context ctx)
	{
		// The night theme takes its color from the theme's background_color attribute, while the
		// day branch uses the divider4_color resource.
		if ( ReadSettings.getInstance().isNightTheme() )
		{
			TypedValue tv = new TypedValue();
			ctx.getTheme().resolveAttribute(R.attr.background_color, tv, true);
			// setNavigationBarColor exists only from API 21.
			if (Build.VERSION.SDK_INT >= 21)
			{
				getWindow().getDecorView();
				int color = tv.data;
				getWindow().setNavigationBarColor(color);
			}
			// On API 19 and 20, where the bar color cannot be set, the translucent navigation flag
			// is cleared instead.
			if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			{
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
			}
		}
		else
		{
			TypedValue tv = new TypedValue();
			ctx.getTheme().resolveAttribute(R.attr.background, tv, true);
			if ( Build.VERSION.SDK_INT >= 21 )
			{
				getWindow().getDecorView();
				getWindow().setNavigationBarColor( ( ctx.getResources().getColor( R.color.divider4_color  ) ) ); 
			}
			
			if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			{
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
			}
		}
	}

	public void setSkipWindowType(boolean skipWindowType) {
		this.skipWindowType = skipWindowType;
	}
}
