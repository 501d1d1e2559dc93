/*
 * Shows Product entries in liked_items_list_view rows, with a currency label before the price and
 * an extra view_more icon. Only that icon is clickable: it opens a BottomSheetDialog1 whose
 * arguments carry the product id under "key" and the name under "name". The dialog is shown
 * through the support fragment manager of the Context passed in.
 */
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
import veltavio.app.application.sheets.BottomSheetDialog1

class SellingAdapter(private val context: Context, private val searchitems: List<Product>) :
    RecyclerView.Adapter<SellingAdapter.QuestionViewHolder>() {

    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item_name: TextView = itemView.findViewById(R.id.item_name)
        val item_image: ImageView = itemView.findViewById(R.id.item_picture)
        val price: TextView = itemView.findViewById(R.id.item_price)
        var location: TextView = itemView.findViewById(R.id.item_location)
        var view_more: ImageView = itemView.findViewById(R.id.view_more)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SellingAdapter.QuestionViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.liked_items_list_view, parent, false)
        return SellingAdapter.QuestionViewHolder(view)
    }


    override fun onBindViewHolder(holder: SellingAdapter.QuestionViewHolder, position: Int) {
        holder.item_name.text = searchitems[position].item_name
        // A price of "2500" is shown as "MWK :   2500", with the spacing kept exactly as written.
        holder.price.text = "MWK :   " +(searchitems[position].price)
        holder.location.text = (searchitems[position].location)

        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.item_image);

        // The listener is set again on each bind, so a recycled row always opens the dialog for
        // its current data.
        holder.view_more.setOnClickListener {
                val dialog1 = BottomSheetDialog1()
            val arg = Bundle()
            arg.putString("key", searchitems[position].id)
            arg.putString("name",searchitems[position].item_name)
            // The arguments are set before show so the fragment can read them once it is created.
            dialog1.arguments = arg

            (context as AppCompatActivity).supportFragmentManager.let {
                dialog1.show(
                    it,
                    "ModalBottomSheet"
                )
            }

        }

    }



    override fun getItemCount(): Int {

        return searchitems.size
    }
}
