/* Stand-in for the Wearable Support Library's WatchViewStub (not served by any registry):
 * a FrameLayout that inflates one of two layouts, the round one on a round screen and the rect
 * one otherwise (set by setRectLayout / setRoundLayout), then tells its OnLayoutInflatedListener.
 * The shape comes from the first WindowInsets given to onApplyWindowInsets. If no insets have
 * arrived by the first measure (e.g. under Robolectric), the rect layout is inflated. */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout = 0;
    private int roundLayout = 0;
    private boolean inflated = false;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context) {
        super(context);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRectLayout(int layoutId) {
        rectLayout = layoutId;
    }

    public void setRoundLayout(int layoutId) {
        roundLayout = layoutId;
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (!inflated) {
            inflateLayout(insets.isRound());
        }
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!inflated) {
            inflateLayout(false);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void inflateLayout(boolean round) {
        int layoutId = round ? roundLayout : rectLayout;
        if (layoutId == 0) {
            return;
        }
        inflated = true;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
