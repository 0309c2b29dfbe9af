/*
 * Room fills the private fields through these getters and setters, so every column needs both.
 */
package com.renbevia.smartplus.room;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** A signed-in user: account, session token, the network file last synced and its version. */
@Entity(tableName = "users", indices = {@Index(value = "userId", unique = true)})
public class UserEntity {

    // A surrogate key; userId carries the unique index, so inserting a second row with the same
    // userId conflicts on that index, and the REPLACE in UserDao removes the old row.
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String userId;
    private String email;
    private String firstName;
    private String lastName;
    // Starts empty, which WelcomeViewModel treats as signed out, just like null.
    private String accessToken = "";
    // The whole network file as text; WelcomeViewModel passes it to the sync at start-up.
    private String networkJson;
    // The mesh IV index last seen, and the network file version in seconds.
    private int ivIndex;
    // Written by AppDatabase.updateUserTimestamp through a targeted UPDATE, not through
    // setTimestamp.
    private long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNetworkJson() {
        return networkJson;
    }

    public void setNetworkJson(String networkJson) {
        this.networkJson = networkJson;
    }

    public int getIvIndex() {
        return ivIndex;
    }

    public void setIvIndex(int ivIndex) {
        this.ivIndex = ivIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
