/*
 * Fades a popup's background alpha from one value to another, given as 0..1 and scaled to 0..255
 * for the drawable. Progress comes from TimedAnimation. finish sets the end alpha directly, so an
 * early stop still leaves the final value.
 */
package unnamed;

import android.widget.PopupWindow;

public class FadeAnimation extends TimedAnimation {
    private float fromAlpha;
    private float toAlpha;
    private PopupWindow popup;

    public FadeAnimation(PopupWindow popup, float from, float to) {
        this.popup = popup;
        this.fromAlpha = from;
        this.toAlpha = to;
    }

    @Override
    protected void applyProgress(float progress) {
        float finalAlpha = fromAlpha + (toAlpha - fromAlpha) * progress;
        popup.getBackground().setAlpha((int) (finalAlpha * 255f));
    }

    @Override
    public void finish() {
        popup.getBackground().setAlpha((int) (toAlpha * 255f));
        super.finish();
    }
}
