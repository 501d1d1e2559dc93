/*
 * Stand-in for the LikeButton library's listener (com.like.OnLikeListener): told when the user
 * toggles a LikeButton (not when the app sets its state with setLiked).
 */
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
