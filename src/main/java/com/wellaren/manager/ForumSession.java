/*
 * Talks to a module's server through call, which posts a form or sends a GET and parses the JSON
 * reply, with one cookie and one token shared by every module. getModule finds a module and also
 * makes it current, and signIn sends to that current module, so a lookup has to come first.
 * loadConfig and loadUser write into the settings' ForumModule objects; the other calls return
 * ForumResponse values.
 */
package com.wellaren.manager;

import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.service.forum.ForumResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** The session with a forum module's server: HTTP and JSON to the module's URL. */
public final class ForumSession {
    /**
     * Only the name=value part of the latest Set-Cookie answer, sent on calls to every module.
     */
    public String sessionCookies;
    public String sessionToken;
    private final Settings settings;
    /**
     * Set by getModule, also when it is reached through loadConfig, loadUser, signOut or
     * getStatistics.
     */
    private ForumModule current;

    public ForumSession(final Settings settings) {
	this.settings = settings;
    }

    public ForumModule getModule(final long id) {
	for (ForumModule candidate : settings.modules) {
	    if (candidate.id == id) {
		current = candidate;
		return candidate;
	    }
	}
	return null;
    }

    public boolean hasSession() {
	return sessionToken != null;
    }

    public void loadConfig(final long id) throws IOException, JSONException {
	ForumModule module = getModule(id);
	JSONObject json = call(module, "config", null);
	ForumModule.Config config = new ForumModule.Config();
	// optString with a null fallback keeps absent keys null, which ForumModule's checks treat as
	// off.
	config.signUpEnabled = json.optString("signUpEnabled", null);
	config.memberListVisible = json.optString("memberListVisible", null);
	config.guestSearchEnabled = json.optString("guestSearchEnabled", null);
	config.messagesEnabled = json.optString("messagesEnabled", null);
	config.conversationsEnabled = json.optString("conversationsEnabled", null);
	module.config = config;
    }

    /** Signs in to the forum of the module last asked for; no user name signs nobody in. */
    public ForumResponse<String> signIn(final String userName, final String password) throws IOException, JSONException {
	ForumResponse<String> response = new ForumResponse<String>();
	// A null user name sends nothing and returns success false with no message.
	if (userName != null) {
	    JSONObject json = call(current, "signin", "userName=" + URLEncoder.encode(userName, "UTF-8")
		    + "&password=" + URLEncoder.encode(password, "UTF-8"));
	    response.success = json.optBoolean("success");
	    response.message = json.optString("message", null);
	    if (response.success) {
		// The token goes both into the answer and into the session; a success answer without a
		// token throws JSONException.
		sessionToken = response.data = json.getString("token");
	    }
	}
	return response;
    }

    public void loadUser(final long id) throws IOException, JSONException {
	ForumModule module = getModule(id);
	// Cleared first, so having no session, a refused answer or a failing call all leave the module
	// signed out.
	module.user = null;
	if (hasSession()) {
	    JSONObject json = call(module, "user", null);
	    if (json.optBoolean("success")) {
		ForumModule.User user = new ForumModule.User();
		user.userId = json.getJSONObject("user").getLong("userId");
		user.userName = json.getJSONObject("user").getString("userName");
		user.avatarUrl = json.getJSONObject("user").optString("avatarUrl", null);
		module.user = user;
	    }
	}
    }

    public boolean signOut(final long id) {
	try {
	    // Without a session nothing is sent and the result is false; token and cookie are left as
	    // they are either way.
	    return hasSession() && call(getModule(id), "signout", "token=" + URLEncoder.encode(sessionToken, "UTF-8"))
		    .optBoolean("success");
	} catch (Exception ex) {
	    return false;
	}
    }

    public ForumResponse<ForumStatistics> getStatistics(final long id) throws IOException, JSONException {
	JSONObject json = call(getModule(id), "statistics", null);
	ForumResponse<ForumStatistics> response = new ForumResponse<ForumStatistics>();
	response.success = json.optBoolean("success");
	response.message = json.optString("message", null);
	// No data object leaves response.data null, even when success is true.
	JSONObject data = json.optJSONObject("data");
	if (data != null) {
	    response.data = new ForumStatistics();
	    response.data.totalThreads = figure(data, "totalThreads");
	    response.data.totalPosts = figure(data, "totalPosts");
	    response.data.totalMembers = figure(data, "totalMembers");
	    response.data.activeMembers = figure(data, "activeMembers");
	    response.data.totalOnline = figure(data, "totalOnline");
	    response.data.guestOnline = figure(data, "guestOnline");
	}
	return response;
    }

    private static Long figure(final JSONObject data, final String name) throws JSONException {
	// getLong also accepts numeric strings: {"totalPosts": 12} gives 12, an absent key gives null,
	// and a non-number throws.
	return data.has(name) ? data.getLong(name) : null;
    }

    /** Sends the session's cookie, keeps the one the server sets and reads the JSON answer. */
    private JSONObject call(final ForumModule module, final String path, final String form) throws IOException, JSONException {
	HttpURLConnection connection = (HttpURLConnection) new URL(module.url + path).openConnection();
	if (sessionCookies != null) {
	    connection.setRequestProperty("Cookie", sessionCookies);
	}
	if (form != null) {
	    // Writing a body turns the request into a POST; without a form it stays a GET.
	    connection.setDoOutput(true);
	    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    try (OutputStream out = connection.getOutputStream()) {
		out.write(form.getBytes("UTF-8"));
	    }
	}
	// getInputStream throws IOException for an error status, so such answers never reach the JSON
	// parser.
	try (InputStream in = connection.getInputStream()) {
	    String cookie = connection.getHeaderField("Set-Cookie");
	    if (cookie != null) {
		// For example, sid=abc; Path=/ keeps sid=abc.
		sessionCookies = cookie.split(";")[0];
	    }
	    // The \A delimiter reads the whole body as one token; an empty body throws
	    // NoSuchElementException.
	    return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}
    }
}
