/*
 * Notified with the new rectangle whenever the crop bounds change.
 */
package unnamed;

import android.graphics.RectF;

public interface CropRectCallback {
    void onCropBoundsChanged(RectF newCropBounds);
}
