/*
 * Mixes blocking calls with one observable query; the blocking calls run on the calling thread,
 * which the database allows on main.
 */
package com.renbevia.smartplus.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

@Dao
public interface UserDao {

    @Query("SELECT * FROM users")
    List<UserEntity> getUsers();

    /** Emits the user with this id (null while there is none) and again on every change. */
    @Query("SELECT * FROM users WHERE userId = :userId")
    Flow<UserEntity> getUser(String userId);

    /** Adds a user, replacing the row of the same userId. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserEntity user);

    /**
     * Update and delete match on the primary key id, not on userId, so the entity must carry the
     * id it was read with.
     */
    @Update
    void updateUser(UserEntity user);

    @Delete
    void deleteUser(UserEntity user);

    @Query("UPDATE users SET timestamp = :timestamp WHERE userId = :userId")
    void updateTimestamp(String userId, long timestamp);
}
