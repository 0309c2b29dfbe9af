/*
 * Links the cloud login to local storage. ThinCloudManager.loginUser calls keep(), and the
 * "user_id" preference written here is the one ThinCloudManager reads to address the user. The
 * expiry flag is LiveData, so services that watch it through register() are told on the main
 * thread.
 */
package com.renbevia.smartplus;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken;
import co.yonomi.thincloud.tcsdk.thincloud.models.User;

import com.renbevia.smartplus.room.AppDatabase;
import com.renbevia.smartplus.room.UserDao;
import com.renbevia.smartplus.room.UserEntity;

/**
 * Keeps the signed-in user and the cloud session token in the database (the "user_id" preference
 * names the user), and the email an account step is about. Callers read it both as instance and as
 * getInstance().
 */
public class ThinCloudTokenManager {

    public static final ThinCloudTokenManager instance = new ThinCloudTokenManager();

    /** Set true when the cloud no longer knows the user; a registered sync service then stops. */
    public final MutableLiveData<Boolean> isAccessTokenExpired = new MutableLiveData<>(false);

    private String mEmailId;

    public static ThinCloudTokenManager getInstance() {
        return instance;
    }

    public String getMEmailId() {
        return mEmailId;
    }

    public void setMEmailId(String emailId) {
        mEmailId = emailId;
    }

    /** Stores the user with its token, replacing the row of the same userId, and makes it the signed-in one. */
    public void keep(User user, AccessToken token) {
        if (user == null || token == null) return;
        UserDao dao = AppDatabase.getInstance().getUserDao();
        UserEntity entity = null;
        // Scans every stored user, and the last match wins. An existing row is reused, so its
        // other columns survive the update.
        for (UserEntity u : dao.getUsers()) if (user.userId().equals(u.getUserId())) entity = u;
        if (entity == null) entity = new UserEntity();
        entity.setUserId(user.userId());
        entity.setEmail(user.email());
        entity.setAccessToken(token.accessToken());
        dao.insertUser(entity);
        // Written only after insertUser returns, so a failed insert leaves the earlier user named.
        prefs().edit().putString("user_id", user.userId()).apply();
        // LiveData.setValue must be called on the main thread, as the login callback is; resetting
        // the flag to false lets services registered later keep running.
        isAccessTokenExpired.setValue(false);
    }

    /** Removes the signed-in user from the database and forgets which user is signed in. */
    public void deleteUser() {
        String userId = prefs().getString("user_id", "");
        UserDao dao = AppDatabase.getInstance().getUserDao();
        // Deletes every row with the stored id and skips rows that have no id; when nothing
        // matches, nothing is deleted.
        for (UserEntity u : dao.getUsers()) if (u.getUserId() != null && u.getUserId().equals(userId)) dao.deleteUser(u);
        prefs().edit().putString("user_id", "").apply();
    }

    /** Stops the sync service once the token has expired. */
    public <S extends Service & LifecycleOwner> void register(S service) {
        // The service is the lifecycle owner, so the observer goes away with it. An active
        // observer also receives the current value, so a service registered after expiry stops as
        // well.
        isAccessTokenExpired.observe(service, expired -> {
            if (Boolean.TRUE.equals(expired)) service.stopSelf();
        });
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.Companion.getAppContext());
    }
}
