/*
 * Turns the result Intent of a media picker into an array of content Uris. A single data Uri takes
 * precedence over ClipData; otherwise each ClipData item fills the array slot at its own index.
 * The method returns null when there is nothing to read, logging the reason under the caller's
 * tag.
 */
package com.talletia.slfeedback;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mars.xlog.Log;

import java.util.Arrays;

public class MediaSelector {

    /**
     * Returns null for a null intent, for an intent with neither data nor ClipData, and for zero
     * ClipData items, so callers must check for null before reading the array.
     */
    static public Uri[] parseUrisFromPhotoSelector(final Intent intent,final String tag){
        Uri[] results = null;

        if(null == intent){
            Log.i(tag,"parseUrisFromPhotoSelector null intent");
        }else{
            // A single-item pick usually arrives here, giving a one-element array and skipping
            // ClipData entirely.
            Uri data = intent.getData();
            if (null != data) {
                results = new Uri[]{data};
                Log.d(tag,"parseUrisFromPhotoSelector has valid data:"+ Arrays.toString(results));
            } else {
                ClipData clipData = intent.getClipData();
                if (null == clipData) {
                    Log.i(tag,"parseUrisFromPhotoSelector no data");
                } else {
                    int count = clipData.getItemCount();

                    if (count <= 0) {
                        Log.i(tag, "parseUrisFromPhotoSelector zero data");
                    }else {
                        // The array length equals the item count so index i matches ClipData
                        // position i; an item without a Uri leaves null in its slot instead of
                        // shortening the array, e.g. three items where the second has no Uri give
                        // [u0, null, u2].
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = null;
                            if (null == item) {
                                continue;
                            }

                            Uri uri = item.getUri();
                            if (null != uri) {
                                results[i] = uri;
                            }
                        }
                        Log.i(tag, "parseUrisFromPhotoSelector has valid data:" + Arrays.toString(results));
                    }
                }
            }
        }
        return results;
    }
}
