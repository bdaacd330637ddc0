package com.talletia.slfeedback.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.slfeedback.R;

/**
 * A bottom bar with two buttons addressed by index: 0 is container1 and 1 is container2. Other
 * indices are ignored by every setter.
 */
public class OperationsBottomBar extends LinearLayout {
    public static final String TAG = "BottomBarButton";

    public TopBarOptionButton.OptionButtonListener buttonListener;

    public View firstButton;
    public View secondButton;

    public ImageView firstIcon;
    public ImageView secondIcon;

    public TextView firstText;
    public TextView secondText;

    public OperationsBottomBar(Context context) {
        super(context);
        init(context);
    }

    public OperationsBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OperationsBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(final Context context) {
        // The bar starts hidden and appears only after setBottomBarVisible(true).
        setVisibility(GONE);
        // With attachToRoot set to true, the inflated layout becomes a child of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.operations_bottombar_sl, this, true);

        // Move the card background and elevation onto this bar
        final View cardView = findViewById(R.id.bottombar);
        // Moves the inner card's background and elevation onto this bar so the shadow is drawn on
        // the outer view. The card is then repainted with a plain color so the background is not
        // drawn twice.
        if (null != cardView) {
            Drawable background = cardView.getBackground();
            if (null != background) {
                Log.i(TAG, "[init] background not null");
                setBackground(background);
            } else {
                Log.i(TAG, "[init] background is null");
            }
            setElevation(cardView.getElevation());
            cardView.setBackgroundResource(R.color.cardview_activity_color);
        }

        // Init button click listener
        final OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setButtonListener has been called are dropped with a
                // log entry.
                if (null == v || null == buttonListener) {
                    Log.e(TAG, "[onClick] is null");
                    return;
                }
                // Click ids map to indices 0 and 1. These are the indices passed to
                // OptionButtonListener.
                final int id = v.getId();
                if (id == R.id.container1) {
                    buttonListener.onOptionButtonClick(0);
                } else if (id == R.id.container2) {
                    buttonListener.onOptionButtonClick(1);
                }
            }
        };

        firstButton = findViewById(R.id.container1);
        firstButton.setOnClickListener(listener);
        firstIcon = firstButton.findViewById(R.id.operateView1);
        firstText = firstButton.findViewById(R.id.operateTextView1);

        secondButton = findViewById(R.id.container2);
        secondButton.setOnClickListener(listener);
        secondIcon = secondButton.findViewById(R.id.operateView2);
        secondText = secondButton.findViewById(R.id.operateTextView2);

    }

    /**
     * Set bottom button bar visibility.
     *
     * @param isVisible If the button bar is visible.
     */
    public void setBottomBarVisible(boolean isVisible) {
        if (isVisible) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * Set bottom button enable status.
     *
     * @param index  The index of the button to set.
     * @param enable If the button is enable.
     */
    public void setBottomButtonEnable(int index, boolean enable) {
        // The icon and text are enabled or disabled together with the container, so their
        // state-dependent appearance follows the button.
        if (0 == index) {
            firstButton.setEnabled(enable);
            firstIcon.setEnabled(enable);
            firstText.setEnabled(enable);
        } else if (1 == index) {
            secondButton.setEnabled(enable);
            secondIcon.setEnabled(enable);
            secondText.setEnabled(enable);
        }
    }

    /**
     * Set bottom button icon.
     *
     * @param index   The index of the button to set.
     * @param iconRes The icon res id.
     */
    public void setBottomButtonIcon(int index, int iconRes) {
        if (0 == index) {
            firstIcon.setImageResource(iconRes);
        } else if (1 == index) {
            secondIcon.setImageResource(iconRes);
        }
    }

    /**
     * Set bottom button text description.
     *
     * @param index The index of the button to set.
     * @param text  The text description string.
     */
    public void setBottomButtonText(int index, String text) {
        if (0 == index) {
            firstText.setText(text);
        } else if (1 == index) {
            secondText.setText(text);
        }
    }

    /**
     * Set button click listener.
     *
     * @param listener The listener to set.
     */
    public void setButtonListener(TopBarOptionButton.OptionButtonListener listener) {
        // Only one listener is kept. A later call replaces the earlier listener, and null makes
        // clicks be ignored.
        buttonListener = listener;
    }

}
