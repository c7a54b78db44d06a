package tw.zallenex;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The balloon that PolylineBalloonItemizedOverlay shows over the map and hides.
 */
public class BalloonOverlayView extends FrameLayout {

    public BalloonOverlayView(Context context) {
        super(context);
    }
}
