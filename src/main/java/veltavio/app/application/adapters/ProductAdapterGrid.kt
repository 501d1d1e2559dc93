package veltavio.app.application.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import veltavio.app.application.R
import veltavio.app.application.datamodels.Product
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.shop.ShopDetail

import org.json.JSONObject

/**
 * Grid where one list mixes shops and products. The type field decides which screen a click opens.
 */
class ProductAdapterGrid(
    private val context: Context,
    private val searchitems: List<Product>
) : RecyclerView.Adapter<ProductAdapterGrid.QuestionViewHolder>() {

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent an item.
     * This method is responsible for inflating the layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // Inflate the layout for a single grid item.
        val view = LayoutInflater.from(context).inflate(R.layout.gridview_layout, parent, false)
        return QuestionViewHolder(view)
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     * This method updates the contents of the [ViewHolder] to reflect the item at the given position.
     */
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        // --- Set text views with data from the current product ---
        holder.item_name.text = searchitems[position].item_name
        holder.price.text = searchitems[position].price
        holder.location.text = searchitems[position].location

        // --- Load the product image using Glide ---
        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.item_image)

        // --- Set an OnClickListener for the item based on its type ---
        if (searchitems[position].type == "shop") {
            // "shop" is matched exactly, so case matters. Any other value, including null, falls
            // through to DetailActivity.
            holder.itemView.setOnClickListener { view ->
                val intent = Intent(view.context, ShopDetail::class.java)
                // Pass data required by the ShopDetail activity
                intent.putExtra("id", searchitems[position].id.toString())
                // Each field is sent as a string. If a field is null, toString() sends the text
                // "null" rather than leaving the extra out.
                intent.putExtra("name", searchitems[position].item_name.toString())
                // For shop entries the price field holds the motto, which ShopDetail reads under
                // "motto".
                intent.putExtra("motto", searchitems[position].price.toString())
                intent.putExtra("image", searchitems[position].url.toString())
                intent.putExtra("topic", searchitems[position].topic.toString())
                view.context.startActivity(intent)
            }
        } else {
            holder.itemView.setOnClickListener { view ->
                // Products get the same single "detail_activity" JSON extra that HomeAdapter
                // sends, with the id as a string.
                val intent = Intent(view.context, DetailActivity::class.java)
                // Pass data to the DetailActivity using a JSON object
                val json = JSONObject()
                json.put("id", searchitems[position].id.toString())
                intent.putExtra("detail_activity", json.toString())
                view.context.startActivity(intent)
            }
        }
    }

    /**
     * Returns the total number of items in the dataset held by the adapter.
     */
    override fun getItemCount(): Int {
        // The count includes both shops and products. Both are bound from this same list.
        return searchitems.size
    }

    /**
     * The ViewHolder holds the views for a single item in the grid.
     */
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Find and store references to the views within the grid item layout.
        val item_name: TextView = itemView.findViewById(R.id.item_name)
        val item_image: ImageView = itemView.findViewById(R.id.item_picture)
        val price: TextView = itemView.findViewById(R.id.item_price)
        var location: TextView = itemView.findViewById(R.id.item_location)
    }
}
