/*
 * Stand-in for the support library's MediaRouter (media router library, not served by any
 * registry): a plain list of routes to cast devices on the network, plus the phone's own default
 * route.
 *
 * Not in the real API: cast devices are not discovered, they are declared with
 * MediaRouter.declareDevice(context, deviceId, friendlyName) (by a test or the start example).
 * A declared device becomes a route whose id is the device id, whose name is the friendly name,
 * which offers the control category "com.google.android.gms.cast.CATEGORY_CAST", and whose extras
 * hold the CastDevice (read back with CastDevice.getFromBundle(route.getExtras())).
 *
 * There is one router per application: getInstance(context) resolves the application context.
 * Callback events are delivered at once on the calling thread, except selection and unselection,
 * which are posted to the main thread as the real router does; only to callbacks whose selector the
 * route matches (the default route matches no cast selector). Adding a callback with
 * CALLBACK_FLAG_REQUEST_DISCOVERY stands for discovery finding the declared devices: that callback
 * is told onRouteAdded for each declared route matching its selector (adding an already registered
 * callback again only updates its selector). Declaring a device tells
 * every registered callback whose selector it matches.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";

    private static final Map<Context, MediaRouter> sRouters = new WeakHashMap<Context, MediaRouter>();

    private final RouteInfo mDefaultRoute;
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        List<String> categories = new ArrayList<String>();
        categories.add(CATEGORY_LIVE_AUDIO);
        categories.add(CATEGORY_LIVE_VIDEO);
        mDefaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, categories, null);
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    public static MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context key = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sRouters) {
            MediaRouter router = sRouters.get(key);
            if (router == null) {
                router = new MediaRouter();
                sRouters.put(key, router);
            }
            return router;
        }
    }

    /**
     * Not in the real API: declares a cast device on the network. It becomes a route of the
     * application's router, and registered callbacks whose selector it matches get onRouteAdded.
     */
    public static RouteInfo declareDevice(Context context, String deviceId, String friendlyName) {
        MediaRouter router = getInstance(context);
        CastDevice device = new CastDevice(deviceId, friendlyName);
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        List<String> categories = new ArrayList<String>();
        categories.add(CATEGORY_CAST);
        RouteInfo route = new RouteInfo(router, deviceId, friendlyName, "Chromecast", categories, extras);
        router.mRoutes.add(route);
        for (CallbackRecord record : router.recordsFor(route)) {
            record.mCallback.onRouteAdded(router, route);
        }
        return route;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        CallbackRecord record = null;
        for (CallbackRecord r : mCallbackRecords) {
            if (r.mCallback == callback) {
                record = r;
            }
        }
        boolean isNew = record == null;
        if (isNew) {
            record = new CallbackRecord(callback);
            mCallbackRecords.add(record);
        }
        record.mSelector = selector;
        if (isNew && (flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
            for (RouteInfo route : getRoutes()) {
                if (route != mDefaultRoute && route.matchesSelector(selector)) {
                    callback.onRouteAdded(this, route);
                }
            }
        }
    }

    public void removeCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        for (int i = 0; i < mCallbackRecords.size(); i++) {
            if (mCallbackRecords.get(i).mCallback == callback) {
                mCallbackRecords.remove(i);
                return;
            }
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route.mRouter != this || !mRoutes.contains(route)) {
            throw new IllegalArgumentException("route is not a route of this router: " + route);
        }
        if (route == mSelectedRoute) {
            return;
        }
        final RouteInfo previous = mSelectedRoute;
        final RouteInfo selected = route;
        mSelectedRoute = route;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : recordsFor(previous)) {
                    record.mCallback.onRouteUnselected(MediaRouter.this, previous);
                }
                for (CallbackRecord record : recordsFor(selected)) {
                    record.mCallback.onRouteSelected(MediaRouter.this, selected);
                }
            }
        });
    }

    /** The callbacks that hear about events on the route (a copy, so callbacks may add or remove). */
    private List<CallbackRecord> recordsFor(RouteInfo route) {
        List<CallbackRecord> records = new ArrayList<CallbackRecord>();
        for (CallbackRecord record : mCallbackRecords) {
            if (route.matchesSelector(record.mSelector)) {
                records.add(record);
            }
        }
        return records;
    }

    public static final class RouteInfo {

        private final MediaRouter mRouter;
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final List<String> mControlCategories;
        private final Bundle mExtras;

        RouteInfo(MediaRouter router, String id, String name, String description,
                List<String> controlCategories, Bundle extras) {
            mRouter = router;
            mId = id;
            mName = name;
            mDescription = description;
            mControlCategories = controlCategories;
            mExtras = extras;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isSelected() {
            return mRouter.mSelectedRoute == this;
        }

        public void select() {
            mRouter.selectRoute(this);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlCategories(mControlCategories);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + mId + ", name=" + mName
                    + ", description=" + mDescription + ", selected=" + isSelected() + " }";
        }
    }

    public static abstract class Callback {

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    private static final class CallbackRecord {

        final Callback mCallback;
        MediaRouteSelector mSelector;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }
}
