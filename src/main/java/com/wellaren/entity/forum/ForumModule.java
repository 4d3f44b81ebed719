/*
 * Holds one forum from the settings plus the config and member that ForumSession loads into it;
 * the checks below read those loaded values.
 */
package com.wellaren.entity.forum;

/** A forum of the settings, with the config and the user that its server gave. */
public final class ForumModule {
    public long id;
    /**
     * Base URL; ForumSession appends paths such as config directly, so it needs a trailing slash.
     */
    public String url;
    public boolean peopleHidden;
    public Config config;
    public User user;

    public static final class Config {
	public String signUpEnabled;
	public String memberListVisible;
	public String guestSearchEnabled;
	public String messagesEnabled;
	public String conversationsEnabled;
    }

    public static final class User {
	public long userId;
	public String userName;
	public String avatarUrl;
    }

    public boolean isSignedIn() {
	return user != null;
    }

    public boolean isGuestSearchEnabled() {
	// Only the exact string 1 counts; 0, any other text, a missing key or no loaded config all
	// mean off.
	return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean supportsMessages() {
	return config != null && "1".equals(config.messagesEnabled);
    }

    public boolean supportsConversations() {
	return config != null && "1".equals(config.conversationsEnabled);
    }

    public boolean isPeopleHidden() {
	return peopleHidden;
    }
}
