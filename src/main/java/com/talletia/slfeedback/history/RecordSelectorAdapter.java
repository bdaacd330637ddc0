/*
 * Shows feedback records in a multi-select list. Selection is tracked as a list of topic ids
 * rather than on the views, so checkboxes come back correctly when holders are recycled. A row tap
 * flips its checkbox, toggles the id and reports to the listener the new count and whether every
 * row is now selected. setSelectAllOrCancel does the same for all rows at once and redraws the
 * list.
 */
package com.talletia.slfeedback.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mars.xlog.Log;
import com.talletia.mifavor.widget.CheckBoxZTE;
import com.talletia.slfeedback.R;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.utils.FeedBackUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordSelectorAdapter extends RecyclerView.Adapter<RecordSelectorAdapter.SelectorViewHolder> {
    public static final String TAG = "RecordSelectorAdapter";
    public List<FeedbackModel> feedbackModelList;
    public final int category;
    public List<String> selectedIds;
    /**
     * Called without a null check on every tap and on select-all, so it must be non-null.
     */
    public OnMultiSelectionActionListener listener;

    public static class SelectorViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public CheckBoxZTE checkBox;
        public TextView contentText;
        public TextView timeText;

        public SelectorViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.record_selector_item);
            checkBox = view.findViewById(R.id.checkbox);
            contentText = view.findViewById(R.id.history_content);
            timeText = view.findViewById(R.id.history_time);
        }
    }

    public RecordSelectorAdapter(List<FeedbackModel> feedbackModels, int category, OnMultiSelectionActionListener listener) {
        this.feedbackModelList = feedbackModels;
        this.category = category;
        selectedIds = new ArrayList<String>();
        this.listener = listener;
        Log.d(TAG, "mFeedbackModelList=" + this.feedbackModelList);
        Log.d(TAG, "mCategory=" + this.category);
    }

    public interface OnMultiSelectionActionListener {
        void onTextViewCountUpdateAction(int cnt);

        void onImageButtonSelectAllUpdateAction(boolean isAllSelected);
    }

    @NonNull
    @Override
    public SelectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record_selector_layout, parent, false);
        return new SelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectorViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: " + category);
        FeedbackModel feedbackModel = feedbackModelList.get(position);
        Log.d(TAG, "feedbackModel=" + feedbackModel);
        final String topicId = feedbackModel.getTopicId();

        holder.contentText.setText(feedbackModel.getContent());
        holder.timeText.setText(FeedBackUtils.formatDateWithSeconds(feedbackModel.getTs()));
        // The checkbox is rebuilt from selectedIds because a recycled holder may still show
        // another row's check.
        if (selectedIds.contains(topicId)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox and selectedIds are toggled together, which keeps them in step as
                // long as binding restored the checkbox from selectedIds.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                if (selectedIds.contains(topicId)) {
                    selectedIds.remove(topicId);
                } else {
                    selectedIds.add(topicId);
                }
                int cnt = selectedIds.size();
                listener.onTextViewCountUpdateAction(selectedIds.size());
                // For example, 3 selected out of 3 rows reports true, and 2 out of 3 reports
                // false.
                listener.onImageButtonSelectAllUpdateAction(cnt == getItemCount());
            }
        });
    }

    public List<FeedbackModel> getData() {
        return feedbackModelList;
    }

    @Override
    public int getItemCount() {
        return feedbackModelList.size();
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<String> getFeedbackModelSelectorIds() {
        return selectedIds;
    }

    public boolean isAllItemSelected() {
        return selectedIds.size() == getItemCount();
    }

    /**
     * Clears only each model's checked flag; it changes neither selectedIds nor the displayed
     * checkboxes.
     */
    public void revertAllElementsUnChecked() {
        for (int i = 0; i < feedbackModelList.size(); i++) {
            feedbackModelList.get(i).setChecked(false);
        }
    }

    /**
     * Toggles between none and all. For example, 2 of 5 selected becomes all 5, and 5 of 5 becomes
     * none. With an empty list, 0 equals 0, so the list is cleared and all-selected is reported as
     * true.
     */
    public void setSelectAllOrCancel() {
        if (selectedIds.size() == getItemCount()) {
            selectedIds.clear();
        } else {
            selectedIds.clear();
            for (int i = 0; i < feedbackModelList.size(); i++) {
                selectedIds.add(feedbackModelList.get(i).getTopicId());
            }
        }
        notifyDataSetChanged();
        int selectedSize = selectedIds.size();
        listener.onTextViewCountUpdateAction(selectedSize);
        boolean isAllSelected = selectedSize == getItemCount();
        listener.onImageButtonSelectAllUpdateAction(isAllSelected);
    }
}
