package veltavio.app.application.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import veltavio.app.application.R
import veltavio.app.application.datamodels.ImageDataModel

/**
 * Lists images chosen for upload. Delete removes the row from the list itself, with no soft-delete
 * state.
 */
class ImageUploadAdapter(
    private val context: Context,
    private val searchitems: List<ImageDataModel>
) : RecyclerView.Adapter<ImageUploadAdapter.QuestionViewHolder>() {

    // The same list viewed as a MutableList to allow for item removal.
    private var ListData: MutableList<ImageDataModel> = searchitems as MutableList<ImageDataModel>

    // Inflate the layout for each item in the list.
    // This gets called when RecyclerView needs a new row to show data.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // Uses the same row layout as EditImageAdapter, but only the image and delete views are
        // looked up.
        val view = LayoutInflater.from(context).inflate(R.layout.image_upload_layout, parent, false)
        return QuestionViewHolder(view)
    }

    // Bind (attach) the data to the views in a specific row.
    // This gets called for each row, showing the data at a specific `position`.
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        // Use holder.itemView.context, which is the context of the item's view
        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.image)

        // Set up the click listener for the delete button in this specific row.
        holder.delete.setOnClickListener {

            // Remove the item that was clicked from the list.
            ListData.removeAt(position)

            // After removing an item, tell the RecyclerView to update its layout.
            notifyDataSetChanged()
        }
    }

    // Returns the total number of items in the list.
    override fun getItemCount(): Int {
        // ListData is the same list object as searchitems, so each removal also shrinks this
        // count.
        return searchitems.size
    }

    // The ViewHolder holds the views for a single row.
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Find each view in the layout and store a direct reference to it.
        val image: ImageView = itemView.findViewById(R.id.image_upload)
        val delete: ImageView = itemView.findViewById(R.id.delete)
    }
}
