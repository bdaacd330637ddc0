/*
 * Helpers shared by the Robolectric tests. cloud starts a StandInServer on a free port, sets its
 * area list and returns the server through a one-element array, so that a test's @After can stop
 * it. area builds one JSON area object. nextStarted and await pump the main looper in up to 100
 * rounds of 50 ms, about 5 s, for background work to post its results.
 */
package com.talletia.smarthome;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import standin.CloudRoutes;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the shell tests: the stand-in cloud with an area list, and waiting for a started screen. */
public final class ShellTests {
    private ShellTests() {
    }

    /** Starts the stand-in cloud answering [areaList] (null: no list given); returns its address. */
    public static String cloud(HttpServer[] holder, String areaList) throws IOException {
        holder[0] = StandInServer.start(0);
        CloudRoutes.setAreaList(areaList);
        return "http://127.0.0.1:" + holder[0].getAddress().getPort();
    }

    public static String area(String cloud, String code, String name) {
        // Values are joined without JSON escaping, so code and name must not contain quotes or
        // backslashes. For example, area(c, "500000", "重庆") gives
        // {"scpDomain":"c","areaCode":"500000","areaName":"重庆","certificateType":"0"}.
        return "{\"scpDomain\":\"" + cloud + "\",\"areaCode\":\"" + code + "\",\"areaName\":\"" + name
                + "\",\"certificateType\":\"0\"}";
    }

    /** Runs the main looper until [activity] starts another screen (background work included); null after 5 s. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper until [done] holds; false after 5 s. */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // done is checked before each round, so a condition that is already true returns at once
        // without idling. The final check decides the answer.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
