/*
 * Stand-in for Google Play services' Cast API (play-services-cast, not served by any registry):
 * Cast.API to build a GoogleApiClient for one cast device, Cast.CastOptions naming the device and
 * the Cast.Listener, and Cast.CastApi to read and change the device's volume (kept between 0 and 1
 * on the CastDevice; a change is reported through the client's listener's onVolumeChanged(), at
 * once on the calling thread).
 *
 * A client's CastApi calls use the CastOptions its builder was given by addApi(Cast.API, options).
 * CastApi calls need the client to be connected, or throw IllegalStateException as the real ones do.
 * No receiver application is ever running, so stopApplication has nothing to stop.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    /** The options a connected client was built with. */
    private static CastOptions optionsFor(GoogleApiClient client) {
        if (client == null) {
            throw new IllegalArgumentException("client must not be null");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        CastOptions options = client.getApiOptions(API);
        if (options == null) {
            throw new IllegalStateException("GoogleApiClient was not built with Cast.API");
        }
        return options;
    }

    public static final class CastApi {

        private CastApi() {
        }

        public double getVolume(GoogleApiClient client) {
            return optionsFor(client).mCastDevice.mVolume;
        }

        public void setVolume(GoogleApiClient client, double volume) {
            if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                throw new IllegalArgumentException("Volume cannot be " + volume);
            }
            CastOptions options = optionsFor(client);
            double newVolume = Math.max(0.0, Math.min(1.0, volume));
            if (newVolume == options.mCastDevice.mVolume) {
                return;
            }
            options.mCastDevice.mVolume = newVolume;
            options.mCastListener.onVolumeChanged();
        }

        public void stopApplication(GoogleApiClient client) {
            optionsFor(client);
        }
    }

    public static final class CastOptions {

        final CastDevice mCastDevice;
        final Listener mCastListener;

        private CastOptions(Builder builder) {
            mCastDevice = builder.mCastDevice;
            mCastListener = builder.mCastListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {

            private final CastDevice mCastDevice;
            private final Listener mCastListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                if (castDevice == null) {
                    throw new NullPointerException("CastDevice parameter cannot be null");
                }
                if (castListener == null) {
                    throw new NullPointerException("CastListener parameter cannot be null");
                }
                mCastDevice = castDevice;
                mCastListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public static class Listener {

        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }
}
