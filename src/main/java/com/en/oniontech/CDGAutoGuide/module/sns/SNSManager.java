/*
 * At most one sign-in is in progress at a time, held in m_LoginActivity, m_LoginListener and
 * m_strSharePath. loginEnd and loginFail read and clear all three, so the sign-in is reported
 * once. Being signed in means only that the service's token preference is non-null, and saveLogin
 * with nulls is how sign-out works. Twitter sign-in has two steps: loginSNS fetches a request
 * token on a worker thread and opens SNSLogin, and loginSNSEnd later trades the PIN for the access
 * token. m_Twitter and m_RequestToken must therefore survive between the two calls.
 */
package com.en.oniontech.CDGAutoGuide.module.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.en.oniontech.CDGAutoGuide.scene.MySNS;
import com.en.oniontech.CDGAutoGuide.scene.SNSLogin;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.FacebookStandIn;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Sign-in and posting for "FACEBOOK" and "TWITTER". A sign-in is kept in the service's preference
 * file (ACCESS_TOKEN, ACCESS_SECRET) and survives a restart only when that file's AUTO_LOGIN, set in
 * Setting, is true. Twitter goes through twitter4j, configured by twitter4j's own settings
 * (twitter4j.* system properties or twitter4j.properties, consumer key included); Facebook through
 * stubs.FacebookStandIn. Listeners get SNS_START when a post starts and SNS_END or SNS_FAIL when a
 * post, sign-in or sign-out ends, with the service name as sub.
 */
public class SNSManager implements SNSContext {
	private static final String TAG = SNSManager.class.getSimpleName();

	private static final String PREF_TOKEN	= "ACCESS_TOKEN";
	private static final String PREF_SECRET	= "ACCESS_SECRET";

	private static SNSManager Instance = null;
	private Context m_Context;
	private SharedPreperenceUtil m_Pref;

	// A Twitter sign-in in progress; TwitterFactory("/") reads twitter4j's settings afresh each time
	private Twitter m_Twitter;
	private RequestToken m_RequestToken;

	// The screen and listener of the sign-in in progress, and the image to share once it ends
	private Activity m_LoginActivity;
	private SNSActionListener m_LoginListener;
	private String m_strSharePath;

	private SNSManager() {
	}

	public static SNSManager getInstance() {
		if (Instance == null)
			Instance = new SNSManager();
		return Instance;
	}

	/**
	 * Called once at app start, after SharedPreperenceUtil is set up. Drops the sign-in of each
	 * service whose AUTO_LOGIN is off.
	 */
	public void initSNSManager(Context context) {
		m_Context = context;
		m_Pref = SharedPreperenceUtil.getInstance();
		// Clears any sign-in left half-finished by an earlier call in the same process.
		m_Twitter = null;
		m_RequestToken = null;
		m_LoginActivity = null;
		m_LoginListener = null;
		m_strSharePath = null;

		// Only these two types are checked; any other type is never cleared here.
		for (String type : new String[] { "FACEBOOK", "TWITTER" })
			if (!m_Pref.getBooleanValue(type, "AUTO_LOGIN"))
				saveLogin(type, null, null);
	}

	public void destroy() {
		m_Context = null;
		m_Twitter = null;
		Instance = null;
	}

	public boolean isLogin(String type) {
		// Only the token is checked, because Facebook sign-ins store a null secret.
		return m_Pref.getStringValue(type, PREF_TOKEN) != null;
	}

	/**
	 * Signs in to type, or reports at once if already signed in. With bShare the image given to
	 * loginSNS(type, imagePath, activity) is then opened in MySNS instead of reporting to listener.
	 * Twitter shows its authorisation page in SNSLogin, which hands the PIN to loginSNSEnd.
	 */
	public void loginSNS(final String type, final Activity activity, SNSActionListener listener, boolean bShare) {
		m_LoginActivity = activity;
		m_LoginListener = listener;
		// A sign-in without sharing drops any share path left from before; loginSNS(type,
		// imagePath, activity) sets the path and passes true to keep it.
		if (!bShare)
			m_strSharePath = null;

		if (isLogin(type)) {
			// Already signed in: the sign-in ends at once on the caller's thread, opening MySNS or
			// reporting SNS_END.
			loginEnd(type);
		}
		else if (type.equals("FACEBOOK")) {
			FacebookStandIn.authorize(activity, new FacebookStandIn.AuthListener() {
				@Override
				public void onComplete(String accessToken) {
					saveLogin("FACEBOOK", accessToken, null);
					loginEnd("FACEBOOK");
				}

				@Override
				public void onCancel() {
					loginFail("FACEBOOK");
				}
			});
		}
		else {
			// The request token comes over the network, so off the main thread
			new Thread() {
				@Override
				public void run() {
					try {
						// A fresh Twitter instance for each sign-in, kept in m_Twitter for
						// loginSNSEnd.
						m_Twitter = new TwitterFactory("/").getInstance();
						m_RequestToken = m_Twitter.getOAuthRequestToken();
						final Intent intent = new Intent(activity, SNSLogin.class);
						// SNSLogin receives the authorisation URL under the key LOAD_UI.
						intent.putExtra("LOAD_UI", m_RequestToken.getAuthorizationURL());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.startActivity(intent);
							}
						});
					} catch (Exception e) {
						LOG.Log_DEV(TAG, "loginSNS TWITTER : " + e);
						// Runs on the worker thread, so the listener's SNS_FAIL callback does too.
						loginFail("TWITTER");
					}
				}
			}.start();
		}
	}

	/** Shares imagePath through MySNS, signing in to type first if needed. */
	public void loginSNS(String type, String imagePath, Activity activity) {
		m_strSharePath = imagePath;
		loginSNS(type, activity, null, true);
	}

	public void logoutSNS(String type, SNSActionListener listener) {
		// For Facebook the stored token is passed to logout before it is cleared; for Twitter only
		// the stored token is dropped.
		if (type.equals("FACEBOOK"))
			FacebookStandIn.logout(m_Pref.getStringValue(type, PREF_TOKEN));
		saveLogin(type, null, null);
		// SNS_END is reported even when nothing was signed in.
		report(listener, SNS_END, type);
	}

	/** Ends a Twitter sign-in with the PIN shown on the authorisation page. */
	public void loginSNSEnd(String type, String pin) throws TwitterException {
		try {
			// Needs m_Twitter and m_RequestToken from the loginSNS call of this same sign-in; the
			// request token is cleared after one successful use.
			AccessToken token = m_Twitter.getOAuthAccessToken(m_RequestToken, pin);
			m_RequestToken = null;
			saveLogin(type, token.getToken(), token.getTokenSecret());
		} catch (TwitterException e) {
			// loginFail clears the pending sign-in and reports SNS_FAIL before the exception
			// reaches the caller.
			loginFail(type);
			throw e;
		}
		// Reached only on success, because the catch rethrows.
		loginEnd(type);
	}

	/** Posts text with the image at imagePath; runs on the caller's (non-UI) thread. */
	public void updateMySNS(String type, String imagePath, String text, SNSActionListener listener) throws TwitterException, IOException {
		// SNS_START comes before any network work, so listeners always see START and then END or
		// FAIL.
		report(listener, SNS_START, type);
		try {
			if (type.equals("FACEBOOK")) {
				// The whole image is read into memory first; a read error takes the IOException
				// branch and reports SNS_FAIL.
				FacebookStandIn.postPhoto(m_Pref.getStringValue(type, PREF_TOKEN), text, Files.readAllBytes(new File(imagePath).toPath()));
			}
			else {
				// The client is built from the stored token and secret on every post, so a sign-in
				// kept from a previous run works without authorising again.
				Twitter twitter = new TwitterFactory("/").getInstance(new AccessToken(m_Pref.getStringValue(type, PREF_TOKEN), m_Pref.getStringValue(type, PREF_SECRET)));
				StatusUpdate status = new StatusUpdate(text);
				status.setMedia(new File(imagePath));
				twitter.updateStatus(status);
			}
		} catch (TwitterException e) {
			report(listener, SNS_FAIL, type);
			throw e;
		} catch (IOException e) {
			report(listener, SNS_FAIL, type);
			throw e;
		}
		report(listener, SNS_END, type);
	}

	private void loginEnd(String type) {
		// The pending fields are copied and cleared before the activity starts or the listener
		// runs, so a callback that begins another sign-in does not have its state wiped.
		Activity activity = m_LoginActivity;
		SNSActionListener listener = m_LoginListener;
		String path = m_strSharePath;
		m_LoginActivity = null;
		m_LoginListener = null;
		m_strSharePath = null;

		// Sharing needs both a path and a screen; otherwise the listener, if there is one, gets
		// SNS_END.
		if (path != null && activity != null) {
			Intent intent = new Intent(activity, MySNS.class);
			intent.putExtra("SNS_TYPE", type);
			intent.putExtra("SUM_DATA", path);
			activity.startActivity(intent);
		}
		else
			report(listener, SNS_END, type);
	}

	private void loginFail(String type) {
		SNSActionListener listener = m_LoginListener;
		m_LoginActivity = null;
		m_LoginListener = null;
		m_strSharePath = null;
		report(listener, SNS_FAIL, type);
	}

	private void saveLogin(String type, String token, String secret) {
		// The token and secret are written together, so clearing one clears both.
		m_Pref.setStringArrayValues(type, new String[] { PREF_TOKEN, PREF_SECRET }, new String[] { token, secret });
	}

	private void report(SNSActionListener listener, int action, String type) {
		if (listener != null)
			listener.actionPerformed(action, type);
	}
}
