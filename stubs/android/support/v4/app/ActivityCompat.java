// Stand-in for the support library's ActivityCompat, called by ARouter when it starts an activity:
// hands on to androidx's ContextCompat and ActivityCompat.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * The support library's ActivityCompat extends ContextCompat and has many more helpers. This stub
 * is a final class with only these two starts.
 */
public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static void startActivity(Context context, Intent intent, Bundle options) {
        ContextCompat.startActivity(context, intent, options);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }
}
