/* Stand-in for Google Play services' Wearable Asset (not served by any registry): a blob attached to a
 * DataMap. It carries its bytes, which DataApi.getFdForAsset hands back; two assets with the same
 * bytes are equal, so re-putting the same asset does not count as a change. */
package com.google.android.gms.wearable;

import java.util.Arrays;

public final class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(data, ((Asset) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
