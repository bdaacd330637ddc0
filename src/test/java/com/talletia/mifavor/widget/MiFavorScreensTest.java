/*
 * Checks the list, tab and list-fragment base screens: a bare subclass of each can be created, and
 * each call changes the view, window or shared state it names. Screen, Tabs and ListScreen are
 * minimal subclasses. The bottom bar is reached through getFromDecor, and shared settings through
 * activityCommon.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** MiFavor base screens: a subclass of each opens, and each forwarding call changes what it names. */
@RunWith(RobolectricTestRunner.class)
public class MiFavorScreensTest {
    /**
     * An empty subclass, so every check runs against the base class's own defaults.
     */
    public static class Screen extends ListActivityZTE {
    }

    public static class Tabs extends TabActivityZTE {
        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TabHost host = getTabHost();
            // Adds one tab whose content is a plain empty View, so the tab host has something to
            // show.
            host.addTab(host.newTabSpec("a").setIndicator("A").setContent(c -> new View(this)));
        }
    }

    public static class ListScreen extends ListFragmentZTE {
    }

    @Test
    public void bottomBarOfAListScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        View bar = screen.getFromDecor();
        // The bottom bar starts out GONE and appears only after SetBottomBarVisible(true).
        assertEquals(View.GONE, bar.getVisibility());
        screen.SetBottomBarVisible(true);
        assertEquals(View.VISIBLE, bar.getVisibility());

        Button delete = new Button(screen);
        delete.setId(7);
        // addBottomBarOptionMenu returns the button it was given. The later text, enable and
        // visibility calls then find that button by its id 7.
        assertEquals(delete, screen.addBottomBarOptionMenu(delete, 0));
        screen.SetBottomButtonText(7, "Delete");
        screen.SetBottomButtonEnable(7, false);
        assertEquals("Delete", delete.getText().toString());
        assertFalse(delete.isEnabled());
        screen.SetBottomButtonVisible(7, false);
        assertEquals(View.GONE, delete.getVisibility());
        screen.setBottomBarOnActionBarLand(true);
        // In portrait the bar keeps BOTTOM gravity even when asked to sit on the action bar line;
        // the landscape test below shows the other case.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheBarCanSitOnTheActionBarLine() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setBottomBarOnActionBarLand(true);
        // Under the "land" qualifier the same call moves the bar to TOP gravity.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) screen.getFromDecor().getLayoutParams()).gravity);
    }

    @Test
    public void coloursOfAListScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setActionBarContentColor(0x80, Color.RED);
        // The alpha 0x80 takes the place of the top byte of red (0xFFFF0000), which gives
        // 0x80FF0000.
        assertEquals(0x80FF0000, screen.getTitleColor());
        screen.setNavigationBarColor(Color.BLUE);
        assertEquals(Color.BLUE, screen.getWindow().getNavigationBarColor());
        screen.setNavigationBarColor();
        // The no-argument form resets the navigation bar to white.
        assertEquals(Color.WHITE, screen.getWindow().getNavigationBarColor());
        screen.setNavigationDividerColor(Color.GRAY);
        assertEquals(Color.GRAY, screen.getWindow().getNavigationBarDividerColor());
        screen.setStatusBarForeColor(Color.BLACK);
        // A black foreground sets the light-status-bar flag, which asks for dark status icons.
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        screen.setStatusBackground(new ColorDrawable(Color.GREEN));
        // Setting a drawable background makes the status bar colour transparent.
        assertEquals(Color.TRANSPARENT, screen.getWindow().getStatusBarColor());
        screen.setIndicatorColor(Color.CYAN);
        assertEquals(Color.CYAN, screen.activityCommon.indicatorColor);

        screen.setOptionMenuColor(Color.RED);
        Menu menu = new android.widget.PopupMenu(screen, screen.getFromDecor()).getMenu();
        ColorDrawable icon = new ColorDrawable(Color.BLACK);
        menu.add("Edit").setIcon(icon);
        // Preparing the menu applies the option menu colour to each item icon as a colour filter.
        screen.onPrepareOptionsMenu(menu);
        assertNotNull(icon.getColorFilter());
    }

    @Test
    public void tabScreenAndListFragment() {
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        tabs.SetBottomBarVisible(true);
        assertEquals(View.VISIBLE, tabs.getFromDecor().getVisibility());
        tabs.setIndicatorColor(true, true, Color.MAGENTA);
        // Runs the main looper for one second before checking, because the indicator settings are
        // checked only after queued work has run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Color.MAGENTA, tabs.activityCommon.indicatorColor);
        assertTrue(tabs.activityCommon.indicatorLeft);

        Activity host = Robolectric.buildActivity(Screen.class).setup().get();
        ListScreen fragment = new ListScreen();
        // commitNow attaches the fragment right away, so its list view exists on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getListView() instanceof ListView);
        fragment.SetBottomBarVisible(true);
        // The fragment's SetBottomBarVisible changes the bar of its host activity.
        assertEquals(View.VISIBLE, ((Screen) host).getFromDecor().getVisibility());
    }
}
