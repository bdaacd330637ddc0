/*
 * Shows the stored feedback records for one category as a multi-select list and lets the user
 * delete the selected ones. onCreate reads the category extra, builds the custom action bar and
 * the two-button bottom bar, then starts loader 0. onLoadFinished parses the cursor into
 * mFeedbackModelList and only then creates the adapter, so adapter stays null until the first load
 * completes. The adapter reports selection changes through
 * MultiSelectionActionBarIconChangeListener, which updates the title count and the select-all
 * icon, and enables or disables delete. Deleting asks for confirmation, sends the selected ids to
 * the server, and removes the same ids from the local database only when the server reports
 * success.
 */
package com.talletia.slfeedback.history;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.FeedBackManager;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.R;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedBackDelete_Struct;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.utils.FeedBackUtil;
import com.talletia.slfeedback.view.FeedBackBaseHomeActivity;
import com.talletia.slui.AlertDialog;
import com.talletia.slui.CommonUiUtils;

import java.util.List;

/**
 * FeedbackRecord 界面activity；
 * 实现查看，删除 反馈记录；
 */
public class FeedBackRecordPickerActivity extends FeedBackBaseHomeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "FeedBackRecordPickerAct";
    public RecyclerView recyclerView;
    public RecordSelectorAdapter adapter = null;
    public MultiSelectionActionBarIconChangeListener mActionListener = null;
    public TopBarOptionButton topBarOptionButton;
    public TextView titleCountView;
    public View selectAllTextView;
    public ImageView selectAllIcon;
    public OperationsBottomBar bottomBar;
    public View actionBarView;
    public Context context;

    public List<FeedbackModel> mFeedbackModelList;
    public int category;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Category 0 is used when the intent carries no "category" extra; the same value filters
        // the loader query and is handed to the adapter.
        category = getIntent().getIntExtra("category", 0);
        setContentView(R.layout.record_picker);

        // setupActionBar must run before the icon tint below because it assigns selectAllIcon from
        // the inflated custom view; setupBottomBar assigns bottomBar, which the selection listener
        // later enables and disables.
        setupActionBar();

        setupBottomBar();
        context = this;
        // 设置 SelectAll Button 的状态

        Drawable selectall_icon = getResources().getDrawable(R.drawable.done_all);
        // Starts with the done_all icon, the same look the listener uses when not every record is
        // selected.
        selectall_icon.setTint(context.getResources().getColor(R.color.mfv_common_acb_icon));
        selectAllIcon.setImageDrawable(selectall_icon);
        selectAllIcon.setAlpha(1.0f);
        // The listener must exist before the loader starts, since onLoadFinished passes it into
        // the adapter and also calls it directly.
        mActionListener = new MultiSelectionActionBarIconChangeListener();

        // Loader id 0 with no arguments; its cursor arrives in onLoadFinished, and LoaderManager
        // reuses an existing loader with this id instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Runs on every onLoadFinished, so each load replaces the adapter with a new one built from
     * the freshly parsed list, and any earlier selection is lost.
     */
    public final void setupRecyclerView() {
        adapter = new RecordSelectorAdapter(mFeedbackModelList,category, mActionListener);
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(FeedBackRecordPickerActivity.this,
                RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }


    /**
     * Without a network connection only a toast is shown and the selection is left as it is; with
     * an empty selection it logs and returns without opening the dialog.
     */
    public final void deleteSelectedRecords() {
        if (!FeedBackUtil.isNetConnection(context)) {
            Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_LONG).show();
        } else {
            List<String> idLists = adapter.getFeedbackModelSelectorIds();
            if (idLists == null || idLists.size() == 0) {
                Log.e(TAG, "delete idLists is null, please check");
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.capture_del)
                    .setMessage(idLists.size() == 1 ? getString(R.string.delete_record_info) : getString(R.string.delete_records_info))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FeedBackDelete_Struct feedback_delete = new FeedBackDelete_Struct();
                            // The ids are read again from the adapter at confirm time instead of
                            // reusing the list captured before the dialog was shown.
                            List<String> idLists = adapter.getFeedbackModelSelectorIds();
                            if (idLists == null || idLists.size() == 0) {
                                Log.e(TAG, "delete idLists is null, please check");
                                return;
                            }
                            int size = idLists.size();
                            String[] ids = new String[size];
                            if (size == 0) {
                                Log.e(TAG, "delete No ids, please check");
                                return;
                            }
                            // toArray fills the presized array in the order of the adapter's id
                            // list.
                            idLists.toArray(ids);
                            feedback_delete.setIds(ids);
                            feedback_delete.setAppid("YOUR_APP_ID");
                            Log.d(TAG, "delete ids.size=" + ids.length);
                            // Both callbacks post their Toast to the main looper through a
                            // Handler, so the Toast is shown on the UI thread whichever thread
                            // invokes the callback.
                            FeedBackManager.getInstance().delFeedback(feedback_delete, new IFeedBackResponseCallback() {
                                @Override
                                public void onSuccess(final Object result) {
                                    Log.d(TAG, "server delete Success");
                                    // Local rows are removed only after the server succeeds; the
                                    // returned count is compared with the id count, e.g. 3 ids but
                                    // 2 rows deleted logs a failure, yet the success toast is
                                    // still shown.
                                    int delete_count = FeedBackDataRepo.deleteFeedbackByTopicIds(ids, context);
                                    if (delete_count == ids.length) {
                                        Log.d(TAG, "DB delete Success");
                                    } else {
                                        Log.e(TAG, "DB delete Failure, please check");
                                    }
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.feedback_delete_success, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    // On server failure the local database is not touched and the
                                    // selection stays as it was.
                                    Log.d(TAG, "server delete Failure");
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.feedback_delete_fail, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Receives selection changes from RecordSelectorAdapter and mirrors them in the action bar and
     * bottom bar.
     */
    public final class MultiSelectionActionBarIconChangeListener implements RecordSelectorAdapter.OnMultiSelectionActionListener {
        @Override
        public void onImageButtonSelectAllUpdateAction(boolean all) {
            // all false shows done_all, offering to select everything; all true shows
            // done_all_off, offering to clear; both get the same tint and full alpha.
            if (!all) {
                Drawable selectall_icon = context.getResources().getDrawable(R.drawable.done_all);
                selectall_icon.setTint(context.getResources().getColor(R.color.mfv_common_acb_icon));
                selectAllIcon.setImageDrawable(selectall_icon);
                selectAllIcon.setAlpha(1.0f);
            } else {
                Drawable selectall_icon_off = context.getResources().getDrawable(R.drawable.done_all_off);
                selectall_icon_off.setTint(context.getResources().getColor(R.color.mfv_common_acb_icon));
                selectAllIcon.setImageDrawable(selectall_icon_off);
                selectAllIcon.setAlpha(1.0f);
            }
        }

        @Override
        public void onTextViewCountUpdateAction(int count) {
            // A positive count fills textview_count_checked, e.g. 2 gives the formatted "2
            // selected" string, while 0 restores the hint text.
            if (count > 0) {
                titleCountView.setText(FeedBackRecordPickerActivity.this.getString(R.string.textview_count_checked, count));
            } else {
                titleCountView.setText(FeedBackRecordPickerActivity.this.getString(R.string.textview_count_hint));
            }
            // Delete (index 1) is enabled only while at least one record is selected.
            bottomBar.setBottomButtonEnable(1, count > 0);
        }
    }

    public final void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        CommonUiUtils.setCardBackground(toolbar, this);

        //设置 actionbar 相关自定义
        actionBarView = LayoutInflater.from(this).inflate(
                R.layout.multi_selection_actionbar, null);

        // Passing DISPLAY_SHOW_CUSTOM as both value and mask turns on the custom view while
        // leaving the other display flags unchanged.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(actionBarView, layout);

        // init title + count
        titleCountView = actionBarView.findViewById(R.id.titleCount);
        titleCountView.setText(R.string.textview_count_hint);

        // init select all text
        selectAllTextView = actionBarView.findViewById(R.id.selectall_icon_text);
        selectAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        // init select all icon
        selectAllIcon = actionBarView.findViewById(R.id.icon_selectall);
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips toggling when the list is empty; setSelectAllOrCancel changes the
                // selection, and the adapter reports the result back through mActionListener.
                if (adapter.getItemCount() > 0) {
                    adapter.setSelectAllOrCancel();
                }
            }
        });

        // Once setCustomView has attached the view to the Toolbar, zeroing its content insets lets
        // the custom bar start at the left edge.
        if (actionBarView.getParent() instanceof Toolbar) {
            Toolbar parent = (Toolbar) actionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }
    }


    public final void setupBottomBar() {
        bottomBar = findViewById(R.id.bottom_option_button);
        // Set bottom button status and text
        bottomBar.setBottomBarVisible(true);
        // Delete starts disabled and is enabled later by onTextViewCountUpdateAction once
        // something is selected.
        bottomBar.setBottomButtonEnable(1, false);
        // Index 0 is cancel and index 1 is delete, the same indices optionButtonListener
        // dispatches on.
        bottomBar.setBottomButtonText(0, getString(R.string.capture_cancel));
        bottomBar.setBottomButtonText(1, getString(R.string.capture_del));
        bottomBar.setBottomButtonIcon(0, R.drawable.close_black);
        bottomBar.setBottomButtonIcon(1, R.drawable.delete_black);
        // Set bottom button click listener
        bottomBar.setButtonListener(optionButtonListener);
    }


    public TopBarOptionButton.OptionButtonListener optionButtonListener = new TopBarOptionButton.OptionButtonListener() {
        @Override
        public void onOptionButtonClick(int index) {
            // OperationsBottomBar reports container1 as 0 and container2 as 1; any other index is
            // ignored.
            if (index == 0) { //cancel
                finish();
            } else if (1 == index) { //delete
                deleteSelectedRecords();
            }
        }
    };


    public final void setupTopBarOptionButton(View view) {
        if (null == view) {
            Log.e(TAG, "[setupTopBarOptionButton] parentView is null");
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the picker the same way cancel does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        // The category read in onCreate selects which records the loader returns.
        return new FeedbackLoader(this, null, category);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished enter");
        mFeedbackModelList = FeedBackDataRepo.parseFeedbackModel(cursor);
        Log.d(TAG, "onLoadFinished: mFeedbackModelList.size=" + mFeedbackModelList.size());
        // An empty result requests finish, but finish does not return, so the recycler and
        // counters below are still set up for the empty list.
        if (mFeedbackModelList.size() == 0) {
            finish();
        }
        setupRecyclerView();

        // A freshly built adapter is checked for selected ids; with none, the title goes back to
        // the hint, delete is disabled and the select-all icon is shown.
        if (adapter.getFeedbackModelSelectorIds().size() == 0) {

            mActionListener.onTextViewCountUpdateAction(0);
            mActionListener.onImageButtonSelectAllUpdateAction(false);
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The list and adapter keep no reference to the cursor, so nothing is released here.
        Log.d(TAG, "onLoaderReset:");
    }
}
