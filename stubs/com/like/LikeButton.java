/*
 * Stand-in for the LikeButton library's view (com.like.LikeButton): a toggle usable in a layout,
 * drawn as one filled circle: red when liked, grey when not (faded while disabled). A click on an
 * enabled button flips the state and calls OnLikeListener.liked / unLiked with it; a disabled
 * button ignores clicks. setLiked(...) changes the state without calling the listener.
 */
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View {
    private static final int LIKED_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    private static final int UNLIKED_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean liked;
    private OnLikeListener onLikeListener;

    /**
     * Only the inflation constructor exists, and layout attributes such as the liked state,
     * drawables and icon size are ignored; the library's LikeButton reads them.
     */
    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setColor(liked ? LIKED_COLOR : UNLIKED_COLOR);
        paint.setAlpha(isEnabled() ? 255 : 128);
        // Only a circle is drawn, with no heart icon and no like animation, unlike the library.
        canvas.drawCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2, Math.min(width, height) * 0.4f, paint);
    }
}
