/*
 * Measures and places the visible children of a bar of dialog buttons, switching from one row to a
 * vertical stack when their natural widths plus gaps exceed the offered width. onMeasure makes
 * that choice, stores it in stacked, and sizes the bar, its minimum height and any ScrollView
 * parent; onLayout reads the flag and positions every child itself. Both passes take their order
 * from orderedButtons. Space children are collapsed to nothing, and in the row the neutral button
 * is pinned to the start edge.
 */
package app.menu;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;

// Lays the dialog buttons out in one row, or stacks them when they don't fit.
public final class ButtonBarLayout extends LinearLayout {
    /**
     * Gap between row buttons in pixels: 8dp scaled by density and truncated, so density 2.0 gives
     * 16 and 1.5 gives 12.
     */
    private final int spacing;
    /**
     * Written by each onMeasure and read by onLayout, so layout relies on the measure pass before
     * it.
     */
    private boolean stacked;

    public ButtonBarLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The framework ids button1, button2 and button3 are used as positive, negative and neutral,
     * each null when absent or gone. Other direct children count only when neither a Space nor
     * gone (visibility 8). Stacked order is positive, others, neutral, negative; row order is
     * neutral, others, negative, positive. filterNotNull drops missing buttons, so with only
     * positive and negative shown the row list is [negative, positive].
     */
    private final List<View> orderedButtons(boolean forStacked) {
        View positive = findVisibleButton(android.R.id.button1);
        View negative = findVisibleButton(android.R.id.button2);
        View neutral = findVisibleButton(android.R.id.button3);
        List dialogButtons = CollectionsKt.listOf(new View[]{positive, negative, neutral});
        Iterable childIndices = RangesKt.until(0, getChildCount());
        ArrayList children = new ArrayList(CollectionsKt.collectionSizeOrDefault(childIndices, 10));
        Iterator it = childIndices.iterator();
        while (it.hasNext()) {
            children.add(getChildAt(((IntIterator) it).nextInt()));
        }
        Collection others = new ArrayList();
        Iterator it2 = children.iterator();
        while (true) {
            boolean hidden = true;
            if (!it2.hasNext()) {
                break;
            }
            Object next = it2.next();
            View view = (View) next;
            if (!(view instanceof Space) && view.getVisibility() != 8) {
                hidden = false;
            }
            // Skipping the three dialog buttons keeps them from appearing twice, since they are
            // inserted at fixed places in the result.
            if (!hidden && !dialogButtons.contains(view)) {
                others.add(next);
            }
        }
        return forStacked
                ? CollectionsKt.filterNotNull(CollectionsKt.plus(CollectionsKt.plus((Collection) CollectionsKt.listOf(positive), (Iterable) others), (Iterable) CollectionsKt.listOf(new View[]{neutral, negative})))
                : CollectionsKt.filterNotNull(CollectionsKt.plus(CollectionsKt.plus((Collection) CollectionsKt.listOf(neutral), (Iterable) others), (Iterable) CollectionsKt.listOf(new View[]{negative, positive})));
    }

    /**
     * start counts from the leading edge; in right-to-left it is mirrored, so width 400, start 16
     * and a 100 px button give a left of 284.
     */
    private static final void layoutButton(boolean rtl, int width, ButtonBarLayout buttonBarLayout, View view, int start) {
        if (rtl) {
            start = width - start - view.getMeasuredWidth();
        }
        view.layout(start, buttonBarLayout.getPaddingTop(), view.getMeasuredWidth() + start, buttonBarLayout.getPaddingTop() + view.getMeasuredHeight());
    }

    /**
     * An invisible button is still returned and keeps its slot; only a missing or gone one yields
     * null.
     */
    private final View findVisibleButton(int id) {
        View view = findViewById(id);
        if (view == null || view.getVisibility() == 8) {
            return null;
        }
        return view;
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int childCount = getChildCount();
        // Space children get an empty frame at the origin so they occupy no room.
        for (int index = 0; index < childCount; index++) {
            View view = getChildAt(index);
            if (!(view instanceof Space)) {
                view = null;
            }
            if (view != null) {
                view.layout(0, 0, 0, 0);
            }
        }
        // Stacked buttons run top to bottom from the top padding, at their measured sizes with no
        // gap.
        if (this.stacked) {
            int y = getPaddingTop();
            Iterator<View> it = orderedButtons(true).iterator();
            while (it.hasNext()) {
                View button = it.next();
                button.layout(getPaddingLeft(), y, getPaddingLeft() + button.getMeasuredWidth(), button.getMeasuredHeight() + y);
                y += button.getMeasuredHeight();
            }
            return;
        }
        List<View> buttons = orderedButtons(false);
        boolean rtl = getLayoutDirection() == 1;
        View neutral = findVisibleButton(android.R.id.button3);
        int startPadding = rtl ? getPaddingRight() : getPaddingLeft();
        int endPadding = rtl ? getPaddingLeft() : getPaddingRight();
        if (neutral != null) {
            layoutButton(rtl, width, this, neutral, startPadding);
        }
        List<View> rest = new ArrayList<>();
        for (View button : buttons) {
            if (button != neutral) {
                rest.add(button);
            }
        }
        int available = width - endPadding;
        Iterator<View> it2 = rest.iterator();
        int totalWidth = 0;
        while (it2.hasNext()) {
            totalWidth += it2.next().getMeasuredWidth();
        }
        // Width 400, end padding 16, buttons 100 and 80, spacing 16: x = 384 - 180 - 16 = 188, so
        // they span 188-288 and 304-384.
        int x = available - totalWidth - this.spacing * Math.max(0, rest.size() - 1);
        for (View button : rest) {
            layoutButton(rtl, width, this, button, x);
            x += button.getMeasuredWidth() + this.spacing;
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Mode 0 is UNSPECIFIED, so each button reports its natural size.
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        List<View> buttons = orderedButtons(false);
        int rowWidth = getPaddingLeft() + getPaddingRight() + (this.spacing * Math.max(0, buttons.size() - 1));
        int maxHeight = 0;
        for (View view : buttons) {
            view.measure(unspecifiedSpec, unspecifiedSpec);
            rowWidth += view.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
        }
        // Only a bounded width can overflow. At most 300, no padding, spacing 16, buttons 120, 100
        // and 90 total 342 and stack; a single overflowing button does not stack.
        boolean overflows = widthMode != 0 && rowWidth > widthSize;
        boolean stack = overflows && buttons.size() > 1;
        this.stacked = stack;
        int height = getPaddingBottom() + getPaddingTop();
        // On overflow each button is remeasured at exactly the inner width (1073741824 is EXACTLY)
        // and heights are summed; otherwise the tallest button sets the height and the width
        // shrinks to the row unless fixed.
        if (stack || overflows) {
            int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, (widthSize - getPaddingLeft()) - getPaddingRight()), 1073741824);
            Iterator<View> it = buttons.iterator();
            while (it.hasNext()) {
                View view2 = it.next();
                view2.measure(exactWidthSpec, unspecifiedSpec);
                height += view2.getMeasuredHeight();
            }
        } else {
            height += maxHeight;
            if (widthMode != 1073741824) {
                widthSize = rowWidth;
            }
        }
        // setMinimumHeight requests a new layout, so it is only called on change; the ScrollView
        // parent's minimum also adds its vertical padding.
        if (getMinimumHeight() != height) {
            setMinimumHeight(height);
        }
        ViewParent parent = getParent();
        ScrollView scrollView = parent instanceof ScrollView ? (ScrollView) parent : null;
        if (scrollView != null) {
            int scrollHeight = scrollView.getPaddingTop() + height + scrollView.getPaddingBottom();
            if (scrollView.getMinimumHeight() != scrollHeight) {
                scrollView.setMinimumHeight(scrollHeight);
            }
        }
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // An exact height spec can only enlarge the result; an at-most spec does not clip it.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == 1073741824) {
            height = Math.max(height, heightSize);
        }
        setMeasuredDimension(widthSize, height);
    }
}
