/*
 * Gives screens access to stored conversations. insert queues an add-or-replace on the shared
 * write executor, and the reads wrap UserDao's LiveData queries. Writes share one single-thread
 * executor with MessageViewModel, so a conversation and a message inserted one after the other are
 * written in that order.
 */
package veltavio.app.application.database.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import veltavio.app.application.database.AppDatabase
import veltavio.app.application.database.dao.UserDao
import veltavio.app.application.database.entity.UserEntity

/**
 * The conversations of the local database, per inbox ("buying" or "selling") and owner.
 */
class UserViewModel(application: Application) : AndroidViewModel(application) {

    private val userDao: UserDao = AppDatabase.getDatabase(application).userDao()

    /**
     * Stores the conversation off the main thread; a row for the same id and owner is replaced.
     */
    fun insert(user: UserEntity) {
        AppDatabase.databaseWriteExecutor.execute { userDao.insert(user) }
    }

    /**
     * Returns the owner's conversations in one inbox, most recently written first, in the order
     * UserDao gives them.
     */
    fun getUsers(inbox: String?, owner: String?): LiveData<List<UserEntity>> {
        return userDao.getUsers(inbox, owner)
    }

    /**
     * The number of conversations in the owner's inbox.
     */
    fun getCount(inbox: String?, owner: String?): LiveData<Int> {
        return userDao.getCount(inbox, owner)
    }

    /**
     * The sum of unread_count over all of the owner's conversations, 0 when there are none.
     */
    fun Unread(owner: String?): LiveData<Int> {
        return userDao.getUnread(owner)
    }
}
