/*
 * Stand-in for the support library's MediaRouteButton (media router library, not served by any
 * registry): a View that, when clicked, opens a chooser of the media routes matching its selector.
 * The chooser is a plain android.app.AlertDialog listing the names of the application's declared
 * cast device routes (the default route is not listed); choosing one selects it with
 * MediaRouter.selectRoute. The button draws a plain placeholder: a small white box with the word
 * "Cast" in it.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {

    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector;
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();
    private final float mDp;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRouter = MediaRouter.getInstance(context);
        setClickable(true);
        mDp = getResources().getDisplayMetrics().density;
        mBoxPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.max(48 * mDp, mTextPaint.measureText("Cast") + 24 * mDp);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (48 * mDp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        mBox.set(4 * mDp, cy - 14 * mDp, getWidth() - 4 * mDp, cy + 14 * mDp);
        canvas.drawRoundRect(mBox, 4 * mDp, 4 * mDp, mBoxPaint);
        canvas.drawText("Cast", getWidth() / 2f, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    /** Opens the chooser; false when no selector has been set. */
    private boolean showDialog() {
        if (mSelector == null) {
            return false;
        }
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (route != mRouter.getDefaultRoute() && route.matchesSelector(mSelector)) {
                routes.add(route);
            }
        }
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routes.get(i).getName();
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRouter.selectRoute(routes.get(which));
                    }
                })
                .show();
        return true;
    }
}
