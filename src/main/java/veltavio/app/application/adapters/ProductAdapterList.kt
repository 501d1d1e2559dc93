/*
 * Shows a list of Product entries as RecyclerView rows with name, price, location and an image
 * loaded by Glide. onCreateViewHolder inflates listview_layout, and onBindViewHolder fills the row
 * for a position and sets its click handler. Rows whose type is "shop" open ShopDetail with five
 * string extras. Every other row opens DetailActivity with a JSON string that holds only the id.
 * The list is only read here, so getItemCount is simply its size.
 */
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

class ProductAdapterList(private val context: Context, private val searchitems: List<Product>) :
    RecyclerView.Adapter<ProductAdapterList.QuestionViewHolder>() {


    /**
     * Finds each child view once for each inflated row so binding doesn't search again; if the
     * layout lacks one of these ids, the non-null property throws at construction.
     */
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item_name: TextView = itemView.findViewById(R.id.item_name)
        val item_image: ImageView = itemView.findViewById(R.id.item_picture)
        val price: TextView = itemView.findViewById(R.id.item_price)
        var location: TextView = itemView.findViewById(R.id.item_location)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductAdapterList.QuestionViewHolder {
        // Passing parent with attachToRoot false gives the row correct layout params, while
        // RecyclerView attaches the view itself.
        val view =
            LayoutInflater.from(context).inflate(R.layout.listview_layout, parent, false)
        return ProductAdapterList.QuestionViewHolder(view)
    }


    override fun onBindViewHolder(holder: ProductAdapterList.QuestionViewHolder, position: Int) {
        holder.item_name.text = searchitems[position].item_name
        holder.price.text = (searchitems[position].price)
        holder.location.text = (searchitems[position].location)

        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.item_image);


        // This is an exact, case-sensitive comparison, so "Shop" or any other value takes the
        // DetailActivity branch.
        if(searchitems[position].type == "shop") {
            holder.itemView.setOnClickListener {
                val intent = Intent(it.context, ShopDetail::class.java)
                intent.putExtra("id", searchitems[position].id.toString())
                intent.putExtra("name", searchitems[position].item_name.toString())
                // For shop rows, the price field is sent under the "motto" extra.
                intent.putExtra("motto", searchitems[position].price.toString())
                intent.putExtra("image", searchitems[position].url.toString())
                intent.putExtra("topic", searchitems[position].topic.toString())
                it.context.startActivity(intent)
            }
        }else {
            holder.itemView.setOnClickListener {
                val intent = Intent(it.context, DetailActivity::class.java)
                // DetailActivity gets one JSON string under "detail_activity", for example
                // {"id":"42"}, with the id stored as a string.
                val obj = JSONObject().apply {
                    put("id", searchitems[position].id.toString())
                }
                intent.putExtra("detail_activity", obj.toString())
                it.context.startActivity(intent)
            }
        }
    }


    override fun getItemCount(): Int {

        return searchitems.size
    }

}
