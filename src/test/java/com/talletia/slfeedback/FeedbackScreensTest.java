/*
 * Drives the feedback screens end to end under Robolectric. Each test opens an activity with an
 * intent, types into views, clicks and answers the latest dialog, then checks toasts, views, the
 * local feedback store and what the server holds. The rule field starts a local HTTP server before
 * every test and points the module at it, so submissions, replies and deletions make real round
 * trips; FeedbackBackendTest.query and submit seed and read that server. Work finishes on
 * background threads and WorkManager, so tests poll with idleUntil, which drains the main looper
 * between sleeps, instead of asserting right after a click.
 */
package com.talletia.slfeedback;

import static com.example.preimage.PhotoFrameTestSupport.addMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.example.preimage.PhotoFrameTestSupport;
import com.google.gson.Gson;
import com.talletia.slfeedback.details.CommentDetailsActivity;
import com.talletia.slfeedback.history.FeedBackRecordActivity;
import com.talletia.slfeedback.history.FeedBackRecordPickerActivity;
import com.talletia.slfeedback.history.RecordAdapter;
import com.talletia.slfeedback.model.CommentAdd_Struct;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedBackDetail;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.utils.FeedBackUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.database.Cursor;

import com.talletia.slfeedback.model.FeedBackDBContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {
    @Rule
    public FeedbackServerRule server = new FeedbackServerRule();

    /**
     * Robolectric's application for the current test: the context for repository calls, string
     * lookups and the shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so the media-store Uris built through addMedia resolve in that
        // test.
        PhotoFrameTestSupport.installMediaStore();
    }

    /**
     * Polls at most 300 times with a 50 ms sleep, about 15 seconds, and runs queued main-looper
     * tasks each round so callbacks posted from background threads get delivered. The condition is
     * checked once more in the final assert, so one that turns true during the last sleep still
     * passes; otherwise the test fails with "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * setup moves the activity through create, start and resume before returning it, so its views
     * and fragments exist when the caller touches them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Idles once after setup so pending fragment transactions and posted work have run before the
     * fragment field is read.
     */
    private QuestionFragment openForm(Intent intent) {
        FeedbackActivity activity = open(FeedbackActivity.class, intent);
        ShadowLooper.idleMainLooper();
        return activity.questionFragment;
    }

    /**
     * setText runs the field's text watchers as typing would, but no click or focus change
     * happens.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so anything the handler posts to the main looper, such as a dialog or
     * toast, is there for the next assertion.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recently shown dialog. It throws a
     * ClassCastException if that dialog is not an androidx AlertDialog, and a NullPointerException
     * if no dialog was shown.
     */
    private static void answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a record to insert straight into the local store. Its content is "record " plus the
     * topic id, which later tests compare with what reached the server or the clipboard.
     */
    private static FeedbackModel row(String topicId, int recordStatus, int status) {
        FeedbackModel m = new FeedbackModel();
        m.setTopicId(topicId);
        m.setContent("record " + topicId);
        m.setFreq("1");
        m.setPhoneNumber("13800138000");
        m.setTs(System.currentTimeMillis());
        m.setRecordStatus(recordStatus);
        m.setStatus(status);
        return m;
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out. This forces a
     * layout in a 1080 by 1920 box and returns the child at the position, or null if that position
     * is not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void routeOpensTheFormWithTitleAndModel() {
        // What ARouter's build plugin or its dex scan does: hand it the generated route tables.
        for (String module : new String[]{"app", "arouterapi"}) {
            ReflectionHelpers.callStaticMethod(LogisticsCenter.class, "register",
                    ClassParameter.from(String.class, "com.alibaba.android.arouter.routes.ARouter$$Root$$" + module));
        }
        ARouter.init(app);
        // greenChannel skips interceptors. Navigating from the application context only records a
        // started intent under Robolectric, so that intent is then taken and used to build the
        // activity for real.
        ARouter.getInstance().build("/SLFeedback/FeedbackActivity")
                .withString("title", "Camera").withString("model", "2.1").greenChannel().navigation(app);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        FeedbackActivity activity = open(FeedbackActivity.class, started);
        ShadowLooper.idleMainLooper();
        // The title extra feeds both the activity title and the fragment's subModule, while the
        // action bar shows the fixed question string.
        assertEquals("Camera", activity.title);
        assertEquals("Camera", activity.questionFragment.subModule);
        assertEquals("2.1", activity.questionFragment.rnVersion);
        assertEquals(app.getString(R.string.feedback_question), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void formRulesShowTheirMessages() {
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        View root = form.getView();
        // Submitting with nothing typed gives the no-feedback toast.
        click(root, R.id.submit);
        assertEquals(app.getString(R.string.no_feedback_text), ShadowToast.getTextOfLatestToast());
        // Three characters are under the minimum length, and the counter shows the length out of
        // 1000.
        type(root, R.id.edit, "abc");
        click(root, R.id.submit);
        assertEquals(app.getString(R.string.less_feedback_text), ShadowToast.getTextOfLatestToast());
        assertEquals("3/1000", ((TextView) root.findViewById(R.id.words_num)).getText().toString());
        // With enough text but no phone number, the hint is written into phone_tips instead of
        // being shown as a toast.
        type(root, R.id.edit, "the app crashes");
        click(root, R.id.submit);
        assertEquals(app.getString(R.string.input_phone_tip), ((TextView) root.findViewById(R.id.phone_tips)).getText().toString());
        // The surrogate pair is an emoji, which makes the no-emoji tip visible.
        type(root, R.id.edit, "crash \uD83D\uDE00");
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_emoji_tip).getVisibility());
        // A 1001-character string must be cut to the 1000-character limit.
        type(root, R.id.edit, new String(new char[1001]).replace('\0', 'a'));
        assertEquals(1000, ((EditText) root.findViewById(R.id.edit)).getText().length());
        click(root, R.id.once);
        assertEquals(2, form.freq);
        // Opening the time dialog exposes timePicker. Setting 7 and 5 and pressing OK must leave
        // the zero-padded "07:05" at the end of the time view.
        click(root, R.id.occr_time);
        form.timePicker.setHour(7);
        form.timePicker.setMinute(5);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.occrTimeView.getText().toString().endsWith("07:05"));
    }

    @Test
    public void attachAndSubmitReachesServerHistoryAndUpload() throws Exception {
        // The picture and a log file are real files in external storage, so the media record and
        // the log archive have content behind them.
        File picture = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        // The log file makes a second upload whose name contains "Log_", checked in oss_filename
        // at the end.
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.welvitor.zlife.fttr/files/.log");
        logs.mkdirs();
        Files.write(new File(logs, "app.log").toPath(), "log line".getBytes());
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, addMedia(picture, "image/jpeg"));
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        View root = form.getView();
        RecyclerView grid = root.findViewById(R.id.media_range_recycle_view);
        // While nothing is attached, position 0 of the media grid holds the add button. Clicking
        // it starts a pick for result that allows 3 items.
        row(grid, 0).findViewById(R.id.media_add).performClick();
        Intent pick = Shadows.shadowOf(form.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(3, pick.getIntExtra("PICK_COUNT", 0));
        // Delivers the picker's result to the fragment as if the user had chosen the picture.
        Shadows.shadowOf(form.requireActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, form.mediaAdapter.getUris().size());
        // Drops the picker intent so the next started activity seen is the history screen.
        Shadows.shadowOf(app).clearNextStartedActivities();

        type(root, R.id.edit, "the picture freezes");
        type(root, R.id.phone, "13800138000");
        click(root, R.id.submit);
        // The submit finishes off the main thread, and the history screen starts only after the
        // server has answered.
        idleUntil(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent history = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FeedBackRecordActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());

        // The history intent carries the server's topic id, which is used to read the submission
        // back from the server and from the local row.
        String topicId = history.getStringExtra("topicId");
        assertEquals("the picture freezes", FeedbackBackendTest.query(topicId, null).getDetails().get(0).getText());
        // Attachments keep uploading after history opens. The test waits for record status 1
        // before it reads the uploaded names.
        idleUntil(() -> FeedBackDataRepo.getFeedbackByTopicId(app, topicId).getRecordStatus() == 1);
        FeedbackModel saved = FeedBackDataRepo.getFeedbackByTopicId(app, topicId);
        assertEquals(picture.getPath(), saved.getMediaPath1());
        // oss_filename holds comma-separated uploaded names: the picture first, then the log
        // archive.
        try (Cursor c = app.getContentResolver().query(FeedBackDBContract.FeedBack.URI, new String[]{"oss_filename"},
                "topic_id=?", new String[]{topicId}, null)) {
            c.moveToFirst();
            String[] uploaded = c.getString(0).split(",");
            assertTrue(uploaded[0].endsWith("shot.jpg"));
            assertTrue(uploaded[1].contains("Log_"));
        }
    }

    /** A picture of the given length in the media store, as the picker hands it back. */
    private static Uri sizedPicture(String name, long length) throws Exception {
        // setLength extends the file to the given size without the test writing any data, so sizes
        // of many megabytes stay cheap.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, addMedia(file, "image/jpeg"));
    }

    @Test
    public void largeFilesOnMobileDataWaitForWifiAndFailureShowsToast() throws Exception {
        // 10,000,001 bytes is large enough for the form to ask before sending, which this test
        // answers.
        Uri uri = sizedPicture("big.jpg", 10_000_001);
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        View root = form.getView();
        form.mediaAdapter.addUris(uri);
        type(root, R.id.edit, "large video attached");
        type(root, R.id.phone, "13800138000");
        // Unchecking the log box keeps the log archive out of this submission.
        form.submitLogCheck.setChecked(false);
        click(root, R.id.submit);
        // Pressing positive on the confirmation lets the upload wait for Wi-Fi. The
        // waiting_wifi_upload toast and record status 3 show that it was deferred.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> app.getString(R.string.waiting_wifi_upload).equals(ShadowToast.getTextOfLatestToast()));
        String topicId = Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("topicId");
        assertEquals(3, FeedBackDataRepo.getFeedbackByTopicId(app, topicId).getRecordStatus());

        // With the server stopped, the next submit must fail. The picture is cleared first so no
        // size dialog comes between the click and the request.
        server.server.stop(0);
        form.mediaAdapter.clearUI();
        click(root, R.id.submit);
        idleUntil(() -> app.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The failure path must leave the submit button enabled for another try.
        assertTrue(form.submitBtn.isEnabled());
    }

    @Test
    public void draftIsSavedReopenedAndDeleted() {
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        type(form.getView(), R.id.edit, "half written");
        // Pressing back with text typed brings up a dialog. Positive saves the draft and opens the
        // history screen.
        form.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FeedBackRecordActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The draft is the only stored row, so it is the first id that
        // queryAllTopicIdsWithNotLinkedAccountId returns. The test expects record status 5 for it.
        FeedbackModel draft = FeedBackDataRepo.getFeedbackByTopicId(app,
                FeedBackDataRepo.queryAllTopicIdsWithNotLinkedAccountId(app).get(0));
        assertEquals(5, draft.getRecordStatus());

        // Reopening with source "FeedBackRecordActivity" and the draft's topic id must load the
        // saved text back into the form.
        QuestionFragment reopened = openForm(new Intent(app, FeedbackActivity.class)
                .putExtra("source", "FeedBackRecordActivity").putExtra("feedback_model_topicId", draft.getTopicId()));
        assertEquals("half written", ((EditText) reopened.getView().findViewById(R.id.edit)).getText().toString());
        // After the text is emptied, pressing back and answering negative must delete the draft
        // row.
        type(reopened.getView(), R.id.edit, "");
        reopened.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(FeedBackDataRepo.getFeedbackByTopicId(app, draft.getTopicId()));
    }

    @Test
    public void historyListsRecordsAndOpensThem() throws Exception {
        // One row has record status 5 and status 0, the other record status 1 and status 2. In the
        // list the later insert sits at position 0, so the draft is at position 1.
        FeedBackDataRepo.insertFeedback(row("20240101120000", 5, 0), app);
        FeedBackDataRepo.insertFeedback(row("42", 1, 2), app);
        FeedBackRecordActivity history = open(FeedBackRecordActivity.class, new Intent(app, FeedBackRecordActivity.class));
        RecyclerView list = history.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        View draft = row(list, 1);
        View replied = row(list, 0);
        // The draft's wlan text shows wait_for_submit, and the other row's status text shows
        // replied.
        assertEquals(app.getString(R.string.wait_for_submit), ((TextView) draft.findViewById(R.id.wlan)).getText().toString());
        assertEquals(app.getString(R.string.replied), ((TextView) replied.findViewById(R.id.status)).getText().toString());

        // A submitted row opens the details screen with its topic id. A draft row reopens the form
        // through feedback_model_topicId, and a long press opens the picker.
        replied.performClick();
        Intent details = Shadows.shadowOf(history).getNextStartedActivity();
        assertEquals(CommentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("42", details.getStringExtra("topicId"));
        draft.performClick();
        assertEquals("20240101120000", Shadows.shadowOf(history).getNextStartedActivity().getStringExtra("feedback_model_topicId"));
        draft.performLongClick();
        assertEquals(FeedBackRecordPickerActivity.class.getName(),
                Shadows.shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // The row's own submit button sends the draft. The test expects the server to file it
        // under topic id "1" and the draft's local row to go.
        draft.findViewById(R.id.submit).performClick();
        // The draft's row goes before the row of the new topic comes: wait for both.
        idleUntil(() -> FeedBackDataRepo.getFeedbackByTopicId(app, "20240101120000") == null
                && FeedBackDataRepo.getFeedbackByTopicId(app, "1") != null);
        assertEquals("record 20240101120000", FeedbackBackendTest.query("1", null).getDetails().get(0).getText());
        assertNotNull(FeedBackDataRepo.getFeedbackByTopicId(app, "1"));
    }

    @Test
    public void pickerDeletesSelectedOnServerThenLocally() throws Exception {
        // Both topics are first created on the server, so the delete request has something to
        // remove there.
        String kept = FeedbackBackendTest.submit("keep", null);
        String gone = FeedbackBackendTest.submit("remove", null);
        FeedBackDataRepo.insertFeedback(row(kept, 1, 1), app);
        FeedBackDataRepo.insertFeedback(row(gone, 1, 1), app);
        FeedBackRecordPickerActivity picker = open(FeedBackRecordPickerActivity.class, new Intent(app, FeedBackRecordPickerActivity.class));
        RecyclerView list = picker.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Select-all toggles: the first click selects both rows and the second clears them again.
        picker.getSupportActionBar().getCustomView().findViewById(R.id.icon_selectall).performClick();
        assertEquals(2, picker.adapter.getFeedbackModelSelectorIds().size());
        picker.getSupportActionBar().getCustomView().findViewById(R.id.icon_selectall).performClick();
        assertEquals(0, picker.adapter.getFeedbackModelSelectorIds().size());
        // Position 0 holds the later insert, gone, so one click selects exactly that row and the
        // title count reads one.
        row(list, 0).performClick();
        assertEquals(app.getString(R.string.textview_count_checked, 1),
                ((TextView) picker.getSupportActionBar().getCustomView().findViewById(R.id.titleCount)).getText().toString());
        // container2 starts the delete, and the dialog confirms it. Only the selected topic must
        // vanish, both on the server (count 0) and locally.
        picker.findViewById(R.id.container2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> app.getString(R.string.feedback_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, FeedbackBackendTest.query(gone, null).getCount());
        assertNull(FeedBackDataRepo.getFeedbackByTopicId(app, gone));
        assertNotNull(FeedBackDataRepo.getFeedbackByTopicId(app, kept));
    }

    @Test
    public void conversationShowsRepliesAndSendsOne() throws Exception {
        String topicId = FeedbackBackendTest.submit("no sound", null);
        FeedBackDataRepo.insertFeedback(row(topicId, 1, 1), app);
        CommentAdd_Struct earlier = new CommentAdd_Struct();
        earlier.setId(topicId);
        earlier.setText("first reply");
        // An earlier reply is added through the manager and awaited, so the details screen loads
        // with exactly one comment.
        FeedbackServerRule.await(cb -> FeedBackManager.getInstance().addCommentReply(earlier, cb));

        CommentDetailsActivity details = open(CommentDetailsActivity.class, new Intent(app, CommentDetailsActivity.class)
                .putExtra("topicId", topicId).putExtra("category", 0));
        idleUntil(() -> details.commentAdapter.getCount() == 1);
        EditText reply = details.findViewById(R.id.replyEdit);
        reply.setText("second reply");
        // Sending must add a second comment. On the server it is entry 1 of the first detail's
        // reply list.
        details.findViewById(R.id.send).performClick();
        idleUntil(() -> details.commentAdapter.getCount() == 2);
        assertEquals("second reply", FeedbackBackendTest.query(topicId, null).getDetails().get(0).getReply().get(1).getText());

        // A long press on the header's content view copies the record text to the clipboard.
        details.headerView.findViewById(R.id.content).performLongClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("record " + topicId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void replyAfterLeavingTheForm() throws Exception {
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup();
        QuestionFragment form = screen.get().questionFragment;
        type(form.getView(), R.id.edit, "left too soon");
        type(form.getView(), R.id.phone, "13800138000");
        form.submitLogCheck.setChecked(false);
        // The reply comes only once the form is closed.
        CountDownLatch slow = new CountDownLatch(1);
        // Two tasks that block on the latch are queued ahead on the manager's executor, so the
        // submit cannot complete until the latch opens. The 20-second await caps the hold if the
        // latch is never released.
        for (int i = 0; i < 2; i++) {
            FeedBackManager.getInstance().executor.submit(() -> slow.await(20, TimeUnit.SECONDS));
        }
        click(form.getView(), R.id.submit);
        // The activity is torn down while the request is held back. The latch then opens, and the
        // late reply must still re-enable the kept fragment's button and store record status 1
        // under its topic id.
        screen.pause().stop().destroy();
        slow.countDown();
        idleUntil(() -> form.submitBtn.isEnabled());
        assertEquals(1, FeedBackDataRepo.getFeedbackByTopicId(app, form.topicId).getRecordStatus());
    }

    @Test
    public void textCutInsideAnEmoji() {
        View root = openForm(new Intent(app, FeedbackActivity.class)).getView();
        // 999 plain characters plus a two-char emoji make 1001. The cut to 1000 falls inside the
        // surrogate pair, and the field must still end at length 1000.
        type(root, R.id.edit, new String(new char[999]).replace('\0', 'a') + "\uD83D\uDE00");
        assertEquals(1000, ((EditText) root.findViewById(R.id.edit)).getText().length());
    }

    @Test
    public void recreatedFormHasOneFragment() {
        // recreate rebuilds the activity from saved state. Only one fragment may exist afterwards,
        // and questionFragment must point at the attached one, not at a detached copy.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.questionFragment.isAdded());
    }

    @Test
    public void draftSentWithoutLogsTakesNoOldZip() throws Exception {
        // An old log archive is left in the upLoad folder. After the draft is sent from its row,
        // the new record's file size of 0 shows that archive was not attached.
        Files.write(new File(app.getExternalFilesDir("upLoad"), "Log_old.zip").toPath(), "old".getBytes());
        FeedbackModel draft = row("20240101120000", 5, 0);
        draft.setChecked(true);
        FeedBackDataRepo.insertFeedback(draft, app);
        // The adapter is driven through a single view holder, with no activity or RecyclerView
        // around it.
        RecordAdapter adapter = new RecordAdapter(Arrays.asList(draft), 0, app);
        RecordAdapter.RecordViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.submitButton.performClick();
        idleUntil(() -> FeedBackDataRepo.getFeedbackByTopicId(app, "1") != null);
        assertEquals(0, FeedBackDataRepo.getFeedbackByTopicId(app, "1").getFileSize());
    }

    @Test
    public void refusedReplyKeepsItsText() throws Exception {
        // Topic "9" never reached the server, so sending a reply fails. The typed text must stay
        // in the box after the failure toast.
        FeedBackDataRepo.insertFeedback(row("9", 1, 1), app);
        CommentDetailsActivity details = open(CommentDetailsActivity.class, new Intent(app, CommentDetailsActivity.class)
                .putExtra("topicId", "9").putExtra("category", 0));
        EditText reply = details.findViewById(R.id.replyEdit);
        reply.setText("my answer");
        details.findViewById(R.id.send).performClick();
        idleUntil(() -> app.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("my answer", reply.getText().toString());
    }

    @Test
    public void pickedDateIsTheTimeSent() {
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        click(form.getView(), R.id.occr_data);
        // updateDate takes a zero-based month, so month 0 shows as 1 in the formatted text.
        // timeMillis must hold the picked day rather than the current one.
        form.datePicker.updateDate(2024, 0, 15);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(FeedBackUtils.formatDateWithSeconds(form.timeMillis).startsWith("2024/1/15 "));
    }

    @Test
    public void recycledHistoryRowShowsItsOwnState() {
        // Three rows in different states are bound in turn to one holder, as RecyclerView reuses
        // views. The last row, with record status 2, must hide submit and show the wlan text, so
        // no earlier row's visibility carries over.
        RecordAdapter adapter = new RecordAdapter(Arrays.asList(row("1", 1, 1), row("2", 5, 0), row("3", 2, 0)), 0, app);
        RecordAdapter.RecordViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(holder, i);
        }
        assertEquals(View.GONE, holder.submitButton.getVisibility());
        assertEquals(View.VISIBLE, holder.wlanText.getVisibility());
    }

    @Test
    public void serverStatusShowsItsImage() {
        FeedBackDataRepo.insertFeedback(row("7", 1, 1), app);
        CommentDetailsActivity details = open(CommentDetailsActivity.class, new Intent(app, CommentDetailsActivity.class)
                .putExtra("topicId", "7").putExtra("category", 0));
        // Gson accepts this lenient JSON with unquoted names. A detail status of 2 must make
        // statusImage visible.
        details.updateStatusImage(new Gson().fromJson("{count:1,details:[{status:2}]}", FeedBackDetail.class));
        assertEquals(View.VISIBLE, details.statusImage.getVisibility());
    }

    @Test
    public void streamedFilesOverTheLimitAreRefused() throws Exception {
        // 150,000,000 bytes is over the size limit. The empty stream registered next makes
        // available() give 0, so the refusal cannot rest on available().
        Uri uri = sizedPicture("huge.jpg", 150_000_000);
        // A streamed file: available() tells nothing of its size.
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[0]));
        QuestionFragment form = openForm(new Intent(app, FeedbackActivity.class));
        // Calls onActivityResult directly with the media request code, as the picker's return
        // would.
        form.onActivityResult(QuestionFragment.REQUEST_CODE_MEDIA, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(0, form.mediaAdapter.getUris().size());
    }

    @Test
    public void largeDraftFromHistoryAsksFirst() throws Exception {
        FeedbackModel draft = row("20240101120000", 5, 0);
        // A draft with file size 10,000,001, sent from its history row, must show the confirmation
        // dialog before anything uploads.
        draft.setFileSize(10_000_001);
        FeedBackDataRepo.insertFeedback(draft, app);
        FeedBackRecordActivity history = open(FeedBackRecordActivity.class, new Intent(app, FeedBackRecordActivity.class));
        RecyclerView list = history.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.submit).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    }
}
