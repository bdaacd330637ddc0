/*
 * Tests the SD card listing, which the module sends as events instead of callback answers. setUp
 * builds a temporary card with two recordings and a snapshot dated by their modification times,
 * and resets the TFQueryRsyncHelper sync flag, which is shared by the whole process. query calls
 * querySDCardPictureAndVideo and returns the first event of that name sent after the call. The
 * tests cover filtering by time and type, the list of days, the mirror being taken only once until
 * the flag is reset, and a missing card.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraTFListTest {
    private CameraHost host;
    private File card;

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        // The system property names the folder the tests treat as the card; tearDown clears it so
        // other test classes don't see it.
        System.setProperty("standin.camera.dir", card.getPath());
        put("record/a.mp4", 1_000_000);
        put("record/b.mp4", 1_005_000);
        put("snap/c.jpg", 1_003_000);
        // The sync flag lives in a singleton, so it is reset here or a card mirrored by an earlier
        // test would be reused.
        TFQueryRsyncHelper.getInstance().setTFQueryInit(false);
        host = new CameraHost(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.camera.dir");
    }

    private void put(String path, long seconds) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        // The times are in seconds and stored as milliseconds; 1,000,000 s becomes a modification
        // time of 1,000,000,000 ms.
        file.setLastModified(seconds * 1000);
    }

    private Object query(String event, String start, String end, String type) {
        // Events pile up over a test, so only the count before the call marks where the answer
        // starts.
        int before = host.events(event).size();
        host.module.querySDCardPictureAndVideo(start, end, type);
        for (int i = 0; i < 200 && host.events(event).size() == before; i++) {
            CameraHost.idle(0.02);
        }
        // If no event arrives in about 4 s, get(before) throws instead of returning.
        return host.events(event).get(before);
    }

    @Test
    public void cardListComesAsAnEvent() {
        // Type 1 lists recordings. The range 1,000,000 to 1,004,000 takes a.mp4 but not b.mp4, at
        // 1,005,000, and the time comes back in seconds.
        JSONArray videos = JSON.parseArray((String) query("getSdcardVideo", "1000000", "1004000", "1"));
        assertEquals(1, videos.size());
        assertEquals("record/a.mp4", videos.getJSONObject(0).getString("path"));
        assertEquals(1_000_000, videos.getJSONObject(0).getLongValue("time"));
    }

    @Test
    public void typesDaysAndTheMirrorTakenOncePerPage() throws Exception {
        // Type 2 lists only the snapshot, and empty bounds mean no time limit.
        JSONArray pictures = JSON.parseArray((String) query("getSdcardVideo", "", "", "2"));
        assertEquals(1, pictures.size());
        assertEquals("snap/c.jpg", pictures.getJSONObject(0).getString("path"));
        // Type 0 answers through getSdcardDate. All three files lie in day 11 from the epoch
        // (1,000,000 to 1,005,000 s), so one day is listed.
        assertEquals("[\"1970-01-12\"]", query("getSdcardDate", "", "", "0"));
        put("record/d.mp4", 1_006_000);
        // d.mp4 does not appear yet because the card was already mirrored; the list stays at a.mp4
        // and b.mp4.
        assertEquals(2, JSON.parseArray((String) query("getSdcardVideo", "", "", "1")).size());
        TFQueryRsyncHelper.getInstance().setTFQueryInit(false);
        // Clearing the flag makes the next query mirror the card again, so d.mp4 makes it three.
        assertEquals(3, JSON.parseArray((String) query("getSdcardVideo", "", "", "1")).size());
    }

    @Test
    public void missingCardAnswersAnEmptyListAndSyncsAgainNextTime() {
        System.setProperty("standin.camera.dir", new File(card, "none").getPath());
        // A folder that does not exist answers an empty list without keeping the card as mirrored.
        assertEquals("[]", query("getSdcardVideo", "", "", "1"));
        System.setProperty("standin.camera.dir", card.getPath());
        // With the folder back, the next query syncs again and finds both recordings.
        assertEquals(2, JSON.parseArray((String) query("getSdcardVideo", "", "", "1")).size());
    }
}
