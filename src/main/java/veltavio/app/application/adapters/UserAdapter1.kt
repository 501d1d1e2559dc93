/*
 * Reuses UserAdapter's list and binding and overrides only chatIntent, so a tapped row opens
 * ChatActivity1 instead. Unlike the parent, it passes the conversation id under "id" and also adds
 * the inbox.
 */
package veltavio.app.application.adapters

import android.content.Context
import android.content.Intent

import veltavio.app.application.chat.ChatActivity1
import veltavio.app.application.database.entity.UserEntity

/**
 * The conversations of the Selling tab. A row opens ChatActivity1, the seller's side of the chat.
 */
class UserAdapter1(context: Context?) : UserAdapter(context) {

    /**
     * ChatActivity1 reads the conversation id under "id", the row's inbox under "inbox" and the
     * other party's username, display name and picture under "username", "name" and "profile_url".
     */
    override fun chatIntent(context: Context, user: UserEntity): Intent {
        val intent = Intent(context, ChatActivity1::class.java)
        intent.putExtra("name", user.name)
        // The key is not "pk" as in UserAdapter, because the two chat screens read the id under
        // different keys.
        intent.putExtra("id", user.id)
        intent.putExtra("inbox", user.inbox)
        intent.putExtra("username", user.username)
        intent.putExtra("profile_url", user.photo)
        return intent
    }
}
