/*
 * Declares the Room database over the user and message tables, hands out their DAOs and keeps one
 * shared instance per application context. The view models call getDatabase, take a DAO and send
 * their writes through databaseWriteExecutor, while their reads are LiveData queries.
 */
package veltavio.app.application.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import veltavio.app.application.database.dao.MessageDao;
import veltavio.app.application.database.dao.UserDao;
import veltavio.app.application.database.entity.MessageEntity;
import veltavio.app.application.database.entity.UserEntity;

/**
 * The on-device store of conversations and messages.
 */
@Database(entities = {UserEntity.class, MessageEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract UserDao userDao();

    public abstract MessageDao messageDao();

    /** Runs the inserts off the main thread, one at a time in the order they were asked for. */
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    private static AppDatabase instance;
    // Tells whether the cached instance was built for the current application object.
    private static Context instanceContext;

    /**
     * One database per application. A new application object (as a test host makes for each
     * test) gets a database of its own.
     */
    public static synchronized AppDatabase getDatabase(Context context) {
        // The application context is used so the static instance never holds on to an activity.
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            // The builder does not allow main-thread queries, so DAO calls that do not return
            // LiveData have to run off the main thread, which is why writes go through
            // databaseWriteExecutor.
            instance = Room.databaseBuilder(appContext, AppDatabase.class, "veltavio_database")
                    .build();
            instanceContext = appContext;
        }
        return instance;
    }
}
