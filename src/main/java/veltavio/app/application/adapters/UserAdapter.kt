/*
 * Lists stored conversation rows and opens the chat for the one tapped. setUsers replaces the list
 * and refreshes every row. onBindViewHolder fills in the name, last message, unread badge and
 * photo, then attaches a click listener that asks chatIntent for the Intent to start. chatIntent
 * is the one open hook, so a subclass changes only which screen opens and which extras it gets,
 * while layout and binding stay shared.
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
import veltavio.app.application.chat.ChatActivity
import veltavio.app.application.database.entity.UserEntity

/**
 * The conversations of the Buying tab. A row opens ChatActivity, the buyer's side of the chat.
 */
open class UserAdapter(private val context: Context?) :
    RecyclerView.Adapter<UserAdapter.QuestionViewHolder>() {

    /**
     * A null passed to setUsers becomes an empty list, so getItemCount never meets null.
     */
    private var users: List<UserEntity> = emptyList()

    fun setUsers(users: List<UserEntity>?) {
        this.users = users ?: emptyList()
        // A full refresh, because the new list may reorder rows as well as add them. UserDao
        // returns the most recently written conversation first.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val view = LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_user, parent, false)
        return QuestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val user = users[position]
        holder.name.text = user.name
        holder.last_message.text = user.last_message
        // The count shows only while there is something unread.
        holder.unread_count.text = user.unread_count.toString()
        holder.unread_count.visibility = if (user.unread_count > 0) View.VISIBLE else View.GONE

        Glide.with(holder.itemView.context)
            .load(user.photo)
            .into(holder.photo)

        // The listener is set on every bind, replacing the one a recycled row had. A tap therefore
        // opens the conversation at the position this row was last bound to.
        holder.itemView.setOnClickListener {
            it.context.startActivity(chatIntent(it.context, users[position]))
        }
    }

    /**
     * ChatActivity reads the conversation id under "pk" and the other party's username, display
     * name and picture under "username", "name" and "profile_url".
     */
    protected open fun chatIntent(context: Context, user: UserEntity): Intent {
        // Each extra key must match what ChatActivity reads; a renamed key reaches the screen as a
        // missing extra.
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("name", user.name)
        intent.putExtra("pk", user.id)
        intent.putExtra("username", user.username)
        intent.putExtra("profile_url", user.photo)
        return intent
    }

    override fun getItemCount(): Int {
        return users.size
    }

    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photo: ImageView = itemView.findViewById(R.id.conversation_photo)
        val name: TextView = itemView.findViewById(R.id.conversation_name)
        val last_message: TextView = itemView.findViewById(R.id.conversation_last_message)
        val unread_count: TextView = itemView.findViewById(R.id.conversation_unread_count)
    }
}
