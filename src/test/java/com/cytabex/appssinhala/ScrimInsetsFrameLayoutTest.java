/*
 * Renders a ScrimInsetsFrameLayout into a bitmap and checks which pixels its foreground colour
 * covers. With insets from fitSystemWindows, only those bands are filled; without insets, nothing
 * is. Native graphics mode makes drawing produce real pixels that can be read back.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

    /**
     * Measures exactly and lays out at 100 by 100 so the view's bounds match the bitmap, then
     * draws into it.
     */
    private static Bitmap drawn(ScrimInsetsFrameLayout layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ScrimInsetsFrameLayout inflated() {
        // Builds the attributes as if inflated from XML, with an opaque red foreground.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        return new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
    }

    @Test
    public void scrimCoversOnlyTheInsetAreas() {
        ScrimInsetsFrameLayout layout = inflated();
        // Insets of left 5, top 10, right 15 and bottom 20 give bands at x 0–5, y 0–10, x 85–100
        // and y 80–100. Each probe below sits inside one band.
        layout.fitSystemWindows(new Rect(5, 10, 15, 20));
        Bitmap bitmap = drawn(layout);

        assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top
        assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom
        assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left
        assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right
        // The centre lies outside every band, so it stays transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    @Test
    public void nothingIsDrawnWithoutInsets() {
        Bitmap bitmap = drawn(inflated());
        // With no insets set, points inside the earlier top and bottom bands stay clear.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 90));
    }
}
