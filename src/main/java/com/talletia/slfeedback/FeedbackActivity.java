/*
 * Hosts a QuestionFragment under the ARouter path /SLFeedback/FeedbackActivity. onCreate
 * initialises ARouter, sets the layout and toolbar, injects the title and model extras, and passes
 * them to the fragment as paramA and paramB. On a fresh start the fragment is added to
 * fragment_container. After recreation, the one restored by the FragmentManager is kept instead.
 */
package com.talletia.slfeedback;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.details.common.FeedbackConfig;
import com.talletia.slfeedback.view.FeedBackBaseHomeActivity;

@Route(path = "/SLFeedback/FeedbackActivity")
public class FeedbackActivity extends FeedBackBaseHomeActivity {
    public static final String TAG = "FeedBackActivity";

    /**
     * Filled by ARouter.inject in onCreate from the intent extra of the same name; null if the
     * extra is absent.
     */
    @Autowired
    public String title;
    @Autowired
    public String model;
    /**
     * Replaced by the restored fragment when the activity is recreated, so this first instance is
     * only shown on a fresh start.
     */
    public QuestionFragment questionFragment = new QuestionFragment();

    public final void initFragment() {
        Log.d(TAG,"initFragment: here");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        // The fragment reads its arguments by these keys: title goes under paramA and model under
        // paramB.
        bundle.putString("paramA", title);
        bundle.putString("paramB", model);
        questionFragment.setArguments(bundle);

        transaction.add(R.id.fragment_container, questionFragment);
        transaction.commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs first, so the router is set up before inject is called below.
        ARouter.init(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);//活动内容为一fragment

        // Only after this are title and model set, so the log line and bundles below see the
        // injected values.
        ARouter.getInstance().inject(this);
        FeedbackConfig.self().init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initActionBar(getSupportActionBar(),R.string.feedback_question);

        Log.d(TAG,"model:" + model);

        Bundle bundle = new Bundle();
        bundle.putString("paramA", title);
        bundle.putString("paramB", model);
        questionFragment.setArguments(bundle);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            initFragment();
        } else {
            questionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // title and model are not injected again here; they keep their values from onCreate, and
        // only getIntent() reflects the new intent.
        super.onNewIntent(intent);
        setIntent(intent);//must use setIntent(intent),otherwise getIntent() will get last intent
    }
}
