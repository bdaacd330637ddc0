/*
 * Drives the whole app under Robolectric and prints a trace of every screen it reaches. run starts
 * a StandInServer on a free port, gives it the area list, stores its address as
 * cloudPlatformAddress and copies any bundle files into the app's external files. It then calls
 * follow once, and a second time if the areaCode flag is true afterwards. follow builds each
 * activity that the previous one started and lets the main looper run. It prints the screen
 * through print and collect, taps through click, and hands a finishing screen's result back to its
 * opener. Both passes share one clicks list, which shrinks only as taps succeed.
 */
package com.talletia.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.android.util.MmkvUtils;

import com.sun.net.httpserver.HttpServer;
import com.talletia.smarthome.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudRoutes;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the stand-in cloud on 127.0.0.1 (given the area list), the cloud address setting
 * pointed at it, then the launcher activity and every screen it opens, printed with its visible texts.
 * -Dclicks=a,b taps the view or list row showing "a" on the first screen that has it, then "b"; once
 * an area is chosen the app is started a second time. -Dbundles=home=<file>,camera=<file> installs mini-app
 * bundles first. Run: mvn -B -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Port 0 asks for any free port, so the address must be built from the port the server
        // actually bound.
        HttpServer server = StandInServer.start(0);
        String cloud = "http://127.0.0.1:" + server.getAddress().getPort();
        // When the areas property is set, it replaces the whole list verbatim. The default is a
        // JSON array of four objects from ShellTests.area, each with this server as its scpDomain.
        CloudRoutes.setAreaList(System.getProperty("areas", "["
                + ShellTests.area(cloud, "110000", "北京") + "," + ShellTests.area(cloud, "310000", "上海")
                + "," + ShellTests.area(cloud, "500000", "重庆") + "," + ShellTests.area(cloud, "440100", "广州") + "]"));
        // Written before any screen is built, so the first screen already finds it.
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);
        // Each entry such as home=/tmp/a.jsbundle is copied to <external
        // files>/rn/home/main.jsbundle. Entries without '=', including the empty string of an
        // unset property, are skipped. Only the first '=' splits the entry, so the path may
        // contain more.
        for (String bundle : System.getProperty("bundles", "").split(",")) { // appId=file, installed for home
            if (bundle.contains("=")) {
                File target = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                        "rn/" + bundle.substring(0, bundle.indexOf('=')) + "/main.jsbundle");
                // mkdirs creates rn/<appId> the first time it is used, and REPLACE_EXISTING
                // overwrites a bundle left from an earlier run.
                target.getParentFile().mkdirs();
                Files.copy(Paths.get(bundle.substring(bundle.indexOf('=') + 1)), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Splitting an empty property yields one empty string, which remove drops so that no tap
        // is tried. Trailing empty pieces are already dropped by split.
        List<String> clicks = new ArrayList<>(Arrays.asList(System.getProperty("clicks", "").split(",")));
        clicks.remove("");
        System.out.println("=== launch 1 (stand-in cloud " + cloud + ")");
        follow(clicks);
        // The second pass starts again from SplashActivity with the same list, minus the taps
        // already made.
        if (MmkvUtils.INSTANCE.getBoolean("areaCode", false)) {
            System.out.println("=== launch 2");
            follow(clicks);
        }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the launcher activity and follows each screen it opens; a screen's result goes back to its opener. */
    private static void follow(List<String> clicks) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = null;
        Activity opener = null;
        // Each turn builds the screen named by intent. The loop ends when a screen starts nothing
        // within its 100 rounds.
        while (intent != null) {
            // A finishing screen is never kept as an opener. Trace: on the first turn opener is
            // null; Splash finishes after starting the next screen, so opener stays null; the
            // screen after it, if still open, becomes the opener of what it starts.
            if (activity == null || !activity.isFinishing()) {
                opener = activity;
            }
            // The class comes from the intent's component, so every followed intent must name an
            // explicit component.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName(), true,
                    AppRun.class.getClassLoader()).asSubclass(Activity.class);
            ShadowToast.reset(); // a screen shows its own toasts
            // setup runs create, start, resume and visible, so the screen is drawn before print
            // reads it.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Kept for receiveResult, which needs the intent that opened the finishing screen.
            Intent started = intent;
            intent = null;
            // before is null on this call, so the screen is always printed once; the returned
            // texts become the baseline for the later print.
            String shown = print(activity, null);
            // 100 rounds of idling plus a 50 ms sleep give background work about 5 s to start the
            // next screen.
            for (int i = 0; i < 100 && intent == null; i++) {
                ShadowLooper.idleMainLooper();
                intent = shadowOf(activity).getNextStartedActivity();
                // A screen that finished without starting anything delivers its result code and
                // Intent to its opener's onActivityResult. The opener then becomes current, and
                // opener is cleared so the result is not delivered twice. The rounds keep counting
                // after this, so the opener is printed and tapped only if the result came back
                // before round 10.
                if (intent == null && activity.isFinishing() && opener != null) {
                    System.out.println("  result " + shadowOf(activity).getResultCode() + " areaData="
                            + shadowOf(activity).getResultIntent().getStringExtra("areaData"));
                    shadowOf(opener).receiveResult(started, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                    activity = opener;
                    opener = null;
                    continue;
                }
                // Round 10, about half a second in, is the single point where a changed screen is
                // printed again and the next tap is tried.
                if (i == 10 && intent == null) { // the screen has settled
                    print(activity, shown);
                    // Only the first remaining name is tried, so taps happen strictly in order. A
                    // name that matches nothing stays for a later screen.
                    if (!clicks.isEmpty() && click(activity.getWindow().getDecorView(), clicks.get(0))) {
                        System.out.println("  tap: " + clicks.remove(0));
                    }
                }
                Thread.sleep(50);
            }
        }
    }

    /** Prints the screen unless its texts are still [before]; returns them. */
    private static String print(Activity activity, String before) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest toast is listed.
        if (ShadowToast.shownToastCount() > 0) {
            texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A screen whose texts are unchanged is not printed again. Whatever is returned becomes
        // the before value in follow.
        if (texts.toString().equals(before)) {
            return before;
        }
        // Extras are listed by key, with areaData's value spelled out. A screen without extras
        // prints just its class name.
        System.out.println("screen " + activity.getClass().getName() + (activity.getIntent().getExtras() == null
                ? "" : " extras " + new ArrayList<>(activity.getIntent().getExtras().keySet()) + " areaData="
                + activity.getIntent().getStringExtra("areaData")));
        System.out.println("  texts: " + texts);
        return texts.toString();
    }

    /**
     * Appends the non-empty texts of v and its descendants in depth-first order. A shown ListView
     * instead contributes every adapter row, each built fresh with getView(i, null, list). Rows
     * off screen are therefore included, and the list's own laid-out children are skipped.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof ListView && v.isShown()) { // every row, also those not laid out
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out);
            }
            return;
        }
        // A fresh adapter row has no parent and is never shown, so it is read without the isShown
        // test.
        if (v instanceof TextView && (v.getParent() == null || v.isShown()) && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Searches v's tree depth first and returns true at the first tap that is accepted. A shown
     * ListView is matched against fresh adapter rows and tapped by position. If no row matches,
     * its laid-out children are still searched below.
     */
    private static boolean click(View v, String text) {
        if (v instanceof ListView && v.isShown()) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Only rows that are themselves TextViews can match. contentEquals compares the
                // text with any CharSequence type.
                if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                    return list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
            }
        }
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            // Walks up from the text through parents that are Views and stops above the decor
            // view. performClick returns false where no listener handles it, so the walk goes on
            // to the parent.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.performClick()) { // the text, or the button it labels
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
