package veltavio.app.application.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import veltavio.app.application.R
import veltavio.app.application.datamodels.EditImageDataModel

/**
 * Adapter for editing an item's images. ListData is the same list object as searchitems, because
 * an `as` cast makes no copy, so every deletion also changes the caller's list.
 */
class EditImageAdapter(
    private val context: Context,
    private val searchitems: List<EditImageDataModel>
) : RecyclerView.Adapter<EditImageAdapter.QuestionViewHolder>() {

    // The 'ListData' variable is the same list viewed as mutable (to remove/add items).
    private var ListData: MutableList<EditImageDataModel> = searchitems as MutableList<EditImageDataModel>

    // Inflates the layout for each item in the RecyclerView.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.image_upload_layout, parent, false)
        return QuestionViewHolder(view)
    }

    // Binds the data to the views for each item.
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        // If an item is already marked as 'deleted', it stays hidden and is not bound.
        if (searchitems[position].status.equals("deleted", ignoreCase = false)) {
            // A row marked "deleted" collapses instead of being removed, so it keeps its index and
            // the positions of other items do not shift.
            holder.hide_item.visibility = View.GONE
            return
        }
        // Set visible again because a recycled holder may still be hidden from a deleted row it
        // showed before.
        holder.hide_item.visibility = View.VISIBLE

        // Load the image from the URL using the Glide library.
        Glide.with(holder.itemView.context)
            .load(searchitems[position].url)
            .into(holder.image)

        // Set up the click listener for the delete button.
        holder.delete.setOnClickListener {
            // The row's position now, not the one it was bound at; none while the list is redrawn.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // Check the type of image that was clicked.
            if (searchitems[position].type.equals("server", ignoreCase = false)) {

                // LOGIC FOR SERVER IMAGES (Soft Delete):
                // Instead of removing the item, we replace it with a 'deleted' version.

                val dataModel = EditImageDataModel()
                // The replacement keeps the same id and url, so it still identifies the image;
                // only status changes to "deleted".
                dataModel.id = ListData[position].id
                dataModel.type = "server"
                dataModel.status = "deleted"
                dataModel.url = ListData[position].url

                // Remove the old item.
                ListData.removeAt(position)
                // Add the new 'deleted' item back in the same position.
                ListData.add(position, dataModel)
                // Refresh the entire RecyclerView.
                notifyDataSetChanged()

                // Hide the item from the UI immediately.
                holder.hide_item.visibility = View.GONE

            } else {
                // LOGIC FOR NEW (LOCAL) IMAGES (Hard Delete):
                // The item is removed completely.
                
                // Remove the item from our list.
                ListData.removeAt(position)
                // Refresh the RecyclerView to reflect the removal.
                notifyDataSetChanged() } }
    }

    // Returns the total number of items in the list.
    override fun getItemCount(): Int {
        // This count includes soft-deleted server entries. A local delete lowers it by one, since
        // ListData is this same list.
        return searchitems.size }

    // The ViewHolder describes an item view and its place within the RecyclerView.
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Find the views from the layout once and store them.
        val image: ImageView = itemView.findViewById(R.id.image_upload)
        val delete: ImageView = itemView.findViewById(R.id.delete)
        val hide_item: LinearLayout = itemView.findViewById(R.id.hide_item)
    } }
