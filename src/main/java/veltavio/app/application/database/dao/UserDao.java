/*
 * Room DAO for user_table. insert writes or replaces one conversation row, and the three queries
 * observe an inbox's rows, their count and the owner's total unread count, each as LiveData that
 * updates after every write.
 */
package veltavio.app.application.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import veltavio.app.application.database.entity.UserEntity;

@Dao
public interface UserDao {

    /** A conversation already stored for the same id and owner is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserEntity user);

    /**
     * A replaced row is written as a new row, so the conversation written last comes first.
     */
    @Query("SELECT * FROM user_table WHERE inbox = :inbox AND owner = :owner ORDER BY rowid DESC")
    LiveData<List<UserEntity>> getUsers(String inbox, String owner);

    /**
     * Counts only the given inbox, unlike getUnread, which spans all of the owner's inboxes.
     */
    @Query("SELECT COUNT(*) FROM user_table WHERE inbox = :inbox AND owner = :owner")
    LiveData<Integer> getCount(String inbox, String owner);

    /** The unread messages over all of the owner's conversations; 0 when there are none. */
    @Query("SELECT IFNULL(SUM(unread_count), 0) FROM user_table WHERE owner = :owner")
    LiveData<Integer> getUnread(String owner);
}
