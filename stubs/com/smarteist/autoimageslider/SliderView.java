/*
 * Stand-in for the auto image slider's view (com.smarteist.autoimageslider.SliderView): a
 * FrameLayout usable in a layout that shows the adapter's current slide (one view holder, bound to
 * the current position) with a row of indicator dots over its bottom edge (selected and
 * unselected colours as set). With auto-cycle on (setAutoCycle(true) or startAutoCycle()) it moves
 * to the next slide every scrollTimeInSec seconds while attached to a window, on the main thread:
 * AUTO_CYCLE_DIRECTION_BACK_AND_FORTH goes to the last slide and back again, any other direction
 * goes forward and wraps to the first. A horizontal swipe moves to the next slide (leftwards) or
 * the previous one (rightwards), as the real slider's pager does.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {
    public static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (autoCycle && isAttachedToWindow()) {
                advance();
                scheduleCycle();
            }
        }
    };

    private SliderViewAdapter<?> adapter;
    private SliderViewAdapter.ViewHolder holder;
    private int position;
    private boolean forward = true;
    private boolean autoCycle;
    private int autoCycleDirection;
    private int scrollTimeInSec = 2;
    private int indicatorSelectedColor = Color.WHITE;
    private int indicatorUnselectedColor = Color.GRAY;
    private IndicatorAnimationType indicatorAnimation = IndicatorAnimationType.WORM;
    private SliderAnimations transformAnimation = SliderAnimations.SIMPLETRANSFORMATION;
    private final int touchSlop;
    private float downX;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SliderViewAdapter<?> getSliderAdapter() {
        return adapter;
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        if (adapter != null) {
            adapter.detach(this);
        }
        adapter = sliderAdapter;
        holder = null;
        position = 0;
        forward = true;
        removeAllViews();
        if (adapter != null) {
            adapter.attach(this);
        }
        showCurrent();
    }

    public void setIndicatorAnimation(IndicatorAnimationType animation) {
        this.indicatorAnimation = animation;
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        // Only stored: slides change at once, with no page transformation.
        this.transformAnimation = animation;
    }

    public int getAutoCycleDirection() {
        return autoCycleDirection;
    }

    public void setAutoCycleDirection(int direction) {
        this.autoCycleDirection = direction;
    }

    public void setIndicatorSelectedColor(int color) {
        this.indicatorSelectedColor = color;
        invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        this.indicatorUnselectedColor = color;
        invalidate();
    }

    public int getScrollTimeInSec() {
        return scrollTimeInSec;
    }

    /** Seconds between two slides when auto-cycling (at least 1). */
    public void setScrollTimeInSec(int time) {
        this.scrollTimeInSec = Math.max(1, time);
        if (autoCycle) {
            scheduleCycle();
        }
    }

    public boolean isAutoCycle() {
        return autoCycle;
    }

    /** Turns auto-cycling on (starting it) or off (stopping it). */
    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (autoCycle) {
            scheduleCycle();
        } else {
            handler.removeCallbacks(cycle);
        }
    }

    public void startAutoCycle() {
        setAutoCycle(true);
    }

    void onDataSetChanged() {
        int count = count();
        if (position >= count) {
            position = Math.max(0, count - 1);
        }
        showCurrent();
    }

    private int count() {
        return adapter == null ? 0 : Math.max(0, adapter.getCount());
    }

    private void scheduleCycle() {
        handler.removeCallbacks(cycle);
        if (isAttachedToWindow()) {
            handler.postDelayed(cycle, scrollTimeInSec * 1000L);
        }
    }

    private void advance() {
        int count = count();
        if (count < 2) {
            return;
        }
        if (autoCycleDirection == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
            if (forward && position == count - 1) {
                forward = false;
            } else if (!forward && position == 0) {
                forward = true;
            }
            position += forward ? 1 : -1;
        } else {
            // Every direction but back-and-forth moves forward, including the library's
            // AUTO_CYCLE_DIRECTION_LEFT (1), which there moves backward.
            position = (position + 1) % count;
        }
        showCurrent();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void showCurrent() {
        if (count() == 0) {
            if (holder != null) {
                holder.itemView.setVisibility(INVISIBLE);
            }
            invalidate();
            return;
        }
        SliderViewAdapter raw = adapter;
        if (holder == null) {
            // One holder is created per adapter and rebound for each position, so
            // onCreateViewHolder runs once, unlike the library's pager, which makes views for the
            // pages it keeps.
            holder = raw.onCreateViewHolder(this);
            if (holder.itemView.getParent() == null) {
                addView(holder.itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        holder.itemView.setVisibility(VISIBLE);
        raw.onBindViewHolder(holder, position);
        invalidate();
    }

    /** Takes the touches over from the slide once they move sideways. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > touchSlop && count() > 1) {
            position = Math.min(count() - 1, Math.max(0, position + (dx < 0 ? 1 : -1)));
            showCurrent();
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) {
            scheduleCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = count();
        if (count < 2) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 8 * density;
        float total = count * 2 * radius + (count - 1) * gap;
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() - 12 * density;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == position ? indicatorSelectedColor : indicatorUnselectedColor);
            canvas.drawCircle(x, y, i == position ? radius * 1.3f : radius, dotPaint);
            x += 2 * radius + gap;
        }
    }
}
