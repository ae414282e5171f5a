/*
 * Stand-in for Google Play services' CastDevice (play-services-cast, not served by any registry):
 * a cast device on the network, identified by a device id and shown by a friendly name. It travels
 * in a media route's extras bundle. The device also keeps its own volume (0 to 1, starting at 0.5),
 * which Cast.CastApi reads and changes.
 *
 * Not in the real API: the public constructor, used by the stand-in MediaRouter.declareDevice.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CastDevice implements Parcelable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;
    double mVolume = 0.5;

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /** The device stored in the bundle, or null when there is none (or no bundle). */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDeviceId);
        out.writeString(mFriendlyName);
        out.writeDouble(mVolume);
    }

    public static final Parcelable.Creator<CastDevice> CREATOR = new Parcelable.Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            CastDevice device = new CastDevice(in.readString(), in.readString());
            device.mVolume = in.readDouble();
            return device;
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
