/*
 * Shows one category's feedback records, which the LoaderManager loads through FeedbackLoader and
 * which are then turned into FeedbackModel objects for a RecordAdapter. The category comes from
 * the starting intent and is shared by the loader, the adapter and the screens opened from a row.
 * Each load rebuilds the adapter and its click handlers. A tap picks the next screen from the
 * record's status, and a long press opens FeedBackRecordPickerActivity for the same category.
 */
package com.talletia.slfeedback.history;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.FeedbackActivity;
import com.talletia.slfeedback.R;
import com.talletia.slfeedback.details.CommentDetailsActivity;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.utils.FeedBackUtils;
import com.talletia.slfeedback.view.FeedBackBaseHomeActivity;

import java.util.List;

/**
 * The feedback history: every record of a category with its state. A draft opens back into the
 * form, a submitted record opens its conversation, a long press opens the multi-delete picker.
 */
public class FeedBackRecordActivity extends FeedBackBaseHomeActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "FeedBackRecordActivity";
    private int category;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_record);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initActionBar(getSupportActionBar(), R.string.feedback_record);
        // A missing category extra gives 0, and the screen then lists type 0 records.
        category = getIntent().getIntExtra(FeedBackUtils.CATEGORY, 0);
        // The topic id extra is only logged here.
        Log.d(TAG, "new topicId=" + getIntent().getStringExtra(FeedBackUtils.TOPICID));
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Loader id 0 is the only loader. After a configuration change the LoaderManager keeps it
        // and hands its last cursor to onLoadFinished again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new FeedbackLoader(this, null, category);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // This runs for the first load and for every reload, so each time a new adapter with new
        // listeners replaces the old one. The cursor stays with the loader.
        List<FeedbackModel> records = FeedBackDataRepo.parseFeedbackModel(cursor);
        adapter = new RecordAdapter(records, category, this);
        adapter.setOnItemClickListener(this::openRecord);
        // The pressed position is ignored: the picker gets only the category.
        adapter.setOnItemLongClickListener(position -> startActivity(
                new Intent(this, FeedBackRecordPickerActivity.class).putExtra(FeedBackUtils.CATEGORY, category)));
        recyclerView.setAdapter(adapter);
    }

    private void openRecord(int position) {
        // The position indexes the adapter's current list, which is the one built by the latest
        // load.
        FeedbackModel record = adapter.getData().get(position);
        Intent intent;
        // Only records still waiting for submission reopen the form, keyed by topic id with this
        // screen's tag as the source. Every other status opens the conversation.
        if (record.getRecordStatus() == FeedBackDBContract.STATUS_WAIT_SUBMIT) {
            intent = new Intent(this, FeedbackActivity.class)
                    .putExtra("source", TAG)
                    .putExtra("feedback_model_topicId", record.getTopicId());
        } else {
            intent = new Intent(this, CommentDetailsActivity.class)
                    .putExtra(FeedBackUtils.TOPICID, record.getTopicId())
                    .putExtra(FeedBackUtils.CATEGORY, category);
        }
        startActivity(intent);
    }

    /**
     * Nothing is released here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
