package redshift.twitterclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterClient {

	HttpClient mClient;
	CommonsHttpOAuthConsumer consumer;
	private String Token, TokenSecret;
	private String report;
	private Context context;

	private Dialog progress, dialog;

	private static final String TAG = TwitterClient.class.getName();

	private static final String VERIFY_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
	private static final String TWEET_URL = "https://api.twitter.com/1.1/statuses/update.json";
	private static final String RETWEET_URL = "https://api.twitter.com/1.1/statuses/retweet/%s.json";
	private static final String FAVORITES_URL = "https://api.twitter.com/1.1/favorites/create.json";
	private static final String SEARCH_URL = "https://api.twitter.com/1.1/search/tweets.json?include_my_retweet=1&q=";

	private static final String FEED_KEY = "feed";
	private static final String ASSOCIATED_URL_KEY = "associated_url";

	private static final String CALLBACK_URL = "appli://logged";

	OAuthProvider provider;

	private static final String PREFS_NAME = "redshift_twitter_tokens_pref";

	public static final int TOAST = 0;
	public static final int SHOW_PROGRESS = 1;
	public static final int HIDE_PROGRESS = 2;
	public static final int PUBLISH = 3;
	public static final int LOGIN = 4;

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };

	public interface OnTwitterRequestListener {
		public void onCompleted(boolean succeeded);
	}

	public interface OnStatusChangedListener {
		public void OnStatusChanged();
	}

	private interface OnStatusChangedListenerPrivate {
		public void OnStatusChanged();
	}

	/**
	 * Handle a bundle as a message from the twitter thread
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == TOAST) {
				Toast.makeText(context, "Twitter: " + msg.obj,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == TwitterClient.SHOW_PROGRESS) {
				// Any progress dialog already showing is dismissed, so at most one is up at a
				// time.
				if (progress!=null && progress.isShowing() == true)
					progress.dismiss();
				progress = new Dialog(context, R.style.MyTheme);

				LayoutInflater inflater = LayoutInflater.from(context);
				View layout = inflater.inflate(R.layout.custom_loading, null);
				TextView tv = (TextView) layout.findViewById(R.id.tv);
				tv.setText(context.getResources().getString(R.string.info_retrieval));

				progress.setContentView(layout);
				progress.show();
			} else if (msg.what == TwitterClient.HIDE_PROGRESS) {
				if (progress!=null && progress.isShowing() == true)
					progress.dismiss();
			} else if (msg.what == TwitterClient.PUBLISH) {
				// When no URL was put in the bundle, getString returns null and publishFeed
				// appends nothing.
				publishFeed(msg.getData().getString(FEED_KEY), msg.getData().getString(ASSOCIATED_URL_KEY));
			} else if (msg.what == TwitterClient.LOGIN) {
				login();
			}
		}
	};

	// keep the user infos in order to avoid a new twitter request everytime
	private String userInfos = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 * @param CONSUMER_KEY
	 *            twitter consumer key
	 * @param CONSUMER_SECRET
	 *            twitter consumer secret
	 */

	public TwitterClient(final Context context, String CONSUMER_KEY,
			String CONSUMER_SECRET) {
		this.context = context;

		// initialize the http client
		HttpParams parameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(parameters, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(parameters, false);
		HttpConnectionParams.setTcpNoDelay(parameters, true);
		HttpConnectionParams.setSocketBufferSize(parameters, 8192);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// A thread-safe connection manager is needed because retweet, reply, favorite and doTweet
		// each issue requests from their own thread, possibly at the same time.
		ClientConnectionManager tsccm = new ThreadSafeClientConnManager(
				parameters, schReg);
		mClient = new DefaultHttpClient(tsccm, parameters);

		// initialize the consumer
		consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

		// restore saved tokens
		SharedPreferences defaults = (SharedPreferences) context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Token = defaults.getString("Token", null);
		TokenSecret = defaults.getString("TokenSecret", null);
		// Tokens are restored only when both are present.
		if (hasTokens() == true)
			consumer.setTokenWithSecret(Token, TokenSecret);
	}

	/**
	 * Start the login process
	 * 
	 * It the user isn't alread logged, it will start the login process by
	 * retrieving a request token using Signpost and by sending it to a webview.
	 * When the webview reaches the callback URL, the verifier is used to
	 * retrieve the access token. Credentials will be saved in
	 * sharedpreferences for a next session.
	 * 
	 */
	public void login() {

		{
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (islogged() == true)
						return;

					provider = new DefaultOAuthProvider(
							"https://api.twitter.com/oauth/request_token",
							"https://api.twitter.com/oauth/access_token",
							"https://api.twitter.com/oauth/authorize");
					// OAuth 1.0a mode makes the provider send the verifier from the callback when
					// exchanging for the access token.
					provider.setOAuth10a(true);

					try {
						// This network call also stores the request token in the consumer, which
						// retrieveAccessToken needs later. It runs on this worker thread, and only
						// the WebView setup is moved to the UI thread.
						final String authUrl = provider.retrieveRequestToken(
								consumer, CALLBACK_URL);
						
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (dialog != null
										&& dialog.isShowing() == true)
									dialog.dismiss();

								dialog = new Dialog(context,
										R.style.MyTheme);
								LinearLayout layout = new LinearLayout(context);
								WebView wv = new WebView(context);
								wv.setWebViewClient(new rsWebViewClient());
								wv.loadUrl(authUrl);

								wv.setLayoutParams(FILL);
								layout.addView(wv);
								Display display = dialog.getWindow()
										.getWindowManager().getDefaultDisplay();
								final float scale = dialog.getContext()
										.getResources().getDisplayMetrics().density;
								// The dialog is the display size minus 25dp in width and 50dp in
								// height, rounded to pixels. For example, at density 2.0 on a
								// 720x1280 display, 25*2+0.5 truncates to 50 and 50*2+0.5 to 100,
								// giving a 670x1180 dialog.
								dialog.addContentView(layout,
										new FrameLayout.LayoutParams(
												display.getWidth()
														- (int) (25 * scale + 0.5f),
												display.getHeight()
														- (int) (50 * scale + 0.5f)));
								dialog.show();
							}
						});

					} catch (Exception e) {

						e.printStackTrace();
						report = e.getMessage();
						// A failed request-token step clears any partial credentials without a
						// second toast. The toast below reports the failure.
						logout(false);
						Message m = Message.obtain(handler, TOAST, context
								.getResources().getString(R.string.authentication_exception));
						m.sendToTarget();
						userInfos = null;
					}
				}
			}).start();
		}
	}

	/**
	 * Clear the saved redshift_twitter_tokens_pref
	 */
	public void logout() {
		logout(true);
	}

	/**
	 * Clear the saved redshift_twitter_tokens_pref
	 * 
	 * @param displayMessage
	 *            display a message for the operation
	 */
	public void logout(boolean displayMessage) {

		SharedPreferences defaults = (SharedPreferences) context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = defaults.edit();
		editor.remove("Token");
		editor.remove("TokenSecret");
		editor.commit();

		userInfos = null;
		Token = null;
		TokenSecret = null;
		// The consumer is reset too, so requests signed after logout carry no old token.
		consumer.setTokenWithSecret(null, null);

		// Listeners are also called on logout. The doTweet listener publishes only when islogged()
		// is true, so a logout does not trigger a post.
		if (onStatusChangedListener != null)
			onStatusChangedListener.OnStatusChanged();

		if (displayMessage == true) {
			Message m = Message.obtain(handler, TOAST, context
					.getResources().getString(R.string.disconnected));
			m.sendToTarget();
		}
	}

	/**
	 * Check if the user is already logged
	 * 
	 * @return true if the user is already logged
	 */
	public boolean islogged() {
		return islogged(true);
	}

	/**
	 * Check if the user is already logged
	 * 
	 * @param displayPopUp
	 *            if true, a progress popup is shown while the user
	 *            information is requested
	 * 
	 * @return true if the user is already logged
	 */
	public boolean islogged(boolean displayPopUp) {
		boolean logged = false;

		if (hasTokens() == true) {
			if (userInfos == null) {

				if (displayPopUp == true)
					handler.sendEmptyMessage(SHOW_PROGRESS);

				userInfos = getUserInfos();

				if (displayPopUp == true)
					handler.sendEmptyMessage(HIDE_PROGRESS);

				// The string prefix "Exception" is the only failure signal in this class, because
				// both download methods turn every error into "Exception: " plus the message. A
				// failed answer is cached in userInfos like a good one. Later calls therefore
				// report false without a new request, until logout() sets userInfos back to null.
				if (userInfos.startsWith("Exception") == false)
					logged = true;
			} else
				logged = (userInfos.startsWith("Exception") == false);
		}
		return logged;
	}

	/**
	 * has the user have some twitter keys saved ?
	 */
	public boolean hasTokens() {
		// Both the token and its secret are needed, and one alone counts as not logged in.
		return ((Token != null) && (TokenSecret != null));
	}

	/**
	 * Twit a message from the app
	 * 
	 * @param feeds
	 *            the message to twit
	 */
	public void doTweet(String feeds) {
		doTweet(feeds, null);
	}

	/**
	 * Twit a message from the app
	 * 
	 * @param feeds
	 *            the message to twit
	 * @param associatedURL
	 *            if not null, this URL will be twitted simultaneously
	 */
	public void doTweet(final String feeds, final String associatedURL) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				final String feed = feeds;
				if (islogged() == true) {
					Message m = Message.obtain(handler, PUBLISH);
					Bundle data = new Bundle();
					data.putString(FEED_KEY, feed);
					if (associatedURL != null)
						data.putString(ASSOCIATED_URL_KEY, associatedURL);
					m.setData(data);
					m.sendToTarget();
				} else {
					// If not logged in, a one-shot listener is registered before asking the main
					// thread to log in. It publishes once the access token arrives and then
					// removes itself. The listener field is a single static slot, so this replaces
					// any listener set earlier.
					setStatusChangedListener(new OnStatusChangedListener() {

						@Override
						public void OnStatusChanged() {
							if (islogged() == true) {
								Message m = Message.obtain(handler, PUBLISH);
								Bundle data = new Bundle();
								data.putString(FEED_KEY, feeds);
								if (associatedURL != null)
									data.putString(ASSOCIATED_URL_KEY,
											associatedURL);
								m.setData(data);
								m.sendToTarget();
								// Clearing the listener keeps later status changes from publishing
								// the same tweet again. If the login flow is abandoned, the
								// listener stays registered.
								setStatusChangedListener(null);
							}
						}
					});

					Message m = Message.obtain(handler, LOGIN, feed);
					m.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * private function to send a tweet
	 * 
	 * @param feed
	 * @param associatedURL
	 */
	private void publishFeed(final String feed, final String associatedURL) {

		// The edit dialog is still shown when not logged in, and only the report is set.
		if (islogged() == false)
			report = "not logged in";

		final Dialog dialog = new Dialog(context, R.style.MyTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.twitter_post_layout, null);
		dialog.setContentView(layout);

		EditText et = (EditText) layout.findViewById(R.id.twitMessage);
		et.setText(feed);
		et.setTextColor(Color.BLACK);

		ImageButton twitClose = (ImageButton) layout
				.findViewById(R.id.twitClose);
		twitClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Button twit = (Button) layout.findViewById(R.id.twit);
		twit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						Hashtable<String, String> params = new Hashtable<String, String>();
						String msg = ((EditText) layout
								.findViewById(R.id.twitMessage)).getText()
								.toString();
						// The URL is joined with " : ", for example "Hi" and "u" give "Hi : u".
						if (associatedURL != null)
							msg += " : " + associatedURL;

						params.put("status", msg);
						String response = download(TWEET_URL, "POST", params);
						Log.v("response " + msg.length(), response);
						if (response.startsWith("Exception") == true) {
							report = response;

							Message m = Message.obtain(handler, TOAST, context
									.getResources().getString(R.string.unaivalable_service));
							m.sendToTarget();
						} else {
							Message m = Message.obtain(handler, TOAST, context
									.getResources().getString(R.string.sending_tweet));
							m.sendToTarget();
						}
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
							}
						});
					}
				}).start();

			}
		});

		dialog.show();
	}

	/**
	 * function to twitt without popping the dialog box
	 * 
	 * @param msg the message
	 * @param associatedURL if not null, this URL will be twitted simultaneously
	 * 
	 * @return a boolean indicating if the operation ended without errors
	 */
	public boolean publishFeedWithoutPopUp(String msg, String associatedURL) {
		
		Hashtable<String, String> params = new Hashtable<String, String>();

		// append the optional URL to the message
		if (associatedURL != null)
			msg += " : " + associatedURL;

		params.put("status", msg);
		String response = download(TWEET_URL, "POST", params);
		Log.v("response " + msg.length(), response);

		// The request runs on the calling thread, so callers keep this off the UI thread. The
		// result is true unless the response starts with "Exception".
		return response.startsWith("Exception") == false;
	}
	
	/**
	 * Retweet a tweet
	 * 
	 * @param id
	 *            the tweet id
	 * @param listener
	 *            receive the callback when the operation is completed
	 */
	public void retweet(final String id, final OnTwitterRequestListener listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "retweet : " + id);
				Hashtable<String, String> params = new Hashtable<String, String>();
				String response = download(
						String.format(RETWEET_URL, id), "POST", params);
				Log.v("response", response);
				// The listener is called on the UI thread and must not be null.
				final boolean succeeded = (response.startsWith("Exception") == false);
				// notify the listener of the result
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted(succeeded);
					}
				});
			}
		}).start();
	}

	/**
	 * Reply to a tweet
	 * 
	 * @param id
	 *            the tweet id
	 * @param reply
	 *            the reply
	 * @param listener
	 *            receive the callback when the operation is completed
	 */
	public void reply(final String id, final String reply, final OnTwitterRequestListener listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "reply : " + id + " : " + reply);
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("in_reply_to_status_id", id);
				params.put("status", reply);
				String response = download(TWEET_URL, "POST", params);
				Log.v("response", response);
				final boolean succeeded = (response.startsWith("Exception") == false);
				// notify the listener of the result
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted(succeeded);
					}
				});
			}
		}).start();
	}

	/**
	 * Add a tweet to the favorites
	 * 
	 * @param id
	 *            the tweet id
	 * @param listener
	 *            receive the callback when the operation is completed
	 */
	public void favorite(final String id,
			final OnTwitterRequestListener listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "favorite : " + id);
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("id", id);
				String response = download(FAVORITES_URL, "POST", params);
				Log.v("response", response);
				final boolean succeeded = (response.startsWith("Exception") == false);
				// notify the listener of the result
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted(succeeded);
					}
				});
			}
		}).start();
	}

	public List<Status> search(String feed) {
		List<Status> status = new ArrayList<Status>();

		if (islogged() == false)
			report = "not logged in";

		Hashtable<String, String> params = new Hashtable<String, String>();
		// The query is URL-encoded and appended after "q=", for example "a b" becomes "a+b". A
		// response that is not valid JSON, including an "Exception: ..." string, yields an empty
		// list.
		String response = download(SEARCH_URL + URLEncoder.encode(feed), "GET", params);

		try {
			JSONObject jObject = new JSONObject(response);
			JSONArray jArray = jObject.getJSONArray("statuses");
			for (int i = 0; i < jArray.length(); i++) {
				status.add(new Status(jArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * return a report message to the activity for a diagnostic
	 * 
	 * @return the report message
	 */
	public String getReport() {
		return report;
	}

	/**
	 * Get user information
	 * 
	 * @return the json blob containing user information
	 */
	public String getUserInfos() {

		// Null parameters are fine because the GET branch never reads them.
		return download(VERIFY_URL, "GET", null);
	}

	/**
	 * General download method
	 * 
	 * @param url
	 *            the url
	 * @param method
	 *            the HTTP method (GET, POST)
	 * @param parameters
	 *            (merely used for POST requests)
	 * 
	 * @return the server answer
	 */
	private String download(String url, String method,
			Hashtable<String, String> parameters) {

		String data;

		// Any method other than "get", compared case-insensitively, goes through the POST path.
		if (method.toLowerCase().equals("get") == false) {
			data = download(url, parameters);
		} else {
			HttpGet get = new HttpGet(url);
			try {
				consumer.sign(get);
				data = mClient.execute(get, new BasicResponseHandler());
			} catch (Exception e) {
				// GET failures use the same "Exception: " prefix convention as the POST path.
				data = "Exception: " + e.getMessage();
			}
		}

		return data;
	}

	/**
	 * Specific download method for POST requests
	 * 
	 * @param url
	 *            the url
	 * @param parameters
	 *            params to fill in the request. Null can be passed
	 * 
	 * @return the server answer
	 */
	private String download(String url, Hashtable<String, String> parameters) {

		String data;

		try {
			HttpPost post = new HttpPost(url);
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			if (parameters != null) {
				Enumeration<String> key = parameters.keys();
				while (key.hasMoreElements()) {
					// Hashtable enumeration order is unspecified, so the body's parameter order
					// can vary. OAuth 1.0a sorts parameters before signing, so this does not
					// affect the signature.
					String cle = (String) key.nextElement();
					nvps.add(new BasicNameValuePair(cle, parameters.get(cle)));
				}
			}
			// The body is encoded as UTF-8 even though the client's default content charset is
			// ISO-8859-1, so status text is not limited to Latin-1.
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			// Expect-continue is disabled on each request as well as in the client parameters.
			post.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);
			// Signing happens after the form entity is set, so the form-encoded parameters are
			// part of the OAuth signature base string. Setting the entity after signing would
			// change the signed request.
			consumer.sign(post);

			HttpResponse response = mClient.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			data = convertStreamToString(instream);

			entity.consumeContent();

			// A non-200 status is checked only after the body has been read and the entity
			// consumed. The connection goes back to the pool first, and the server's body is then
			// replaced by the "Exception: " text.
			if (statusCode != 200)
				throw new OAuthNotAuthorizedException();
		} catch (Exception e) {
			data = "Exception: " + e.getMessage();
		}

		return data;
	}

	/**
	 * Converts a stream to a string
	 * 
	 * @param is
	 *            the input stream
	 * 
	 * @return the corresponding string
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n", so original line endings
				// become "\n". If reading fails, the text read so far is returned, and the stream
				// is closed in any case.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// intercept the OAuth callback to retrieve the verifier and save the tokens
	private class rsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Uri uri = Uri.parse(url);
			// Only the callback URL is intercepted, and the verifier is taken from its query. Any
			// other URL is loaded into the same WebView, and true is always returned.
			if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
				final String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
				if (verifier != null) {
					try {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									provider.retrieveAccessToken(consumer,
											verifier);

									SharedPreferences defaults = (SharedPreferences) context
											.getSharedPreferences(PREFS_NAME,
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = defaults
											.edit();
									editor.putString("Token",
											consumer.getToken());
									editor.putString("TokenSecret",
											consumer.getTokenSecret());

									// The fields are set before islogged() runs so that
									// hasTokens() is true. Since userInfos is reset to null, that
									// call performs a fresh verify request with the new token.
									Token = consumer.getToken();
									TokenSecret = consumer.getTokenSecret();
									userInfos = null;

									editor.commit();

									dialog.dismiss();

									if (islogged() == true) {
										Message m = Message.obtain(handler,
												TOAST, context.getResources().getString(R.string.connected));
										m.sendToTarget();
									}
									// Both listeners are notified only after the tokens are saved
									// and stored in the fields.
									if (onStatusChangedListener != null)
										onStatusChangedListener
												.OnStatusChanged();
									if (onStatusChangedListenerPrivate != null)
										onStatusChangedListenerPrivate
												.OnStatusChanged();

								} catch (Exception e) {
									e.printStackTrace();
									report = e.getMessage();
									setStatusChangedListener(null);
									Message m = Message.obtain(handler, TOAST, context
											.getResources().getString(R.string.authentication_exception));
									m.sendToTarget();
								}
							}
						}).start();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (dialog != null && dialog.isShowing() == true)
					dialog.dismiss();
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	/**
	 * These are static, so one listener of each kind is shared by all TwitterClient instances, and
	 * setting one replaces the previous one.
	 */
	private static TwitterClient.OnStatusChangedListener onStatusChangedListener = null;
	private static TwitterClient.OnStatusChangedListenerPrivate onStatusChangedListenerPrivate = null;

	/**
	 * set the OnStatusChangedListenerPrivate
	 */
	public void setStatusChangedListenerPrivate(
			TwitterClient.OnStatusChangedListenerPrivate listener) {
		onStatusChangedListenerPrivate = listener;
	}

	/**
	 * set the OnStatusChangedListener
	 */
	public void setStatusChangedListener(
			TwitterClient.OnStatusChangedListener listener) {
		onStatusChangedListener = listener;
	}
}
