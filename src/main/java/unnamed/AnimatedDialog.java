/*
 * Base for full-screen, title-less dialogs that carry four ready-made slide animations for
 * subclasses to play. The constructor builds the animations. onCreate then asks the subclass for
 * its views through initViews and stretches the window over the screen with a transparent
 * background and no dimming. Tapping the dialog_bars view hides the dialog, and the end of
 * slideOutToTop triggers dismissDelayed, which closes the dialog 100 ms later.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.suku.book.R;

public abstract class AnimatedDialog extends BaseDialog
{
	/**
	 * All four animations move only along Y, measured in multiples of the animated view's own
	 * height, and each lasts 150 ms.
	 */
	protected Animation slideInFromTop;
	protected Animation slideOutToTop;
	protected Animation slideInFromBottom;
	protected Animation slideOutToBottom;
	
	public AnimatedDialog(Context context)
	{
		super(context, R.style.CustomDialog);
        // Built in the constructor rather than in onCreate, so the animation fields are non-null
        // as soon as the object exists.
        initAnimations();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before initViews because a window feature must be set before the subclass
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A dim amount of 0 leaves the content behind the window undimmed.
        wlp.dimAmount=0.0f;
        onWindowAttributesChanged(wlp);
        window.setBackgroundDrawableResource(R.color.transparent);
        // The layout set in initViews must contain a view with this id, or the setOnClickListener
        // call throws NullPointerException.
        View dialog_bars = findViewById(R.id.dialog_bars);
        dialog_bars.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
            	if(AnimatedDialog.this.isShowing())
                {
            			// hide() keeps the dialog attached so a later show() can reuse it; nothing
            			// happens when it is not showing.
            			AnimatedDialog.this.hide();
                }
            }
        });
    }
    protected abstract void initViews();
	 private void initAnimations()
	    {
	        // Starts 1.1 view heights above its resting place, so a 200 px view begins 220 px up
	        // and ends at 0.
	        slideInFromTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
	                0, Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0);
	        slideInFromTop.setDuration(150);
	        slideOutToTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
	                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
	        slideOutToTop.setDuration(150);
	        slideOutToTop.setAnimationListener(new Animation.AnimationListener()
	        {
	
	            @Override
	            public void onAnimationStart(Animation animation)
	            {
	                
	            }
	
	            @Override
	            public void onAnimationRepeat(Animation animation)
	            {
	                
	            }
	
	            @Override
	            public void onAnimationEnd(Animation animation)
	            {
	                // Once the slide-out finishes, the dialog closes 100 ms later rather than at
	                // once.
	                dismissDelayed(100);
	                
	            }
	        });
	        slideInFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
	                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
	        slideInFromBottom.setDuration(150);
	        slideOutToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
	                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
	        slideOutToBottom.setDuration(150);
	    }
	 
	 public void dismissDelayed(long delayMillis)
	    {
	        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
	        // thread that has one, such as the UI thread that animation callbacks arrive on.
	        new Handler().postDelayed(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                // Calls BaseDialog's dismiss directly, so any dismiss override in a subclass
	                // of this class is bypassed.
	                AnimatedDialog.super.dismiss();
	            }
	        }, delayMillis);
	    }
}
