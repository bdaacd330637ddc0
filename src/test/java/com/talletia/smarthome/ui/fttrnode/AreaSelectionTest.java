/*
 * Drives SectionedListActivity and AddressSettingActivity under Robolectric against a local
 * StandInServer and the MMKV store. The list screen fetches areas from the stored cloud address
 * and shows them under header rows by initial. A tap on an area stores it as the choice, sets the
 * areaCode flag and opens HomeActivity with it. Without a list from the server, the screen falls
 * back to the savedData file or shows the empty view. The address form opens for a result, shows
 * the stored address and, on OK, stores and returns a choice built from the new address, which the
 * list then passes on to home.
 */
package com.talletia.smarthome.ui.fttrnode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.android.util.MmkvUtils;

import com.sun.net.httpserver.HttpServer;
import com.talletia.smarthome.R;
import com.talletia.smarthome.ui.home.HomeActivity;
import com.talletia.smarthome.util.SectionedListUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.talletia.smarthome.ShellTests.area;
import static com.talletia.smarthome.ShellTests.await;
import static com.talletia.smarthome.ShellTests.cloud;
import static com.talletia.smarthome.ShellTests.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area selection and the custom cloud-platform address. */
@RunWith(RobolectricTestRunner.class)
public class AreaSelectionTest {
    private final HttpServer[] server = new HttpServer[1];

    @After
    public void tearDown() {
        if (server[0] != null) {
            server[0].stop(0);
        }
        SectionedListUpdate.INSTANCE.setListString("");
    }

    /**
     * Reads every adapter row, laid out or not, by building it with getView. Every row, header or
     * area, must be a TextView, or the cast throws.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.area_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsAreasUnderTheirInitialAndChoosingOneGoesHome() throws Exception {
        String cloud = cloud(server, null);
        standin.CloudRoutes.setAreaList("[" + area(cloud, "310000", "上海") + "," + area(cloud, "110000", "北京")
                + "," + area(cloud, "500000", "重庆") + "]");
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud);
        SectionedListActivity activity = Robolectric.buildActivity(SectionedListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.area_list);
        // Three areas with three different initials give six rows, one header before each area.
        // await allows about 5 s for the fetch to arrive.
        assertTrue(await(() -> list.getCount() == 6));
        // The rows are sorted by initial, not by server order: 上海, 北京, 重庆 came in and are shown as
        // B, C, S.
        assertEquals(List.of("B", "北京", "C", "重庆", "S", "上海"), rows(activity));

        // Position 3 is 重庆 in B, 北京, C, 重庆, S, 上海. No view is passed, so the choice rests on
        // position and id alone.
        list.performItemClick(null, 3, 3);
        String choice = MmkvUtils.INSTANCE.getString("choice", "", "stationChoice");
        assertTrue(choice.contains("\"areaCode\":\"500000\""));
        assertTrue(MmkvUtils.INSTANCE.getBoolean("areaCode", false));
        // Choosing a listed area leaves the stored cloud address as it was.
        assertEquals(cloud, MmkvUtils.INSTANCE.getString("cloudPlatformAddress", ""));
        // Checked without idling, which shows that home is started within the click itself.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(choice, home.getStringExtra("areaData"));
    }

    @Test
    public void unreachableCloudShowsTheSavedListOrSaysItIsMissing() throws Exception {
        // The server answers 404 and no savedData file has been written yet, so the empty view
        // must appear.
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", cloud(server, null));
        SectionedListActivity empty = Robolectric.buildActivity(SectionedListActivity.class).setup().get();
        assertTrue(await(() -> empty.findViewById(R.id.area_list_empty).getVisibility() == View.VISIBLE));

        // While the server still answers 404, a second screen falls back to this file. Its one
        // area gives the rows G and 广州 and hides the empty view.
        Files.write(new File(empty.getFilesDir(), "savedData").toPath(),
                ("[" + area("http://127.0.0.1:1", "440100", "广州") + "]").getBytes("UTF-8"));
        SectionedListActivity saved = Robolectric.buildActivity(SectionedListActivity.class).setup().get();
        assertTrue(await(() -> ((ListView) saved.findViewById(R.id.area_list)).getCount() == 2));
        assertEquals(List.of("G", "广州"), rows(saved));
        assertEquals(View.GONE, saved.findViewById(R.id.area_list_empty).getVisibility());
    }

    @Test
    public void customAddressIsStoredReturnedAndTakenHome() throws Exception {
        MmkvUtils.INSTANCE.put("cloudPlatformAddress", "http://127.0.0.1:1");
        SectionedListActivity list = Robolectric.buildActivity(SectionedListActivity.class).setup().get();
        list.findViewById(R.id.custom_address).performClick();
        // The form is opened for a result. Its intent is reused both to build the form and to
        // route the result back to the list.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AddressSettingActivity.class.getName(), open.getComponent().getClassName());

        AddressSettingActivity form = Robolectric.buildActivity(AddressSettingActivity.class, open).setup().get();
        CustomClearEditText input = form.findViewById(R.id.uiAddressEditHint);
        assertEquals("http://127.0.0.1:1", input.getText().toString());
        input.setText("http://127.0.0.1:8480");
        form.findViewById(R.id.address_btn).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String areaData = shadowOf(form).getResultIntent().getStringExtra("areaData");
        assertEquals(areaData, MmkvUtils.INSTANCE.getString("choice", "", "stationChoice"));
        // A choice built from a custom address carries that address as scpDomain and the fixed
        // area code 00001.
        assertTrue(areaData.contains("\"scpDomain\":\"http://127.0.0.1:8480\",\"areaCode\":\"00001\""));
        assertEquals("http://127.0.0.1:8480", MmkvUtils.INSTANCE.getString("cloudPlatformAddress", ""));
        assertTrue(MmkvUtils.INSTANCE.getBoolean("areaCode", false));

        // Robolectric does not return results on its own: receiveResult hands the form's OK and
        // Intent to the list. The list then opens home once the looper runs.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Intent home = nextStarted(list);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(areaData, home.getStringExtra("areaData"));
    }

    @Test
    public void badAddressesShowTheErrorAndBackCancels() {
        ActivityController<AddressSettingActivity> controller = Robolectric.buildActivity(AddressSettingActivity.class).setup();
        AddressSettingActivity form = controller.get();
        CustomClearEditText input = form.findViewById(R.id.uiAddressEditHint);
        assertEquals("https://platform.example:443", input.getText().toString());
        // Plain words and a host written in non-ASCII characters are both rejected with the
        // url_format_error toast, and the form stays open.
        for (String bad : new String[] {"not an address", "https://云平台.example"}) {
            input.setText(bad);
            form.findViewById(R.id.address_btn).performClick();
            assertEquals(form.getString(R.string.url_format_error), ShadowToast.getTextOfLatestToast());
            assertTrue(!form.isFinishing());
        }
        // A rejected address stores nothing: the stationChoice store still gives the default "".
        assertEquals("", MmkvUtils.INSTANCE.getString("choice", "", "stationChoice"));
        form.findViewById(R.id.address_back).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }
}
