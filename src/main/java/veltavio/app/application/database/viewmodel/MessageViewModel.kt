/*
 * Gives screens access to stored messages. Writes go through the shared single-thread executor,
 * and reads are Room LiveData for one conversation. The DAO comes from the per-application
 * database, so every MessageViewModel in the app works on the same store.
 */
package veltavio.app.application.database.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import veltavio.app.application.database.AppDatabase
import veltavio.app.application.database.dao.MessageDao
import veltavio.app.application.database.entity.MessageEntity

/**
 * The chat messages of the local database.
 */
class MessageViewModel(application: Application) : AndroidViewModel(application) {

    private val messageDao: MessageDao = AppDatabase.getDatabase(application).messageDao()

    /**
     * Stores the message off the main thread, after any message stored before it.
     */
    fun insert(message: MessageEntity) {
        // The insert runs later: a getMessage observer sees the new row once it is written, not
        // when this call returns.
        AppDatabase.databaseWriteExecutor.execute { messageDao.insert(message) }
    }

    /**
     * The messages with sender in the owner's inbox, in the order they arrived.
     */
    fun getMessage(sender: String?, inbox: String?, owner: String?): LiveData<List<MessageEntity>> {
        return messageDao.getMessage(sender, inbox, owner)
    }
}
