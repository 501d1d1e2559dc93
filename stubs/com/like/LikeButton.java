/*
 * Stand-in for the LikeButton library's view (com.like.LikeButton): a heart-shaped toggle usable in
 * a layout. Liked, it is drawn as a filled red heart; not liked, as a grey heart outline. A click
 * on an enabled button flips the state and calls OnLikeListener.liked / unLiked with it; a
 * disabled button ignores clicks. setLiked(...) changes the state without calling the listener.
 */
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View {
    private static final int LIKED_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    private static final int UNLIKED_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private boolean liked;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        updateDescription();
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.onLikeListener = likeListener;
    }

    public boolean isLiked() {
        return liked;
    }

    /** Sets the state (and its look) without calling the listener. */
    public void setLiked(boolean status) {
        if (liked != status) {
            liked = status;
            updateDescription();
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        if (!isEnabled()) {
            return false;
        }
        super.performClick();
        setLiked(!liked);
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.unLiked(this);
            }
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    private void updateDescription() {
        setContentDescription(liked ? "Liked" : "Not liked");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float side = Math.min(width, height) * 0.8f;
        if (side <= 0) {
            return;
        }
        float x = left + (width - side) / 2;
        float y = top + (height - side) / 2;
        heart.reset();
        heart.moveTo(x + side / 2, y + side * 0.95f);
        heart.cubicTo(x - side * 0.1f, y + side * 0.55f, x + side * 0.05f, y - side * 0.05f,
                x + side / 2, y + side * 0.25f);
        heart.cubicTo(x + side * 0.95f, y - side * 0.05f, x + side * 1.1f, y + side * 0.55f,
                x + side / 2, y + side * 0.95f);
        heart.close();
        if (liked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(LIKED_COLOR);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, side / 12));
            paint.setColor(UNLIKED_COLOR);
        }
        paint.setAlpha(isEnabled() ? 255 : 128);
        canvas.drawPath(heart, paint);
    }
}
