/*
 * Wraps Google Sign-In and Play Games services in one shared instance whose public fields hold all
 * state. init builds the sign-in client with games scopes, plus the Drive app-folder scope when
 * cloud save is on, and checks Play Services; init must run first because every other method
 * dereferences activity or the sign-in client. googleLogin tries a silent sign-in and falls back
 * to the interactive intent, whose returned intent is processed by onActivityResultGetToken or
 * onActivityResultAccountLink. A successful sign-in goes through signInResult, which stores the
 * account, creates the games and snapshot clients, and trades the ID token with the platform
 * server before calling loginCallback. Achievement, leaderboard and saved-game methods then use
 * that stored account and those clients.
 */
package com.ixlerel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixlerel.android.core.LoginType;
import com.ixlerel.android.core.PlatformData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AuthGoogle
{
	/**
	 * Request codes passed to startActivityForResult for the two sign-in flows: RC_GET_TOKEN
	 * results are processed as a full login by onActivityResultGetToken, and LC_ACCOUNT_LINK
	 * results only yield the ID token through onActivityResultAccountLink.
	 */
	public static final int LC_ACCOUNT_LINK = 9999;
	public static final int RC_GET_TOKEN = 9002;
	private static final int RC_UNUSED = 5001;
	/**
	 * Request codes used when launching the achievements, leaderboard and saved-games screens.
	 */
	private static final int RC_ACHIEVEMENT_UI = 9003;
	private static final int RC_LEADERBOARD_UI = 9004;
	private static final int RC_SAVED_GAMES = 9009;

	public static String TAG = "LCP";

	/**
	 * Set by init; used to post work to the UI thread, start intents, show toasts and scope task
	 * listeners.
	 */
	public Activity activity = null;
	public Context context = null;
	public Resources resources = null;
	public String packageName = null;

	/**
	 * Web client ID passed to requestIdToken; validateServerClientID expects it to end with the
	 * googleusercontent suffix.
	 */
	public String serverClientId;

	public LoginCallback loginCallback = null;
	public NotAuthCallback notAuthCallback = null;
	public AuthTokenCallback authTokenCallback = null;
	public SnapshotCallback snapshotCallback = null;

	/**
	 * Built once in init from the options chosen there; login, logout and revokeAccess all reuse
	 * it.
	 */
	public GoogleSignInClient mGoogleSignInClient;
	/**
	 * A non-null value is what isAuthenticated treats as signed in; set by signInResult and
	 * cleared by a successful logout.
	 */
	public GoogleSignInAccount mGoogleSignInAccount;
	public GamesClient mGamesClient;
	/**
	 * Created in signInResult, replaced in loadSnapshot and writeSnapshot from the last signed-in
	 * account, and nulled by logout.
	 */
	public SnapshotsClient snapshotsClient;

	private static AuthGoogle authGoogle = null;

	/**
	 * Lazily creates the shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static AuthGoogle getInstance()
	{
		if (authGoogle == null)
		{
			authGoogle = new AuthGoogle();
		}
		return authGoogle;
	}

	/**
	 * Activity, context and client ID are written on both this and the singleton, but the
	 * callbacks only on this; the static signInResult reads loginCallback through getInstance(),
	 * so it reaches the callback only when init was called on the singleton.
	 */
	public void init(String clientID, boolean enableCloudSave, Activity activity,
					 LoginCallback loginCallback,
					 AuthTokenCallback authTokenCallback,
					 NotAuthCallback notAuthCallback,
					 SnapshotCallback snapshotCallback)
	{
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.serverClientId = clientID;

		AuthGoogle.getInstance().activity = activity;
		AuthGoogle.getInstance().context = activity.getApplicationContext();
		AuthGoogle.getInstance().serverClientId = clientID;
		this.loginCallback = loginCallback;
		this.notAuthCallback = notAuthCallback;
		this.authTokenCallback = authTokenCallback;
		this.snapshotCallback = snapshotCallback;
		Log.d(TAG, "MainActivity serverClientId" + " " + clientID);

		// Only warns through a log line and a toast; setup continues with the ID as given.
		validateServerClientID(clientID);

		// The ID token requested here is what signInResult later sends to the platform server, so
		// dropping requestIdToken leaves getIdToken empty there.
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestIdToken(clientID)
			.requestScopes(Games.SCOPE_GAMES, Games.SCOPE_GAMES_LITE);

		if (enableCloudSave)
		{

			// Saved games (snapshots) need the Drive app-folder scope, so it is requested only
			// when cloud save is enabled.
			builder.requestScopes(Drive.SCOPE_APPFOLDER);

		}

		GoogleSignInOptions gso = builder.build();

		AuthGoogle.getInstance().mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

		// Check for Google Play Services
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the UI thread because makeGooglePlayServicesAvailable can show a dialog
				// asking the user to install or update Play Services; a failed task falls through
				// to opening the store page.
				GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(
					AuthGoogle.getInstance().activity)
					.addOnCompleteListener(new OnCompleteListener<Void>()
					{
						@Override
						public void onComplete(@NonNull Task<Void> task)
						{
							if (!task.isSuccessful())
							{
								// Google Play Services is not available;
								// direct user to the Play Store.
								String packageName = "com.google.android.gms";
								Intent openPlayStore = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
										+ packageName));
								// Removes the store screen from this app's task if the task is
								// later reset from the launcher.
								openPlayStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								AuthGoogle.getInstance().activity.startActivity(openPlayStore);
							}
						}
					});
			}
		});
	}

	private void validateServerClientID(String clientID)
	{
		String suffix = ".apps.googleusercontent.com";
		// Trailing or leading whitespace is ignored by the trim, so an ID ending with the suffix
		// plus a space still passes, while one without the suffix at all triggers the warning.
		if (!clientID.trim().endsWith(suffix))
		{
			String message = "Invalid server client ID in "
				+ "strings.xml"
				+ ", must end with "
				+ suffix;

			Log.w(TAG, message);
			Toast.makeText(AuthGoogle.getInstance().activity, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Success of the silent sign-in goes straight to signInResult; the complete listener only
	 * produces a debug toast, and failures are split by message into a fallback to interactive
	 * login or a loginCallback failure. Passing the activity to each listener ties them to its
	 * lifecycle.
	 */
	public void googleLogin()
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				AuthGoogle.getInstance().mGoogleSignInClient.silentSignIn().addOnSuccessListener(AuthGoogle.getInstance().activity,
					new OnSuccessListener<GoogleSignInAccount>()
					{
						@Override
						public void onSuccess(GoogleSignInAccount googleSignInAccount)
						{

							AuthGoogle.signInResult(googleSignInAccount);

						}
					}).addOnCompleteListener(AuthGoogle.getInstance().activity, new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task)
					{

						if (PlatformData.isDebugMode())
						{

							Toast.makeText(AuthGoogle.getInstance().activity, "OnCompleteListener" + " " +
								"isComplete" + " " + task.isComplete() + "\n" + "isSuccessful" + " " + task.isSuccessful(), Toast.LENGTH_LONG).show();

						}

					}
				}).addOnFailureListener(AuthGoogle.getInstance().activity, new OnFailureListener()
				{
					@Override
					public void onFailure(@NonNull Exception e)
					{
						// 4: is the code to handle not previously logged in
						// and not to be considered an error nor actual exception
						Log.d(TAG, "IdToken Exception" + " " + e.getMessage());


						// The message is trimmed and compared exactly, so only these two forms
						// switch to the interactive flow; a message such as "4: extra text" goes
						// to loginCallback.onFailure instead.
						if ("4:".equals(e.getMessage().trim())
							||
							"4: 4:".equals(e.getMessage().trim()))
						{

							AuthGoogle.this.login();

						}
						else
						{

							if (PlatformData.isDebugMode())
							{

								Toast.makeText(AuthGoogle.getInstance().activity, "addOnFailureListener" + " " +
									e.getMessage(), Toast.LENGTH_LONG).show();

							}

							AuthGoogle.this.loginCallback.onFailure(e.getMessage());

						}
					}
				});
			}
		});
	}

	/**
	 * Launches the interactive sign-in screen with RC_GET_TOKEN; nothing is reported until the
	 * returned intent is passed to onActivityResultGetToken.
	 */
	public void login()
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent signInIntent = AuthGoogle.getInstance().mGoogleSignInClient.getSignInIntent();
				AuthGoogle.getInstance().activity.startActivityForResult(signInIntent, RC_GET_TOKEN);
			}
		});
	}

	/**
	 * logoutCallback runs only when signOut succeeds; a failed sign-out calls nothing and keeps
	 * the stored account and snapshot client.
	 */
	public void logout(final LogoutCallback logoutCallback)
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AuthGoogle.getInstance().mGoogleSignInClient.signOut().addOnSuccessListener(AuthGoogle.getInstance().activity, new OnSuccessListener<Void>()
				{
					@Override
					public void onSuccess(Void aVoid)
					{
						// Clearing the account makes isAuthenticated return false, so later
						// achievement and leaderboard calls take their not-signed-in paths.
						AuthGoogle.getInstance().mGoogleSignInAccount = null;
						AuthGoogle.getInstance().snapshotsClient = null;
						logoutCallback.onComplete();
					}
				});
			}
		});
	}

	/**
	 * Checks only whether an account object is stored; it does not check that the token is still
	 * valid.
	 */
	public boolean isAuthenticated()
	{
		return (mGoogleSignInAccount != null);
	}

	/**
	 * Uses the same sign-in intent as login but with LC_ACCOUNT_LINK, so the result takes the
	 * account-link branch of handleSignInResult, which returns the ID token without the server
	 * exchange or storing the account.
	 */
	public void googleIdToken()
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = AuthGoogle.getInstance().mGoogleSignInClient.getSignInIntent();
				AuthGoogle.getInstance().activity.startActivityForResult(i, LC_ACCOUNT_LINK);
			}
		});
	}

	public void onActivityResultGetToken(final Intent data)
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The Task returned from this call is always completed, no need to attach
				// a listener.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

				// false selects the normal login branch, which ends in signInResult.
				AuthGoogle.this.handleSignInResult(task, false);
			}
		});
	}

	public void onActivityResultAccountLink(final Intent data)
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The Task returned from this call is always completed, no need to attach
				// a listener.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

				// true selects the account-link branch, which hands the token to authTokenCallback
				// only.
				AuthGoogle.this.handleSignInResult(task, true);
			}

		});
	}

	/**
	 * getResult(ApiException.class) throws the ApiException carried by a failed task, so each
	 * branch's catch blocks handle sign-in failures. The login branch reports them to
	 * loginCallback; the link branch reports every failure to authTokenCallback.onErrorAuthToken.
	 */
	public void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask, boolean isAccountLink)
	{
		if (!isAccountLink)
		{
			try
			{

				GoogleSignInAccount account = completedTask.getResult(ApiException.class);

				// Signed in successfully, show authenticated UI.
				this.signInResult(account);
			}
			catch (ApiException ae)
			{
				// The ApiException status code indicates the detailed failure reason.
				// Please refer to the GoogleSignInStatusCodes class reference for more information.
				Log.w(TAG, "handleSignInResult:" + "Exception" + " " + ae.getMessage());

				if (PlatformData.isDebugMode())
				{

					Toast.makeText(AuthGoogle.getInstance().activity, "addOnFailureListener" + " " +
						ae.getMessage(), Toast.LENGTH_LONG).show();

				}

				// The login path reports only the numeric status code as text, for example status
				// 7 becomes "7", while the link path below reports the exception message.
				loginCallback.onFailure(String.valueOf(ae.getStatusCode()));

			}
			catch (Exception e)
			{

				loginCallback.onError(e.getMessage());

			}
		}

		else
		{

			try
			{

				GoogleSignInAccount account = completedTask.getResult(ApiException.class);

				JSONObject token_data = new JSONObject();

				token_data.put("id_token", account.getIdToken());
				// The platform value is the LoginType.Google name upper-cased, matching what
				// achievementShow and the leaderboard methods pass to notAuthCallback.
				token_data.put("platform", LoginType.Google.toString().toUpperCase());

				this.authTokenCallback.onSignInAuthToken(token_data.toString());
			}
			catch (ApiException ae)
			{
				// The ApiException status code indicates the detailed failure reason.
				// Please refer to the GoogleSignInStatusCodes class reference for more information.
				Log.w(TAG, "handleSignInResult:" + "Exception" + " " + ae.getMessage());

				if (PlatformData.isDebugMode())
				{

					Toast.makeText(AuthGoogle.getInstance().activity, "addOnFailureListener" + " " +
						ae.getMessage(), Toast.LENGTH_LONG).show();

				}

				this.authTokenCallback.onErrorAuthToken(ae.getMessage());

			}
			catch (Exception e)
			{

				this.authTokenCallback.onErrorAuthToken(e.getMessage());

			}
		}
	}

	/**
	 * Static so the silent sign-in listener can call it directly; it reaches all state through
	 * getInstance(). Steps run in order: record platform, account and token, create the games and
	 * snapshot clients, then post the ID token with an encoded state to the server and report the
	 * outcome through loginCallback.
	 */
	public static void signInResult(GoogleSignInAccount googleSignInAccount)
	{
		try
		{

			PlatformData.setPlatform(LoginType.Google);

			AuthGoogle.getInstance().mGoogleSignInAccount = googleSignInAccount;

			PlatformData.setAuthToken(googleSignInAccount.getIdToken());

			AsyncHttpClient client = new AsyncHttpClient();

			JSONObject data = new JSONObject();

			data.put("platform", PlatformData.getPlatform());
			data.put("environment", "Android");
			data.put("application_id", String.valueOf(PlatformData.getAid()));
			data.put("device_unique_identifier", String.valueOf(PlatformData.getDeviceUniqueIdentifier()));

			// Games and snapshot clients are bound to the account just stored, so they must be
			// created after the assignment above.
			AuthGoogle.getInstance().mGamesClient = Games.getGamesClient(AuthGoogle.getInstance().activity,
				AuthGoogle.getInstance().mGoogleSignInAccount);

			// set the greeting popup to show on the content view FrameLayout
			AuthGoogle.getInstance().mGamesClient.setViewForPopups(AuthGoogle.getInstance().activity.findViewById(android.R.id.content));

			AuthGoogle.getInstance().snapshotsClient = Games.getSnapshotsClient(AuthGoogle.getInstance().activity,
				AuthGoogle.getInstance().mGoogleSignInAccount);

			Log.d(TAG, data.toString());

			// Base64.DEFAULT wraps output every 76 characters and ends with a newline, so the
			// replaceAll joins it into one line; a 120-byte JSON gives 160 characters split as 76,
			// 76 and 8, which become a single 160-character state value.
			String strState = (new String(Base64.encode(
				data.toString().getBytes(), Base64.DEFAULT))).replaceAll("[\n\r]", "");

			Log.d(TAG, strState);

			// Final because the success handler passes this request body, not the server response,
			// to loginCallback.onSignIn.
			final JSONObject json = new JSONObject();
			json.put("id_token", googleSignInAccount.getIdToken());
			json.put("state", strState);

			StringEntity entity = new StringEntity(json.toString());

			Log.d(TAG, PlatformData.getUrl());

			// Trade the Google Token for the platform's own token
			client.post(AuthGoogle.getInstance().activity, PlatformData.getUrl() + "/identity/tokeninfo",
				entity, "application/json",
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody)
					{
						Log.d(TAG, "Http Post Success");
						try
						{
							// The response must parse as a JSON object; any other body throws and
							// is reported through onError instead of onSignIn.
							JSONObject obj = new JSONObject(new String(responseBody));

							// The server's response is stored through PlatformData rather than
							// passed to the callback.
							PlatformData.setPlayer(obj.toString());

							AuthGoogle.getInstance().loginCallback.onSignIn(json.toString());

						}
						catch (Exception e)
						{

							AuthGoogle.getInstance().loginCallback.onError(e.getMessage());

						}

					}


					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
					{
						Log.d("HttpClient", "Http Post Fail" + " " + "identity/tokeninfo");
						Log.d("HttpClient", "Status Code:" + statusCode);

						// Non-success responses and transport failures both end here with only the
						// status code as text.
						AuthGoogle.getInstance().loginCallback.onFailure(String.valueOf(statusCode));

					}
				});
		}
		catch (Exception exception)
		{
			Log.w(TAG, "handleSignInResult:" + "Exception" + " " + exception.getMessage());
			AuthGoogle.getInstance().loginCallback.onError(exception.getMessage());
		}
	}

	/**
	 * Does nothing, not even call the callback, when init has not created the client; otherwise
	 * the callback runs whether the revoke succeeded or failed.
	 */
	public void revokeAccess(final RevokeAccessCallback callback)
	{
		if (AuthGoogle.getInstance().mGoogleSignInClient != null)
		{
			AuthGoogle.getInstance().mGoogleSignInClient.revokeAccess()
				.addOnCompleteListener(AuthGoogle.getInstance().activity, new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(@NonNull Task<Void> task)
					{
						callback.onComplete();
					}
				});
		}
	}

	/**
	 * Not signed in reports the upper-cased Google name through notAuthCallback; when signed in, a
	 * failure to get the achievements intent is only logged.
	 */
	public void achievementShow()
	{
		if (isAuthenticated())
		{

			Games.getAchievementsClient(AuthGoogle.getInstance().activity,
				AuthGoogle.getInstance().mGoogleSignInAccount)
				.getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>()
				{
					@Override
					public void onSuccess(Intent intent)
					{

						// Start the Achievements Activity with the resulting intent
						AuthGoogle.getInstance().activity.startActivityForResult(intent,
							RC_ACHIEVEMENT_UI);
					}
				})
				.addOnFailureListener(new OnFailureListener()
				{
					@Override
					public void onFailure(@NonNull Exception e)
					{
						Log.d("LCP", e.getMessage());
					}
				});
		}

		else
		{

			notAuthCallback.onComplete(LoginType.Google.toString().toUpperCase());

		}
	}

	/**
	 * Unlike achievementShow, does nothing when signed out; exceptions are caught and only logged,
	 * so callers get no failure signal.
	 */
	public void achievementIncrease(String achievementId, int incrementValue)
	{
		if (isAuthenticated())
		{

			Log.d(TAG, "achievementIncrease" + " " + achievementId + " " + incrementValue);
			try
			{
				Games.getAchievementsClient(AuthGoogle.getInstance().activity,
					AuthGoogle.getInstance().mGoogleSignInAccount)
					.incrementImmediate(achievementId, incrementValue)
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(@NonNull Exception e)
						{
							Log.d(TAG, e.getMessage());
						}
					}).getResult();
			}
			catch (Exception e)
			{
				Log.d(TAG, "achievementIncrease Exception" + e.getMessage());
			}
		}
	}

	/**
	 * Same pattern as achievementIncrease: silent when signed out, and failures are only logged.
	 */
	public void achievementUnlock(String achievementId)
	{
		if (isAuthenticated())
		{

			Log.d(TAG, "achievementUnlock" + " " + achievementId);
			try
			{
				Games.getAchievementsClient(AuthGoogle.getInstance().activity,
					AuthGoogle.getInstance().mGoogleSignInAccount)
					.unlockImmediate(achievementId)
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(@NonNull Exception e)
						{
							Log.d(TAG, e.getMessage());
						}
					}).getResult();

			}
			catch (Exception e)
			{
				Log.d(TAG, "achievementUnlock Exception" + e.getMessage());
			}

		}
	}

	/**
	 * Unlike leaderboardShow, the signed-in check runs inside the UI-thread runnable, so it sees
	 * the state at the time the runnable executes.
	 */
	public void leaderboardShowAll()
	{
		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AuthGoogle.this.isAuthenticated())
				{

					Games.getLeaderboardsClient(AuthGoogle.getInstance().activity,
						AuthGoogle.getInstance().mGoogleSignInAccount)
						.getAllLeaderboardsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>()
						{
							@Override
							public void onSuccess(Intent intent)
							{

								AuthGoogle.getInstance().activity.startActivityForResult(intent,
									RC_LEADERBOARD_UI);
							}
						})
						.addOnFailureListener(new OnFailureListener()
						{
							@Override
							public void onFailure(@NonNull Exception e)
							{
								Log.d("LCP", e.getMessage());
							}
						});
				}

				else
				{

					AuthGoogle.this.notAuthCallback.onComplete(LoginType.Google.toString().toUpperCase());

				}
			}
		});

	}

	public void leaderboardShow(String leaderboardId)
	{
		if (isAuthenticated())
		{
			Games.getLeaderboardsClient(AuthGoogle.getInstance().activity,
				AuthGoogle.getInstance().mGoogleSignInAccount)
				.getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>()
				{
					@Override
					public void onSuccess(Intent intent)
					{

						AuthGoogle.getInstance().activity.startActivityForResult(intent,
							RC_LEADERBOARD_UI);
					}
				})
				.addOnFailureListener(new OnFailureListener()
				{
					@Override
					public void onFailure(@NonNull Exception e)
					{
						Log.d("LCP", e.getMessage());
					}
				});
		}

		else
		{

			notAuthCallback.onComplete(LoginType.Google.toString().toUpperCase());

		}
	}

	/**
	 * Fire-and-forget: no listener is attached, and a signed-out call does nothing; the int score
	 * is widened to the long that submitScore takes.
	 */
	public void leaderboardScore(String leaderboardId, int score)
	{
		if (isAuthenticated())
		{
			Games.getLeaderboardsClient(AuthGoogle.getInstance().activity,
				AuthGoogle.getInstance().mGoogleSignInAccount)
				.submitScore(leaderboardId, score);
		}
	}

	/**
	 * Requires snapshotsClient from a prior sign-in. The picker allows adding and deleting saves
	 * and lists at most three.
	 */
	public void showSavedGamesUI(String title)
	{

		if (null == title)
		{

			title = "Saved Game";

		}

		final String finalTitle = title;

		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int maxNumberOfSavedGamesToShow = 3;

				AuthGoogle.getInstance()
					.snapshotsClient
					.getSelectSnapshotIntent(finalTitle, true,
						true, maxNumberOfSavedGamesToShow)
					.addOnSuccessListener(new OnSuccessListener<Intent>()
					{
						@Override
						public void onSuccess(Intent intent)
						{
							AuthGoogle.getInstance().activity.startActivityForResult(intent,
								RC_SAVED_GAMES);
						}
					});
			}
		});
	}

	/**
	 * Must be given an open snapshot; commitAndClose closes it, so the snapshot object cannot be
	 * written again afterwards. The client is rebuilt from the last signed-in account before
	 * committing.
	 */
	private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data, Bitmap bitmap, String
		desc)
	{
		// Set the data payload for the snapshot
		snapshot.getSnapshotContents().writeBytes(data);

		// Create the change operation
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
			.setCoverImage(bitmap)
			.setDescription(desc)
			.build();


		AuthGoogle.getInstance().snapshotsClient = Games.getSnapshotsClient(AuthGoogle.getInstance().activity,
			GoogleSignIn.getLastSignedInAccount(AuthGoogle.getInstance().context));

		// Commit the operation
		return AuthGoogle.getInstance().snapshotsClient.commitAndClose(snapshot, metadataChange);
	}

	/**
	 * Opens the named snapshot, reads its bytes in a continuation and delivers them through
	 * snapshotCallback. If reading throws IOException, onLoadError runs and the continuation still
	 * succeeds with null, so onLoadComplete(null) follows.
	 */
	public void loadSnapshot(String snapshotName)
	{

		AuthGoogle.getInstance().snapshotsClient = Games.getSnapshotsClient(AuthGoogle.getInstance().activity,
			GoogleSignIn.getLastSignedInAccount(AuthGoogle.getInstance().context));

		// Open the snapshot, creating it if missing
		AuthGoogle.getInstance().snapshotsClient.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
			.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(@NonNull Exception exception)
				{
					Log.e(TAG, "Error while opening Snapshot.", exception);
					AuthGoogle.this.snapshotCallback.onLoadFailed(exception.getMessage());
				}
			}).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>()
		{
			@Override
			public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
			{
				// If the open failed, getResult rethrows that failure, which fails this
				// continuation rather than calling onLoadError.
				Snapshot snapshot = task.getResult().getData();

				try
				{
					return snapshot.getSnapshotContents().readFully();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Error while reading Snapshot.", e);
					AuthGoogle.this.snapshotCallback.onLoadError(e.getMessage());
				}

				return null;
			}
		}).addOnCompleteListener(new OnCompleteListener<byte[]>()
		{
			@Override
			public void onComplete(@NonNull Task<byte[]> task)
			{
				Log.d(TAG, "Dismiss progress dialog and reflect the changes in the UI when complete.");

				// This runs on open failure as well, which onLoadFailed has already reported.
				if (task.isSuccessful())
				{
					AuthGoogle.this.snapshotCallback.onLoadComplete(task.getResult());
				}

			}
		});
	}

	/**
	 * Opens or creates the named snapshot, then writes the bytes with the app icon as cover and
	 * today's date as description; results go to onSaveComplete, onSaveFailed or onSaveError. Runs
	 * its setup on the UI thread, and the catch reports synchronous failures such as a null
	 * snapshotsClient after logout.
	 */
	public void saveSnapshot(String snapshotName, byte[] bytes)
	{

		AuthGoogle.getInstance().activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				try
				{

					Drawable drawable = AuthGoogle.getInstance().activity.getPackageManager().getApplicationIcon(
						AuthGoogle.getInstance().activity.getPackageName());

					final Bitmap bitmap = Bitmap.createBitmap(
						drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

					final Bitmap app_icon_bitmap;

					// Only a BitmapDrawable yields a real image; any other icon type gets a new,
					// undrawn ARGB_8888 bitmap of the same intrinsic size, so the cover is
					// transparent. An icon with no intrinsic size makes createBitmap throw, which
					// ends in onSaveError.
					if (drawable instanceof BitmapDrawable)
					{

						app_icon_bitmap = ((BitmapDrawable) drawable).getBitmap();

					}

					else
					{

						app_icon_bitmap = Bitmap.createBitmap(
							drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

					}

					// Uses snapshotsClient as left by sign-in or loadSnapshot, and opens without
					// an explicit conflict policy, unlike loadSnapshot.
					AuthGoogle.getInstance().snapshotsClient.open(snapshotName, true)
						.addOnFailureListener(new OnFailureListener()
						{
							@Override
							public void onFailure(@NonNull Exception exception)
							{
								AuthGoogle.this.snapshotCallback.onSaveFailed(exception.getMessage());
							}
						}).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
					{
						@Override
						public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
						{
							// An open that failed has been reported by onSaveFailed.
							if (!task.isSuccessful())
							{
								return;
							}

							// getData is null when the open returned a conflict instead of data;
							// that case ends without any callback.
							Snapshot snapshot = task.getResult().getData();

							if (snapshot != null)
							{

								// Save Game Description
								String desc = DateFormat.getDateInstance(DateFormat.FULL).format(new Date());

								AuthGoogle.this.writeSnapshot(snapshot, bytes, app_icon_bitmap, desc)
									.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
									{
										@Override
										public void onComplete(@NonNull Task<SnapshotMetadata> task)
										{
											if (task.isSuccessful())
											{
												AuthGoogle.this.snapshotCallback.onSaveComplete();
											}
											else
											{
												// A failed commit is reported with the exception's
												// message, the same callback used when the open
												// fails.
												AuthGoogle.this.snapshotCallback.onSaveFailed(task.getException().getMessage());
											}
										}
									});
							}
						}
					});

				}
				catch (Exception e)
				{

					Log.d(TAG, e.getMessage());

					AuthGoogle.this.snapshotCallback.onSaveError(e.getMessage());

				}
			}
		});
	}
}
