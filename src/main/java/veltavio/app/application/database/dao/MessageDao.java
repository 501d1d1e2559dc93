/*
 * Room DAO for message_table: insert adds a row, and getMessage observes one conversation's rows
 * for one owner.
 */
package veltavio.app.application.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import veltavio.app.application.database.entity.MessageEntity;

@Dao
public interface MessageDao {

    /**
     * With autoGenerate, an id left at 0 counts as unset, so each new message gets the next id.
     */
    @Insert
    void insert(MessageEntity message);

    /** The messages of one conversation of one owner, in the order they were stored. */
    @Query("SELECT * FROM message_table WHERE messageSender = :sender AND inbox = :inbox"
            + " AND message_owner = :owner ORDER BY id ASC")
    LiveData<List<MessageEntity>> getMessage(String sender, String inbox, String owner);
}
