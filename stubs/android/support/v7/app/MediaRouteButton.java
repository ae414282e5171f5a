/*
 * Stand-in for the support library's MediaRouteButton (media router library, not served by any
 * registry): a View that, when clicked, opens a chooser of the media routes matching its selector.
 * The chooser is a plain android.app.AlertDialog listing the names of the application's declared
 * cast device routes (the default route is not listed); choosing one selects it with
 * MediaRouter.selectRoute. The button draws nothing.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {

    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRouter = MediaRouter.getInstance(context);
        setClickable(true);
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
