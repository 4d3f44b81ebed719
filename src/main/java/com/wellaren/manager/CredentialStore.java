/*
 * Keeps each module's user name and password in a private preferences file, keyed by module id.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumModule;

/** The user name and password of each forum module; null clears them. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(final Context context) {
	preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(final ForumModule module) {
	// Keys are the module id plus a suffix, such as 4.userName for id 4; absent keys give null.
	return preferences.getString(module.id + ".userName", null);
    }

    public void setUserName(final ForumModule module, final String userName) {
	// apply updates memory at once and writes the file in the background; putString with null
	// removes the key.
	preferences.edit().putString(module.id + ".userName", userName).apply();
    }

    public String getPassword(final ForumModule module) {
	return preferences.getString(module.id + ".password", null);
    }

    public void setPassword(final ForumModule module, final String password) {
	preferences.edit().putString(module.id + ".password", password).apply();
    }
}
