/*
 * Builds the app-wide settings, forum session and credential store once at start; screens reach
 * them by casting getApplicationContext.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumSession;
import com.wellaren.manager.Settings;

public class ApplicationContext extends Application {
    public Settings settings;
    public ForumSession forumSession;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
	super.onCreate();
	// The test application initialises Fresco first with its own config; this guard keeps that
	// one.
	if (!Fresco.hasBeenInitialized()) {
	    Fresco.initialize(this);
	}
	settings = Settings.read(this);
	forumSession = new ForumSession(settings);
	credentialStore = new CredentialStore(this);
    }
}
