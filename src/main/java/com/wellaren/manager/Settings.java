/*
 * Parses the bundled settings JSON once into a theme and an ordered module list; ForumSession
 * later fills each module's config and user.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.entity.forum.ForumModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The app's settings, read from assets/settings.json. */
public final class Settings {
    public final Theme theme = new Theme();
    /**
     * In the order of the forums array; screens that need one module take the first.
     */
    public final List<ForumModule> modules = new ArrayList<ForumModule>();

    public static final class Theme {
	public String PrimaryBgColor;
	public String ActionBarBgColor;
    }

    public static Settings read(final Context context) {
	try (InputStream in = context.getAssets().open("settings.json")) {
	    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	    Settings settings = new Settings();
	    settings.theme.PrimaryBgColor = json.getJSONObject("theme").getString("PrimaryBgColor");
	    settings.theme.ActionBarBgColor = json.getJSONObject("theme").getString("ActionBarBgColor");
	    JSONArray modules = json.getJSONArray("forums");
	    for (int index = 0; index < modules.length(); index++) {
		ForumModule module = new ForumModule();
		module.id = modules.getJSONObject(index).getLong("id");
		module.url = modules.getJSONObject(index).getString("url");
		// id, url and peopleHidden are all required; getLong, getString and getBoolean throw when
		// one is missing or of the wrong type.
		module.peopleHidden = modules.getJSONObject(index).getBoolean("peopleHidden");
		settings.modules.add(module);
	    }
	    return settings;
	} catch (Exception ex) {
	    // Any failure, from a missing asset to a bad key, becomes one unchecked exception, so the
	    // app stops at start.
	    throw new IllegalStateException("assets/settings.json can't be read", ex);
	}
    }
}
