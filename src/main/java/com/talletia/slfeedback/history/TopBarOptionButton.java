/*
 * A compound view holding a left and a right button from a layout, hidden until a caller shows it.
 * Both buttons share one click handler that reports LEFT_BUTTON or RIGHT_BUTTON to a single
 * listener. Callers use the same constants to set either button's title or enabled state.
 */
package com.talletia.slfeedback.history;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talletia.slfeedback.R;

/**
 * @Description 顶部栏中的左右选项按钮
 */

public class TopBarOptionButton extends LinearLayout {
    public static final String TAG = "TopBarOptionButton";
    public Button leftButton, rightButton;
    //左侧按钮
    public static final int LEFT_BUTTON = 0;
    //右侧按钮
    public static final int RIGHT_BUTTON = 1;

    public TopBarOptionButton(Context context) {
        super(context);
        initView(context);
    }

    public TopBarOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopBarOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so the buttons become children of this view;
     * the findViewById calls below rely on that order.
     */
    public final void initView(Context context) {
        setVisibility(View.GONE);
        LayoutInflater.from(context).inflate(R.layout.topbar_option_button_layout
                , this, true);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before a listener is set are logged and dropped.
                if (v != null && listener != null) {
                    if (v.getId() == R.id.btn_left) {
                        listener.onOptionButtonClick(LEFT_BUTTON);
                    } else if (v.getId() == R.id.btn_right) {
                        listener.onOptionButtonClick(RIGHT_BUTTON);
                    }
                } else {
                    Log.e(TAG, "[onClick] is null");
                }
            }
        };

        leftButton = findViewById(R.id.btn_left);
        leftButton.setOnClickListener(clickListener);

        rightButton = findViewById(R.id.btn_right);
        rightButton.setOnClickListener(clickListener);
    }

    public OptionButtonListener listener;

    public interface OptionButtonListener {
        void onOptionButtonClick(int btnType);
    }

    public void setButtonListener(OptionButtonListener listener) {
        this.listener = listener;
    }

    /**
     * A buttonType other than the two constants is ignored; setButtonTitle treats it the same way.
     */
    public void setButtonEnable(int buttonType, boolean isEnable) {
        if (buttonType == LEFT_BUTTON) {
            leftButton.setEnabled(isEnable);
        } else if (buttonType == RIGHT_BUTTON) {
            rightButton.setEnabled(isEnable);
        }
    }

    public void setButtonTitle(int buttonType, String title) {
        if (buttonType == LEFT_BUTTON) {
            leftButton.setText(title);
        } else if (buttonType == RIGHT_BUTTON) {
            rightButton.setText(title);
        }
    }
}
