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
import veltavio.app.application.datamodels.HomeDataModel
import veltavio.app.application.detail.DetailActivity

import org.json.JSONObject

/**
 * Shows home items. A click opens DetailActivity for the clicked item.
 */
class HomeAdapter(
    private val context: Context,
    private val searchitems: List<HomeDataModel>
) : RecyclerView.Adapter<HomeAdapter.QuestionViewHolder>() {

    // Creates the visual container (ViewHolder) for one item.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.home_item_display, parent, false)
        return QuestionViewHolder(view)
    }

    // Fills the container with data for a specific position.
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        holder.item_name.text = searchitems[position].item_name
        // Price is shown after a fixed prefix, e.g. 1500 becomes "MWK :   1500".
        holder.price.text = "MWK :   ${searchitems[position].price}"

        // Use holder.itemView for Glide context instead of `context`
        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.item_image)

        // Clicking on an item
        holder.itemView.setOnClickListener { view ->
            val bundle = Intent(view.context, DetailActivity::class.java)
            // The id is passed as a string inside a JSON object.
            val jsonObject = JSONObject().apply {
                // The id is always written as a string, whatever its type in HomeDataModel.
                put("id", searchitems[position].id.toString())
            }
            // DetailActivity gets a single extra, "detail_activity", holding JSON text such as
            // {"id":"42"}.
            bundle.putExtra("detail_activity", jsonObject.toString())
            view.context.startActivity(bundle)
        }
    }

    override fun getItemCount(): Int {
        return searchitems.size
    }

    // The ViewHolder holds references to the item's views for easy access.
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item_name: TextView = itemView.findViewById(R.id.item_name)
        val item_image: ImageView = itemView.findViewById(R.id.item_picture)
        val price: TextView = itemView.findViewById(R.id.item_price)
    }
}
