/*
 * Runs the feedback client in FeedBackManager against the local HTTP server of FeedbackServerRule.
 * It covers submit, query by id or account, delete, reply, syncing an account into the local
 * database, file upload through WorkManager, failure codes, network and size checks, and many
 * requests at once. FeedbackServerRule.await turns each callback call into an Outcome that holds
 * either a result or a failureCode. submit and query are static helpers that the tests share.
 * Local rows go in through FeedBackDataRepo, and the upload worker's results are read back through
 * the feedback content provider.
 */
package com.talletia.slfeedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.talletia.slfeedback.FeedbackServerRule.Outcome;
import com.talletia.slfeedback.details.common.FeedbackConfig;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.CommentAdd_Struct;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedBackDelete_Struct;
import com.talletia.slfeedback.model.FeedBackDetail;
import com.talletia.slfeedback.model.FeedBackDetailResponse;
import com.talletia.slfeedback.model.FeedBackModel_Struct;
import com.talletia.slfeedback.model.FeedBackQuery_Struct;
import com.talletia.slfeedback.model.FeedBackResponse;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.model.FileNoUriStruct;
import com.talletia.slfeedback.model.FileStruct;
import com.talletia.slfeedback.utils.FeedBackUtil;
import com.talletia.slfeedback.utils.FeedBackUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackBackendTest {
    @Rule
    public FeedbackServerRule server = new FeedbackServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Submits with the category from FeedBackUtils, a fixed bug time, frequency 1 and an optional
     * account, and returns the topic id the server gave. On failure, result is null and the call
     * throws, which fails the test.
     */
    static String submit(String text, String account) throws InterruptedException {
        FeedBackModel_Struct struct = new FeedBackModel_Struct(FeedBackUtils.getCategory(), "智慧生活", "camera",
                text, "13800138000", 1700000000000L, 1, null);
        struct.setAccount(account);
        Outcome outcome = FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addOneFeedback(struct, cb));
        return ((FeedBackResponse) outcome.result).getData().getId();
    }

    /**
     * Either id or account may be null, so one helper serves both kinds of lookup. It returns the
     * details part of the response.
     */
    static FeedBackDetail query(String id, String account) throws InterruptedException {
        FeedBackQuery_Struct struct = new FeedBackQuery_Struct();
        struct.setAppid("YOUR_APP_ID");
        struct.setId(id);
        struct.setAccount(account);
        Outcome outcome = FeedbackServerRule.await(cb -> FeedBackManager.getInstance().queryFeedbacks(struct, cb));
        return ((FeedBackDetailResponse) outcome.result).getData();
    }

    /**
     * Builds a local row for a topic with only the fields these tests need. The content is "local
     * " plus the id.
     */
    private static FeedbackModel row(String topicId) {
        FeedbackModel model = new FeedbackModel();
        model.setTopicId(topicId);
        model.setContent("local " + topicId);
        model.setFreq("0");
        model.setTs(1L);
        return model;
    }

    @Test
    public void submitReturnsTopicIdAndTimeAndQueryByIdFindsIt() throws Exception {
        FeedBackModel_Struct struct = new FeedBackModel_Struct("00", "智慧生活", "camera", "the picture freezes",
                "13800138000", 1700000000000L, 2, null);
        // The frequency 2 and the bug time sent here are checked against what the query returns.
        Outcome outcome = FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addOneFeedback(struct, cb));
        FeedBackResponse response = (FeedBackResponse) outcome.result;
        assertNotNull(response.getData().getId());
        assertTrue(response.getData().getTime() > 0);

        FeedBackDetail found = query(response.getData().getId(), null);
        assertEquals(1, found.getCount());
        FeedBackDetail.Detail detail = found.getDetails().get(0);
        assertEquals("the picture freezes", detail.getText());
        assertEquals(1700000000000L, detail.getBugTime());
        assertEquals(2, detail.getFreq());
        assertEquals(1, detail.getStatus());
        // An unknown id gives a count of 0, not a failure.
        assertEquals(0, query("no-such-topic", null).getCount());
    }

    @Test
    public void queryByAccountListsOnlyThatAccountsTopics() throws Exception {
        submit("first of alice", "alice");
        submit("second of alice", "alice");
        submit("one of bob", "bob");
        FeedBackDetail found = query(null, "alice");
        assertEquals(2, found.getCount());
        // Bob's topic is left out. Alice's two come back in the order they were sent, so index 1
        // is the second one.
        assertEquals("second of alice", found.getDetails().get(1).getText());
    }

    @Test
    public void accountSyncReplacesAccountRowsAndLinksLocalRows() throws Exception {
        String onServer = submit("sent from another phone", "alice");
        // This topic is sent without an account and stored locally without an account id, so the
        // sync has to link it.
        String unlinked = submit("sent here before signing in", null);
        FeedBackDataRepo.insertFeedback(row(unlinked), context);
        FeedbackModel stale = row("gone-from-server");
        stale.setAccountId("alice");
        FeedBackDataRepo.insertFeedback(stale, context);

        FeedbackConfig.self().setAccountId("alice");
        // init starts the sync in the background. The loop below polls for up to about ten seconds
        // until the unlinked row carries the account.
        FeedbackConfig.self().init();

        for (int i = 0; i < 100 && !"alice".equals(accountOf(unlinked)); i++) {
            Thread.sleep(100);
        }
        assertEquals("alice", accountOf(unlinked));
        assertEquals("alice", accountOf(onServer));
        // This topic had no local row before the sync, so the sync created it, content included,
        // from the server.
        assertEquals("sent from another phone", FeedBackDataRepo.getFeedbackByTopicId(context, onServer).getContent());
        // A local row for the account that the server does not know is deleted by the sync.
        assertNull(FeedBackDataRepo.getFeedbackByTopicId(context, "gone-from-server"));
        // The server now lists two topics for alice, so the link made for the unlinked topic
        // reached the server as well.
        assertEquals(2, query(null, "alice").getCount());
    }

    private String accountOf(String topicId) {
        FeedbackModel model = FeedBackDataRepo.getFeedbackByTopicId(context, topicId);
        return model == null ? null : model.getAccountId();
    }

    @Test
    public void deleteAndReplyReachTheServer() throws Exception {
        String kept = submit("keep me", null);
        String deleted = submit("delete me", null);
        FeedBackDelete_Struct delete = new FeedBackDelete_Struct();
        delete.setAppid("YOUR_APP_ID");
        // The id list also holds one topic that does not exist, and the delete still reports code
        // 0.
        delete.setIds(new String[]{deleted, "20240101120000"});
        Outcome outcome = FeedbackServerRule.await(cb -> FeedBackManager.getInstance().delFeedback(delete, cb));
        assertEquals(0, ((BaseResponse) outcome.result).getCode());
        assertEquals(0, query(deleted, null).getCount());

        CommentAdd_Struct comment = new CommentAdd_Struct();
        comment.setAppid("YOUR_APP_ID");
        comment.setId(kept);
        comment.setText("still happens");
        comment.setTs(System.currentTimeMillis());
        assertNotNull(FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addCommentReply(comment, cb)).result);
        List<FeedBackDetail.Detail.Reply> replies = query(kept, null).getDetails().get(0).getReply();
        assertEquals("still happens", replies.get(0).getText());
        assertEquals(0, replies.get(0).getType());
        // A reply comes back with type 0 and a non-null time text next to its own text.
        assertNotNull(replies.get(0).getTimeText());
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        CommentAdd_Struct comment = new CommentAdd_Struct();
        comment.setId("unknown-topic");
        comment.setText("hello");
        // An unknown topic and a blank text both get code 2 from the server.
        assertEquals(2, FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addCommentReply(comment, cb)).failureCode);
        FeedBackModel_Struct empty = new FeedBackModel_Struct("00", "m", "m", " ", "1", 1L, 0, null);
        assertEquals(2, FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addOneFeedback(empty, cb)).failureCode);

        // Stops the rule's server at once, so the next call cannot connect. That call must report
        // code 1 with no result.
        server.server.stop(0);
        Outcome down = FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addOneFeedback(empty, cb));
        assertNull(down.result);
        assertEquals(1, down.failureCode);
    }

    @Test
    public void uploadWorkerSendsFilesAndRecordsStateInTheRow() throws Exception {
        String topicId = submit("with a log", null);
        // A local row for the topic must exist, because the worker records its state in that row.
        FeedBackDataRepo.insertFeedback(row(topicId), context);
        File dir = Environment.getExternalStorageDirectory();
        File log = new File(dir, "Log_20240101_120000.zip");
        Files.write(log.toPath(), "zipped log".getBytes(StandardCharsets.UTF_8));
        File media = new File(dir, "shot.jpg");
        Files.write(media.toPath(), new byte[]{1, 2, 3});
        FileStruct logStruct = FeedBackUtils.getFileLogStruct(context, log.getPath());
        // A log under external storage gets a content URI. A path outside it gives null, as
        // networkStateAndSizeRules shows.
        assertEquals("content", logStruct.getFileUri().getScheme());

        FileNoUriStruct image = file(media.getName(), media.getPath(), null, 3, false);
        FileNoUriStruct zip = file(logStruct.getFileName(), log.getPath(), logStruct.getFileUri().toString(), log.length(), true);
        // The files go in as a JSON list, image first and log second. The work is queued as unique
        // work named "UserGuide_FeedBack_" plus the topic id.
        FeedBackManager.getInstance().workUploadFile(context, topicId, new Gson().toJson(Arrays.asList(image, zip)), false);
        WorkInfo info = awaitWork("UserGuide_FeedBack_" + topicId);

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        try (Cursor c = context.getContentResolver().query(FeedBackDBContract.FeedBack.URI,
                FeedBackDataRepo.FEEDBACK_PROJECTION, "topic_id=?", new String[]{topicId}, null)) {
            c.moveToFirst();
            // The indexes follow FEEDBACK_PROJECTION: column 18 must be 1 and column 20 must be
            // 100. Column 21 lists the uploaded files' server names, comma-separated, in the order
            // they were sent.
            assertEquals(1, c.getInt(18));
            assertEquals(100, c.getInt(20));
            String[] names = c.getString(21).split(",");
            assertArrayEquals(new byte[]{1, 2, 3}, download(names[0]));
            assertEquals("zipped log", new String(download(names[1]), StandardCharsets.UTF_8));
        }
        // The log zip is deleted from storage after a successful upload.
        assertFalse(log.exists());
    }

    @Test
    public void uploadForUnknownTopicMarksTheRowFailed() throws Exception {
        FeedBackDataRepo.insertFeedback(row("never-submitted"), context);
        File media = new File(Environment.getExternalStorageDirectory(), "a.jpg");
        Files.write(media.toPath(), new byte[]{9});
        String json = new Gson().toJson(Arrays.asList(file("a.jpg", media.getPath(), null, 1, false)));
        FeedBackManager.getInstance().workUploadFile(context, "never-submitted", json, false);
        assertEquals(WorkInfo.State.FAILED, awaitWork("UserGuide_FeedBack_never-submitted").getState());
        // A failed upload leaves record status 10 in the row.
        assertEquals(10, FeedBackDataRepo.getFeedbackByTopicId(context, "never-submitted").getRecordStatus());
    }

    private static FileNoUriStruct file(String name, String path, String uri, long size, boolean log) {
        FileNoUriStruct f = new FileNoUriStruct();
        f.setFileName(name);
        f.setFilePath(path);
        f.setUriStr(uri);
        f.setFileSize(size);
        f.setLog(log);
        return f;
    }

    /**
     * Polls up to 200 times, 100 ms apart, which is about twenty seconds. Each round idles the
     * main looper so queued main-thread work runs. It returns the first WorkInfo once it reaches
     * any finished state; otherwise it throws with the last WorkInfo list.
     */
    private WorkInfo awaitWork(String name) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                return infos.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("work did not finish: " + WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get());
    }

    private byte[] download(String name) throws Exception {
        // Fetches an uploaded file back from the rule's upload endpoint by the name stored in the
        // row. The name is added to the query string as it is.
        URL url = new URL("http://127.0.0.1:" + server.server.getAddress().getPort() + "/feedback/upload?name=" + name);
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void networkStateAndSizeRules() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set through reflection, so the NetworkInfo reports "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(FeedBackUtil.NET_STATE_WIFI, FeedBackUtil.getNetworkState(context));
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(FeedBackUtil.NET_STATE_OTHER, FeedBackUtil.getNetworkState(context));
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(FeedBackUtil.NET_STATE_DISCONNET, FeedBackUtil.getNetworkState(context));
        // The limit is strict: 10,000,000 is not more, and 10,000,001 is.
        assertFalse(FeedBackUtil.fileSizeMore(10_000_000));
        assertTrue(FeedBackUtil.fileSizeMore(10_000_001));
        assertNull(FeedBackUtils.getFileLogStruct(context, "/tmp/outside.zip"));
    }

    @Test
    public void burstOfRequestsIsQueued() throws Exception {
        CountDownLatch done = new CountDownLatch(9);
        // The socket listens on loopback with a backlog of 50, and the test never accepts its
        // connections or sends a reply. All nine queries are pointed at it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            FeedbackConfig.self().setServerAddress("http://127.0.0.1:" + silent.getLocalPort() + "/");
            for (int i = 0; i < 9; i++) {
                FeedBackManager.getInstance().queryFeedbacks(new FeedBackQuery_Struct(), new IFeedBackResponseCallback() {
                    public void onSuccess(Object result) {
                        done.countDown();
                    }

                    public void onFailure(int code, String message) {
                        done.countDown();
                    }
                });
            }
        }
        // All nine callbacks must arrive within twenty seconds, and a failure counts the same as a
        // success.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
