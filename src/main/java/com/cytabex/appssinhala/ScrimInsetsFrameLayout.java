/*
 * A FrameLayout that stores the system window insets it is given and paints a drawable over those
 * edge bands, on top of its children. initAttributes reads the drawable from the insetForeground
 * attribute and starts with drawing off. fitSystemWindows copies the insets, turns drawing on only
 * when a drawable exists, and requests a redraw. draw then paints the children first and the four
 * edge strips after them.
 */
package com.cytabex.appssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;

    private Rect insets;

    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Views built from XML pass their attributes here, and a defStyleAttr of 0 means no
        // default style attribute is used.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (ta == null) {
            return;
        }

        // The insetForeground attribute is the scrim drawable; it stays null if the attribute
        // is unset.
        scrim = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        ta.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the caller's Rect do not move the scrim.
        // Returning true marks them as consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrim == null);
        // Requests a redraw on the next animation frame so the new insets get painted.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim lies over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrim != null)) {
            int restore = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the visible area when the
            // view is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // set scrimBounds to top of the screen.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // scrimBounds to bottom of the screen.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // scrimBounds to left of the screen.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // scrimBounds to right of the screen.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Undoes the translation, so anything drawn after this is not shifted.
            canvas.restoreToCount(restore);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As the drawable's callback, this view is asked to redraw when the drawable changes.
            // The callback is cleared on detach so the drawable no longer points at a detached
            // view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
