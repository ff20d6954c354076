/*
 * Each onDraw pass scans the RecyclerView's current children, gathers the vertical extent of those
 * bound to an adapter position, and paints a filled, outlined rounded rectangle over it before
 * drawing divider lines. Paints, corner radius and divider inset are fixed in the constructor from
 * resources and density, and cardRect is reused on every frame.
 */
package app.menu;

import androidx.core.content.ContextCompat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

// Draws one rounded card behind the visible items with dividers between them;
// the card runs past the edges while the first or last item is off screen.
public final class GroupedDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint cardFillPaint;
    private final RectF cardRect;
    private final Paint cardStrokePaint;
    private final float cornerRadius;
    private final float density;
    private final Paint dividerPaint;
    private final float dividerInset;

    public GroupedDividerDecoration(RecyclerView list) {
        this.density = list.getResources().getDisplayMetrics().density;
        // Corner radius of 12dp in pixels; it also sets how far the card reaches past a hidden
        // end.
        this.cornerRadius = 12 * this.density;
        this.dividerInset = list.getResources().getDimension(dimenIds.dividerInset);
        // Flag 1 is ANTI_ALIAS_FLAG for fill and outline; the divider paint has none.
        Paint paint = new Paint(1);
        paint.setColor(ContextCompat.getColor(list.getContext(), colorIds.cardFill));
        this.cardFillPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(this.density);
        paint2.setColor(ContextCompat.getColor(list.getContext(), colorIds.cardStroke));
        this.cardStrokePaint = paint2;
        Paint paint3 = new Paint();
        paint3.setStrokeWidth(this.density);
        paint3.setColor(ContextCompat.getColor(list.getContext(), colorIds.cardStroke));
        this.dividerPaint = paint3;
        this.cardRect = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter != null ? adapter.getItemCount() : 0;
        ArrayList visibleChildren = new ArrayList();
        int childCount = recyclerView.getChildCount();
        int i = 0;
        float minTop = Float.MAX_VALUE;
        float maxBottom = -3.4028235E38f;
        boolean hasFirst = false;
        boolean hasLast = false;
        while (true) {
            if (i >= childCount) {
                break;
            }
            View childAt = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(childAt);
            // Children without an adapter position (-1), such as views being removed, are left out
            // of the extent and get no divider; translationY is included so the card follows item
            // animations.
            if (position != -1) {
                visibleChildren.add(childAt);
                minTop = Math.min(minTop, childAt.getTop() + childAt.getTranslationY());
                maxBottom = Math.max(maxBottom, childAt.getBottom() + childAt.getTranslationY());
                if (position == 0) {
                    hasFirst = true;
                }
                if (position == itemCount - 1) {
                    hasLast = true;
                }
            }
            i++;
        }
        if (visibleChildren.isEmpty()) {
            return;
        }
        // When the first or last item is off screen, that edge goes two radii beyond the list so
        // its rounded corners stay hidden; density 2 gives radius 24 and a top of -48.
        float top = !hasFirst ? -this.cornerRadius * 2 : minTop;
        float bottom = !hasLast ? recyclerView.getHeight() + (this.cornerRadius * 2) : maxBottom;
        // Insetting by half the stroke width keeps the whole outline inside the card bounds.
        float strokeHalf = this.cardStrokePaint.getStrokeWidth() / 2;
        this.cardRect.set(recyclerView.getPaddingLeft() + strokeHalf, top + strokeHalf, (recyclerView.getWidth() - recyclerView.getPaddingRight()) - strokeHalf, bottom - strokeHalf);
        RectF rectF = this.cardRect;
        float radius = this.cornerRadius;
        canvas.drawRoundRect(rectF, radius, radius, this.cardFillPaint);
        RectF rectF2 = this.cardRect;
        float radius2 = this.cornerRadius;
        canvas.drawRoundRect(rectF2, radius2, radius2, this.cardStrokePaint);
        boolean isRtl = recyclerView.getLayoutDirection() == 1;
        Iterator it = visibleChildren.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            View view = (View) next;
            // Every visible item but the adapter's last gets a line at its bottom, inset on the
            // start side: from the left in left-to-right, from the right in right-to-left.
            if (recyclerView.getChildAdapterPosition(view) != itemCount - 1) {
                float lineY = view.getBottom() + view.getTranslationY();
                float left = this.cardRect.left + (isRtl ? 0.0f : this.dividerInset);
                float right = this.cardRect.right;
                if (isRtl) {
                    right -= this.dividerInset;
                }
                canvas.drawLine(left, lineY, right, lineY, this.dividerPaint);
            }
        }
    }
}
