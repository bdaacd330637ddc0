/*
 * Shows one feedback item with its reply thread and lets the user post a new reply. The topic id
 * and category come from the launching intent. The header (content, topic id, time, frequency and
 * status) is first filled from the locally stored record. A server query then replaces the reply
 * list and status and writes that status back to local storage, with every server callback posting
 * its view work to the main thread. Sending posts the typed text and, once accepted, puts a
 * locally built reply at the top of the list, while a layout listener lifts the reply bar above
 * the soft keyboard.
 */
package com.talletia.slfeedback.details;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.mifavor.widget.ListViewMFV;
import com.talletia.slfeedback.FeedBackManager;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.R;
import com.talletia.slfeedback.model.CommentAdd_Struct;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedBackDetail;
import com.talletia.slfeedback.model.FeedBackDetailResponse;
import com.talletia.slfeedback.model.FeedBackQuery_Struct;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.utils.FeedBackUtils;
import com.talletia.slfeedback.view.FeedBackBaseHomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Keeps all view references and the topic id as shared fields. initViews needs context and
 * category set first, and bindFeedbackModel needs the header views that initViews finds.
 */
public class CommentDetailsActivity extends FeedBackBaseHomeActivity {

    public static final String TAG = "CommentDetailsActivity";

    /**
     * Values that Reply.getType() is compared with in getView to pick the origin label; any other
     * value is shown as a user reply in grey.
     */
    public static final int TYPE_USER = 0;
    public static final int TYPE_AUTO = 1;
    public static final int TYPE_CUSTOMER = 2;
    /**
     * Set to this activity in onCreate before initViews, which uses it to inflate the header and
     * query local storage; the adapter and the server callbacks also read it.
     */
    public Context context = null;
    public ListViewMFV commentList = null;

    //回复布局
    public RelativeLayout replyLayout = null;
    public EditText replyEdit = null;
    public ImageView sendButton = null;

    /**
     * Created empty in initViews; initData replaces its list and the send callback inserts into
     * it, both on the main thread.
     */
    public ReplyAdapter commentAdapter;
    //反馈项索引
    public String topicId = null;
    //反馈项category
    public int category;
    //反馈项内容
    public TextView contentText = null;
    //反馈项编号
    public TextView serialNoText = null;
    public RelativeLayout freqRangeLayout = null;
    //反馈项上报时间
    public TextView serialTimeText = null;
    public TextView freqStateText = null;
    public ImageView statusImage = null;
    /**
     * Added as a list header, so it takes ListView position 0 ahead of every reply row.
     */
    public View headerView;

    //根窗口布局，监听键盘事件
    public View decorView;

    public String[] extraLabels = null;

    /**
     * Index matches the numeric frequency stored with a question item: 0, 1 and 2 map to the three
     * labels, and bindFeedbackModel falls back to the first label for any other number. Read
     * through BaseApp's context when the activity object is constructed, before onCreate runs.
     */
    public String[] frequencyLabels = {
            BaseApp.Companion.getBaseAppContext().getResources().getString(R.string.freq_always),
            BaseApp.Companion.getBaseAppContext().getResources().getString(R.string.freq_occasionally),
            BaseApp.Companion.getBaseAppContext().getResources().getString(R.string.freq_once)
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSystemUiVisibilityForLight();
        // setSystemUiVisibility replaces the whole flag set, so in night mode this drops the light
        // status and navigation bar flags set just above and keeps only the full-screen layout; it
        // must run after that call to take effect.
        if (getDarkModeStatus(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Both extras are read before initViews, which uses category to decide whether the
        // frequency row is shown; a missing category reads as -1.
        topicId = getIntent().getStringExtra("topicId");
        category = getIntent().getIntExtra("category", -1);
        setContentView(R.layout.comment_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initActionBar(getSupportActionBar(), R.string.feedback_detail);
        // Must precede initViews, which inflates the header and queries storage through context.
        context = this;
        initViews();

        decorView = findViewById(R.id.root_view);
        decorView = getWindow().getDecorView();
        decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getRootView().getHeight();
                // keyboardHeight is the strip of the root view hidden below the visible frame. For
                // example, root height 2400 with visible bottom 1500 gives 900, so the reply bar
                // gets a 900 px bottom margin; a 120 px navigation strip gives 120, below the 200
                // threshold, so the margin returns to 0.
                int keyboardHeight = screenHeight - r.bottom;


                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) replyLayout.getLayoutParams();
                int oldBottomMargin = layoutParams.bottomMargin;

                if (keyboardHeight > 200) {
                    // 键盘弹出了
                    layoutParams.setMargins(0, 0, 0, keyboardHeight);
                } else {
                    // 键盘回弹了
                    layoutParams.setMargins(0, 0, 0, 0);

                }
                // Only a changed margin asks for a new layout: each layout pass calls this listener
                // again, so an unconditional request would lay the screen out without end.
                if (layoutParams.bottomMargin != oldBottomMargin) {
                    replyLayout.setLayoutParams(layoutParams);
                }
            }
        });

    }

    /**
     * Lets content draw behind transparent status and navigation bars. From Android O on it also
     * sets the light-bar flags so the bars use dark icons; before O only a stable full-screen
     * layout is requested. Returns without change when there is no window.
     */
    public void setSystemUiVisibilityForLight() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

    }

    /**
     * Finds the reply bar and header views, adds the header, fills it from the stored record for
     * topicId, sets the adapter and then starts the server query. The frequency view is looked up
     * only for question items, and bindFeedbackModel reads it under the same test, so it is not
     * touched while null.
     */
    public final void initViews() {
        commentList = findViewById(R.id.comment_list);
        replyLayout = findViewById(R.id.replay);
        replyEdit = findViewById(R.id.replyEdit);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(sendClickListener);

        headerView = LayoutInflater.from(context).inflate(R.layout.comment_details_header, null);
        contentText = headerView.findViewById(R.id.content);
        serialNoText = headerView.findViewById(R.id.serialNo);
        serialTimeText = headerView.findViewById(R.id.serialTime);
        freqRangeLayout = headerView.findViewById(R.id.freqRange);
        if (category == FeedBackDBContract.QUESTION_TYPE) {
            freqRangeLayout.setVisibility(View.VISIBLE);
            freqStateText = headerView.findViewById(R.id.freqState);
        }
        statusImage = headerView.findViewById(R.id.imageStatus);
        commentList.addHeaderView(headerView);
        commentAdapter = new ReplyAdapter(new ArrayList<>());
        // Any drag or fling of the list hides the soft keyboard when a view holds focus; the idle
        // state does nothing and onScroll is left empty.
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        if (getCurrentFocus() != null) {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                                    hideSoftInputFromWindow(CommentDetailsActivity.this.getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);

                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (getCurrentFocus() != null) {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                                    hideSoftInputFromWindow(CommentDetailsActivity.this.getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                        }


                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Fills the header from local storage first, so it shows even when offline; initData then
        // refreshes the status and replies from the server.
        bindFeedbackModel(FeedBackDataRepo.queryByTopicId(context, topicId));
        commentList.setAdapter(commentAdapter);
        initData();

    }

    /**
     * Sends the typed reply. With no network it only shows a toast and leaves the text in the box.
     * Only an empty string is refused, so text of spaces alone is sent.
     */
    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!FeedBackUtils.isNetConnection(context)) {
                Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            Editable replyText = replyEdit.getText();
            if (replyText == null) {//无内容直接返回
                return;
            }
            String content = replyText.toString();
            if (TextUtils.isEmpty(content)) {//无内容
                return;
            }
            //底部回复非空内容消息添加后，清除文本编辑区域
            replyEdit.setText("");
            final CommentAdd_Struct commentAdd_struct = new CommentAdd_Struct();
            commentAdd_struct.setAppid("YOUR_APP_ID");
            commentAdd_struct.setId(topicId);
            commentAdd_struct.setText(content);
            // The same timestamp goes to the server and to the locally built reply, so the new row
            // shows the send time without waiting for a fresh query.
            long timeMillis = Calendar.getInstance().getTimeInMillis();
            commentAdd_struct.setTs(timeMillis);

            //请求回复消息插入运营系统
            FeedBackManager.getInstance().addCommentReply(commentAdd_struct, new IFeedBackResponseCallback() {
                public void onSuccess(Object response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            //生成页面显示专用回复消息
                            FeedBackDetail.Detail.Reply reply = new FeedBackDetail.Detail.Reply();
                            reply.setText(content);
                            reply.setTs(timeMillis);
                            reply.setTimeText(FeedBackUtils.formatDate(timeMillis));
                            //页面显示专用回复消息添加到最前面
                            commentAdapter.addReply(reply);
                            commentAdapter.notifyDataSetChanged();
                            // Position 0 is the header view, so this scrolls back to the top,
                            // where the new reply sits just below the header.
                            commentList.setSelection(0);
                        }
                    });
                }

                public void onFailure(int code, String message) {
                    // The reply was not taken: give its text back and say so.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            replyEdit.setText(content);
                            Toast.makeText(context, R.string.feedback_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    };

    /**
     * Asks the server for the thread of topicId. With no network it shows a toast and leaves the
     * header as bound from storage and the reply list empty.
     */
    public final void initData() {
        if (!FeedBackUtils.isNetConnection(context)) {
            Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        FeedBackQuery_Struct feedBackQuery_struct = new FeedBackQuery_Struct();
        feedBackQuery_struct.setAppid("YOUR_APP_ID");
        feedBackQuery_struct.setId(topicId);

        FeedBackManager.getInstance().queryFeedbacks(feedBackQuery_struct, new IFeedBackResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                //记得拷贝到主线程更新UI
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentDetailsActivity.this, context.getString(R.string.failed_to_get_data), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(Object response) {
                //记得拷贝到主线程更新UI
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The response is cast to FeedBackDetailResponse; only a result holding
                        // exactly one detail is used, and any other count leaves the screen as it
                        // is.
                        FeedBackDetailResponse result = (FeedBackDetailResponse) response;
                        Log.d(TAG, "result=" + result);
                        if (result != null && result.getData().getCount() == 1) {
                            // Everything is taken from the first detail: the status image, the
                            // reply list (reversed in place by setReplies) and the stored status,
                            // so the local record matches the server.
                            updateStatusImage(result.getData());
                            commentAdapter.setReplies(result.getData().getDetails().get(0).getReply());
                            commentAdapter.notifyDataSetChanged();
                            FeedBackDataRepo.updateFeedbackStatusByTopicId(context, topicId, result.getData().getDetails().get(0).getStatus());
                        }
                    }
                });

            }
        });
    }

    /**
     * Shows the status of the first detail: replied, resolved and accepted each pick their
     * drawable, and any other status hides the image. The detail list must hold at least one
     * entry.
     */
    public final void updateStatusImage(FeedBackDetail result) {
        FeedBackDetail.Detail detail = result.getDetails().get(0);
        Log.d(TAG, "detail=" + detail);
        // The view may have been hidden for the locally stored status.
        statusImage.setVisibility(View.VISIBLE);
        if (detail.getStatus() == FeedBackDBContract.SERVER_STATUS_REPLIED) {
            statusImage.setImageResource(R.drawable.status_replied);
        } else if (detail.getStatus() == FeedBackDBContract.SERVER_STATUS_RESOLVED) {
            statusImage.setImageResource(R.drawable.status_resolved);
        } else if (detail.getStatus() == FeedBackDBContract.SERVER_STATUS_ACCEPTED) {
            statusImage.setImageResource(R.drawable.status_accepted);
        } else {
            statusImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from the stored record; model must not be null. Long-pressing the content
     * or the topic id copies that text to the clipboard under the label "text" and shows a
     * confirming toast.
     */
    public final void bindFeedbackModel(FeedbackModel model) {
        String content = model.getContent();
        contentText.setText(content);
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                CharSequence text = ((TextView) v).getText();
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
                Toast.makeText(getApplicationContext(), R.string.feedback_detail_text, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        serialNoText.setText(model.getTopicId());
        serialNoText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                CharSequence text = ((TextView) v).getText();
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
                Toast.makeText(getApplicationContext(), R.string.feedbakc_detail_num, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        serialTimeText.setText(model.getOccurrenceTime());
        if (category == FeedBackDBContract.QUESTION_TYPE) {
            // For question items freq must hold a decimal integer, since Integer.parseInt throws
            // on anything else. For example "1" shows frequencyLabels[1], while "5" or "-1" falls
            // outside 0..2 and shows the always label.
            int value = Integer.parseInt(model.freq);
            if (value < 0 || value >= frequencyLabels.length) {
                freqStateText.setText(R.string.freq_always);
            } else {
                freqStateText.setText(frequencyLabels[value]);
            }
        }

        // Same mapping as updateStatusImage, but an unknown status here only hides the image;
        // updateStatusImage makes it visible again when the server answers.
        int resolvingStatus = model.getStatus();
        if (resolvingStatus == FeedBackDBContract.SERVER_STATUS_REPLIED) {     //已回复：未解决
            statusImage.setImageResource(R.drawable.status_replied);

        } else if (resolvingStatus == FeedBackDBContract.SERVER_STATUS_RESOLVED) {   //已解决
            statusImage.setImageResource(R.drawable.status_resolved);

        } else if (resolvingStatus == FeedBackDBContract.SERVER_STATUS_ACCEPTED) {          //采纳: 待反馈
            statusImage.setImageResource(R.drawable.status_accepted);
        } else {
            statusImage.setVisibility(View.GONE);
        }
    }

    /**
     * Backs the reply list. Position 0 is the highlighted top row: sent replies are inserted
     * there, and server replies are reversed into the list.
     */
    public class ReplyAdapter extends BaseAdapter {
        public List<FeedBackDetail.Detail.Reply> replies;

        public ReplyAdapter(ArrayList<FeedBackDetail.Detail.Reply> list) {
            this.replies = list;
        }

        /**
         * Keeps the given list itself and reverses it in place, so the caller's list changes too
         * and the response order is flipped; for example replies A, B, C arrive and show as C, B,
         * A with C on top.
         */
        public void setReplies(List<FeedBackDetail.Detail.Reply> list) {
            this.replies = list;
            Collections.reverse(list);
        }

        /**
         * Inserts at index 0, which getView styles as the top green row; the current list must
         * accept insertion.
         */
        public void addReply(FeedBackDetail.Detail.Reply reply) {
            replies.add(0, reply);
        }


        public List<FeedBackDetail.Detail.Reply> getReplies() {
            return replies;
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Tints all four timeline pieces of a row with one colour; getView may then override the
         * start point alone.
         */
        public final void tintDividers(ViewHolder holder, ColorStateList color) {
            holder.dividerPoint.setBackgroundTintList(color);
            holder.dividerPointEnd.setBackgroundTintList(color);
            holder.headerDivider.setBackgroundTintList(color);
            holder.footerDivider.setBackgroundTintList(color);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            FeedBackDetail.Detail.Reply reply = replies.get(position);
            if (convertView == null) {

                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.comment_detials_item, null);
                viewHolder.timeView = convertView.findViewById(R.id.time);
                viewHolder.originView = convertView.findViewById(R.id.origin);
                viewHolder.contentView = convertView.findViewById(R.id.content);
                viewHolder.headerDivider = convertView.findViewById(R.id.divider_header);
                viewHolder.footerDivider = convertView.findViewById(R.id.divider_footer);
                viewHolder.dividerPoint = convertView.findViewById(R.id.divider_point);
                viewHolder.dividerPointEnd = convertView.findViewById(R.id.divider_point_end);
                convertView.setTag(viewHolder);
            }

            // Read back from the tag for both new and recycled views, so the rest of the method
            // works the same either way.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.footerDivider.setVisibility(View.VISIBLE);
            viewHolder.headerDivider.setVisibility(View.VISIBLE);
            int grey_divider = getColor(R.color.grey_time_line);
            if (replies.size() == 1) {
                Log.d(TAG, "getView: size == 1");
                viewHolder.dividerPointEnd.setVisibility(View.VISIBLE);
                tintDividers(viewHolder, ColorStateList.valueOf(getColor(R.color.zte_green)));
                viewHolder.contentView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rectangle_first_comment, null));
                viewHolder.originView.setTextColor(getColor(R.color.zte_green));
                viewHolder.contentView.setTextColor(getColor(R.color.zte_green));
            } else {
                Log.d(TAG, "getView: size > 1");
                viewHolder.dividerPointEnd.setVisibility(View.GONE);
                if (position == 0) {
                    tintDividers(viewHolder, ColorStateList.valueOf(getColor(R.color.zte_green)));
                    viewHolder.contentView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rectangle_first_comment, null));
                    viewHolder.originView.setTextColor(getColor(R.color.zte_green));
                    viewHolder.contentView.setTextColor(getColor(R.color.zte_green));

                } else {
                    if (position == replies.size() - 1) {
                        viewHolder.footerDivider.setBackgroundColor(grey_divider);
                        viewHolder.footerDivider.setVisibility(View.GONE);
                        viewHolder.headerDivider.setVisibility(View.GONE);
                        tintDividers(viewHolder, ColorStateList.valueOf(grey_divider));
                        viewHolder.contentView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rectangle_comment, null));
                        viewHolder.originView.setTextColor(getColor(R.color.result_view));
                        viewHolder.contentView.setTextColor(getColor(R.color.result_view));
                    } else {
                        viewHolder.footerDivider.setBackgroundColor(grey_divider);
                        tintDividers(viewHolder, ColorStateList.valueOf(grey_divider));
                        viewHolder.contentView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rectangle_comment, null));
                        viewHolder.originView.setTextColor(getColor(R.color.result_view));
                        viewHolder.contentView.setTextColor(getColor(R.color.result_view));

                    }
                    // Runs after the grey tint above, so row 1 keeps a green start point; with two
                    // replies row 1 is also the last row.
                    if (position == 1) {
                        viewHolder.dividerPoint.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.zte_green)));
                    }


                }
            }

            viewHolder.timeView.setText(reply.getTimeText());
            viewHolder.contentView.setText(reply.getText());
            // The reply type can override the position colours: customer replies are always green,
            // an unknown type gets the user label in grey, and user or automatic replies keep the
            // colours set above.
            int type = reply.getType();
            if (type == TYPE_USER) {
                viewHolder.originView.setText(R.string.reply_by_user);
            } else if (type == TYPE_AUTO) {
                viewHolder.originView.setText(R.string.reply_by_server_auto);
            } else if (type == TYPE_CUSTOMER) {
                viewHolder.originView.setText(R.string.reply_by_server_customer);
                viewHolder.originView.setTextColor(getColor(R.color.zte_green));
                viewHolder.contentView.setTextColor(getColor(R.color.zte_green));
            } else {
                viewHolder.originView.setText(R.string.reply_by_user);
                viewHolder.originView.setTextColor(getColor(R.color.result_view));
                viewHolder.contentView.setTextColor(getColor(R.color.result_view));
            }

            return convertView;
        }

        /**
         * Caches a row's views so a recycled row skips the findViewById lookups.
         */
        public class ViewHolder {
            public TextView timeView;
            public TextView originView;
            public TextView contentView;
            public TextView headerDivider;
            public TextView footerDivider;
            public ImageView dividerPoint;
            public ImageView dividerPointEnd;
        }
    }

    /**
     * Reads only the night bits of uiMode; an undefined or not-night mode both give false.
     */
    public boolean getDarkModeStatus(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
