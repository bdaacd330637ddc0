/*
 * Draws ProgressFanView laid out at 200 by 120 into a Canvas that records drawArc and drawText
 * calls as strings instead of painting, then compares them with the expected fan and, once
 * setShowText is on, the text.
 */
package cn.com.talletia.zui.widgets.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The fan of the remaining progress, drawn from the top counter-clockwise, with its optional text. */
@RunWith(RobolectricTestRunner.class)
public class ProgressFanViewTest {
    @Test
    public void drawsTheRemainingFanAndTheText() {
        ProgressFanView view = new ProgressFanView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // The oval comes out 120 by 120, the height, at the left edge.
        view.layout(0, 0, 200, 120);
        view.setProgress(0.25f);
        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                drawn.add("arc " + oval.toShortString() + " " + start + " " + sweep + " alpha " + paint.getAlpha());
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add("text " + text + " size " + paint.getTextSize() + " y " + y + " alpha " + paint.getAlpha());
            }
        };
        view.draw(canvas);
        // Progress 0.25 leaves a sweep of -270 from -90, three quarters of the circle, drawn at
        // alpha 102.
        assertEquals(List.of("arc [0.0,0.0][120.0,120.0] -90.0 -270.0 alpha 102"), drawn);

        drawn.clear();
        view.setShowText(true);
        view.draw(canvas);
        // Index 1 because the arc is recorded first; the text reads 25% at size 30 and y 75, fully
        // opaque.
        assertEquals("text 25% size 30.0 y 75.0 alpha 255", drawn.get(1));
    }
}
