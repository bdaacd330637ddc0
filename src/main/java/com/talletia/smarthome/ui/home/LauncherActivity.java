/*
 * Acts as a pass-through screen: it reads two start values from the launching intent, sends them
 * on to the home screen, then closes itself. onCreate calls resolveIntent, which reads the extras
 * and hands them to jumpToRn. jumpToRn checks the shared BaseApp.activityStack. If the home screen
 * is already live, it posts a StartEvent on the default EventBus. Otherwise it starts HomeActivity
 * with the values as extras.
 */
package com.talletia.smarthome.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.launcher.StartEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * @描述 每次启动Activity，先到这里过渡判断是否
 * 是在home页，如果是就将参数传换received执行处理，
 * 否则就启动Home页再执行处理
 *
 */
public class LauncherActivity extends Activity {

    public static final String TAG = "LauncherActivity";

    /**
     * Matching is by substring, so any stack entry whose name contains "HomeActivity" counts; an
     * empty stack yields false.
     */
    public final boolean isHomeActivityRunning() {
        boolean isRunning = false;
        for (String activityName : BaseApp.activityStack) {
            if (activityName.contains("HomeActivity")) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public final void jumpToRn(String main_start, String sub_start) {
        if (isHomeActivityRunning()) {
            Log.d(TAG, "processJumpToRN send event");
            // No activity is started here, so the values only take effect if a StartEvent
            // subscriber on the live home screen handles them.
            EventBus.getDefault().post(new StartEvent(main_start, sub_start));
        } else {
            Log.d(TAG, "processJumpToRN start HomeActivity");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("main_start", main_start);
            intent.putExtra("sub_start", sub_start);
            // Also forwards the stored station choice, read with an empty-string fallback.
            intent.putExtra("areaData", MmkvUtils.INSTANCE.getString("choice",
                    "", "stationChoice"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishing in both branches keeps this screen out of the back stack.
        finish();
    }

    public final void resolveIntent() {
        Intent inIntent = getIntent();
        // Either extra is null when absent, and nulls are passed on unchanged.
        String main_start = inIntent.getStringExtra("main_start");
        String sub_start = inIntent.getStringExtra("sub_start");
        Log.d(TAG, "resolveIntent main_start:" + main_start + "--subStart:" + sub_start);
        jumpToRn(main_start, sub_start);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        resolveIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
