/* Stand-in for Google Play services' Wearable DataApi (not served by any registry): puts data items
 * on the link and reads back the bytes of an Asset. Served by WearableLink. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.InputStream;

public interface DataApi {

    interface DataItemResult extends Result {
    }

    interface GetFdForAssetResult extends Result {
        InputStream getInputStream();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);
}
