/*
 * Turns one conversation's stored message rows into chat rows for a RecyclerView. setmessages
 * swaps in the whole list and chooses between an append notice and a full refresh.
 * onCreateViewHolder inflates item_message, and QuestionViewHolder keeps its four views.
 * onBindViewHolder then sets the text, side, colour and picture that suit the row's message type.
 */
package veltavio.app.application.adapters

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import veltavio.app.application.R
import veltavio.app.application.database.entity.MessageEntity

/**
 * The messages of one chat. Outgoing messages sit on the right, incoming ones on the left, each in
 * its own colour; an "image" message (an enquiry about an item) shows the item's picture above its
 * text, in the middle.
 */
class MessageAdapter(private val context: Context?) :
    RecyclerView.Adapter<MessageAdapter.QuestionViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 before the first setmessages call. Null entries are
     * allowed and are skipped when bound.
     */
    private var messages: List<MessageEntity?> = emptyList()

    /**
     * Shows the given messages. They come in arrival order and are only ever added to, so a longer
     * list is reported as new rows at the end, which lets the chat screens scroll to them.
     */
    fun setmessages(messages: List<MessageEntity?>?) {
        // The old size has to be read before the swap. Example: 3 rows shown and 5 given, so rows
        // 3 and 4 are reported as inserted. Being given 5 again, or 2, falls to a full refresh,
        // since the range call can only describe growth at the end.
        val oldCount = this.messages.size
        this.messages = messages ?: emptyList()
        if (this.messages.size > oldCount) {
            notifyItemRangeInserted(oldCount, this.messages.size - oldCount)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // The constructor's context may be null, in which case the parent's context inflates the
        // row.
        val view = LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_message, parent, false)
        return QuestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        // A null entry returns before any view is touched.
        val message = messages[position] ?: return
        holder.message_text.text = message.messageText

        // Rows are recycled, so every branch sets gravity, colour and image visibility. Leaving
        // one out would let a row keep the picture or side of the message it showed before. Any
        // other type, null included, is laid out as incoming.
        when (message.messageType) {
            "outgoing" -> {
                holder.message_row.gravity = Gravity.END
                holder.message_bubble.setBackgroundColor(Color.parseColor(OUTGOING_COLOUR))
                holder.message_image.visibility = View.GONE
            }
            "image" -> {
                holder.message_row.gravity = Gravity.CENTER_HORIZONTAL
                holder.message_bubble.setBackgroundColor(Color.parseColor(INCOMING_COLOUR))
                holder.message_image.visibility = View.VISIBLE
                Glide.with(holder.itemView.context)
                    .load(message.imageUrl)
                    .into(holder.message_image)
            }
            else -> {
                holder.message_row.gravity = Gravity.START
                holder.message_bubble.setBackgroundColor(Color.parseColor(INCOMING_COLOUR))
                holder.message_image.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message_row: LinearLayout = itemView.findViewById(R.id.message_row)
        val message_bubble: LinearLayout = itemView.findViewById(R.id.message_bubble)
        val message_image: ImageView = itemView.findViewById(R.id.message_image)
        val message_text: TextView = itemView.findViewById(R.id.message_text)
    }

    companion object {
        private const val OUTGOING_COLOUR = "#DCF8C6"
        private const val INCOMING_COLOUR = "#EEEEEE"
    }
}
