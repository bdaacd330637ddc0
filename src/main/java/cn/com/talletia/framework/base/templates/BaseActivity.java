/*
 * Base activity that wraps the incoming context with the stored language before attaching it. It
 * also declares findViewById non-null for callers.
 */
package cn.com.talletia.framework.base.templates;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.talletia.framework.data.utils.Languages;

/** Base of the app's own screens: each shows the stored language. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes false, while BaseApp passes true for the application context.
        super.attachBaseContext(Languages.INSTANCE.switchLanguage(newBase, false));
    }

    /** The screens look up views of their own layouts, so the result is taken as present. */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        // Returns super's result unchanged; only the annotation differs.
        return super.findViewById(id);
    }
}
