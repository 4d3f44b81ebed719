/*
 * Reads a user name and password and signs in on a background task. On success it stores them and
 * closes with RESULT_OK; on a refusal it shows the server's message and stays open. The module
 * looked up in onCreate is also the one ForumSession.signIn posts to.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.moner.maker.predictions.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.service.forum.ForumResponse;
import com.wellaren.util.BaseTask;

/** Signs a member in to the forum of ARG_MODULE_ID and stores the credentials. */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private ForumModule module;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.forum_sign_in);
	appContext = (ApplicationContext) getApplicationContext();
	// getModule also makes this module the session's current one, which signIn depends on; a
	// missing extra looks up id 0.
	module = appContext.forumSession.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
	findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View view) {
		// The fields are read here on the main thread so the background task never touches views;
		// each tap starts another task, queued behind the last.
		new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
			((EditText) findViewById(R.id.password)).getText().toString()).execute(new Void[0]);
	    }
	});
    }

    private final class SignInTask extends BaseTask {
	private final String userName;
	private final String password;

	SignInTask(final String userName, final String password) {
	    this.userName = userName;
	    this.password = password;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground() {
	    try {
		ForumResponse<String> response = appContext.forumSession.signIn(userName, password);
		if (response.success) {
		    // Fills module.user before the screen closes, so the account card shows the member at
		    // once.
		    appContext.forumSession.loadUser(module.id);
		}
		return response;
	    } catch (Exception ex) {
		// Network or JSON failures give null, which onPostExecute ignores: no toast, and the
		// screen stays open.
		ErrorLogger.log(ex);
		return null;
	    }
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(final Object result) {
	    ForumResponse<String> response = (ForumResponse<String>) result;
	    if (response != null && response.success) {
		appContext.credentialStore.setUserName(module, userName);
		appContext.credentialStore.setPassword(module, password);
		setResult(RESULT_OK);
		finish();
	    } else if (response != null && response.message != null) {
		Toast.makeText(ForumSignInActivity.this, response.message, Toast.LENGTH_LONG).show();
	    }
	}

	@Override
	protected void onCancelled() {
	}
    }
}
