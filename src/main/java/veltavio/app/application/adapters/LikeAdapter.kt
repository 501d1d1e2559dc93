package veltavio.app.application.adapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import veltavio.app.application.R
import veltavio.app.application.datamodels.Product
import veltavio.app.application.sheets.BottomSheetDialog

// The adapter for displaying a list of "liked" products in a RecyclerView.
// It handles creating the layout for each item, binding data to it,
// and opening a bottom sheet when the "view more" icon is clicked.
class LikeAdapter(
    private val context: Context,
    private val searchitems: List<Product> // The data model for each product
) : RecyclerView.Adapter<LikeAdapter.QuestionViewHolder>() {

    // Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // Inflates the XML layout for a single liked item.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.liked_items_list_view, parent, false)
        return QuestionViewHolder(view)
    }

    // Called by RecyclerView to display the data at the specified position.
    // This function binds the data from the Product object to the views in the ViewHolder.
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        // The product is read once for binding. The click listener reads searchitems[position]
        // again when the click happens.
        val product = searchitems[position]
        holder.item_name.text = product.item_name
        // Same price format as the other adapters, e.g. 1500 becomes "MWK :   1500".
        holder.price.text = "MWK :   ${product.price}"
        holder.location.text = product.location

        // Use holder.itemView.context to access the context within the bind method.
        Glide.with(holder.itemView.context)
            .load(product.url)
            .into(holder.item_image)

        // --- Click Listeners ---

        // Open the bottom sheet for this product from the "view more" icon.
        holder.view_more.setOnClickListener {
            // A new sheet is built for each click. It gets the product id under "key" and its name
            // under "name".
            val dialog = BottomSheetDialog()
            val bundle = Bundle()
            bundle.putString("key", searchitems[position].id)
            bundle.putString("name", searchitems[position].item_name)
            dialog.arguments = bundle
            // context must be an AppCompatActivity, because the sheet is shown through its
            // supportFragmentManager. With any other Context this cast throws ClassCastException.
            // "ModalBottomSheet" is the fragment tag.
            dialog.show((context as AppCompatActivity).supportFragmentManager, "ModalBottomSheet")
        }

    }

    // Returns the total number of items in the list.
    override fun getItemCount(): Int {
        return searchitems.size
    }

    // The ViewHolder holds references to the views in each item layout.
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // View references for a single list item.
        val item_name: TextView = itemView.findViewById(R.id.item_name)
        val item_image: ImageView = itemView.findViewById(R.id.item_picture)
        val price: TextView = itemView.findViewById(R.id.item_price)
        var location: TextView = itemView.findViewById(R.id.item_location)
        var view_more: ImageView = itemView.findViewById(R.id.view_more)
    }
}
