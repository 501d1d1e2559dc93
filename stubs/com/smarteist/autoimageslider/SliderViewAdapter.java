/*
 * Stand-in for the auto image slider's adapter (com.smarteist.autoimageslider.SliderViewAdapter):
 * the app subclasses it to give the slides; SliderView asks it for the count, creates one view
 * holder with onCreateViewHolder and binds the current slide into it with onBindViewHolder.
 * notifyDataSetChanged() makes the SliderView it is attached to show the data again.
 */
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

/**
 * This stub has no superclass, while the library's SliderViewAdapter extends PagerAdapter, so here
 * notifyDataSetChanged only reaches an attached SliderView.
 */
public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {
    private SliderView sliderView;

    public abstract int getCount();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    public void notifyDataSetChanged() {
        if (sliderView != null) {
            sliderView.onDataSetChanged();
        }
    }

    void attach(SliderView view) {
        this.sliderView = view;
    }

    void detach(SliderView view) {
        if (this.sliderView == view) {
            this.sliderView = null;
        }
    }

    /** Holds the view of one slide. */
    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
