/*
 * Stand-in for EasyImage 1.x (photo picker library, not available here): callbacks with a
 * do-nothing onCanceled, so callers implement only the error and picked methods.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
