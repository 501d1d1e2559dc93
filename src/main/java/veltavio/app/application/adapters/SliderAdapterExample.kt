/*
 * Feeds slides to the auto image slider. addItem appends an item and refreshes, and
 * onCreateViewHolder inflates item_slider. onBindViewHolder has Glide load the item's imageUrl
 * into the slide's image view, so a SliderItem's description is not shown here.
 */
package veltavio.app.application.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.smarteist.autoimageslider.SliderViewAdapter

import veltavio.app.application.R
import veltavio.app.application.datamodels.SliderItem

/**
 * The slides of an image slider, each showing its item's imageUrl.
 */
class SliderAdapterExample(private val context: Context?) :
    SliderViewAdapter<SliderAdapterExample.SliderAdapterVH>() {

    /**
     * Only grows, since nothing here removes an entry, so getCount equals the number of addItem
     * calls.
     */
    private val sliderItems: MutableList<SliderItem> = ArrayList()

    /**
     * Adds a slide after the ones already there.
     */
    fun addItem(sliderItem: SliderItem) {
        sliderItems.add(sliderItem)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val view = LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_slider, parent, false)
        return SliderAdapterVH(view)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        Glide.with(viewHolder.itemView.context)
            .load(sliderItems[position].imageUrl)
            .into(viewHolder.slider_image)
    }

    override fun getCount(): Int {
        return sliderItems.size
    }

    class SliderAdapterVH(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val slider_image: ImageView = itemView.findViewById(R.id.slider_image)
    }
}
