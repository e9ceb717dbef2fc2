/*
 * Runs a full-screen customer-service screen where the signed-in player files a new report or
 * browses past reports and the replies to them, against a remote service with test and live hosts.
 * Each request reads the player's account id, uid and token from the "Preference" shared
 * preferences, then signs them with a per-second timestamp. It posts them through Ion and handles
 * the JSON reply on the callback. Past reports live in three index-aligned lists plus a
 * subject-keyed reply map. loadServiceList rebuilds all of them, and expanding a group fills that
 * group's reply list.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class sdk_service extends Activity {

	/**
	 * Both are read from the launching intent's "GAME_ID" and "server_id" extras in onCreate and
	 * sent unchanged as request parameters.
	 */
	private String gameId;
	private String serverId;
	/**
	 * Taken from the "Version" preference at the end of onCreate, so it is only read later, when
	 * the send button is clicked.
	 */
	private String sdkVersion;
	/**
	 * Overwritten by each request just before it is passed to load, so no request depends on a
	 * value left by another.
	 */
	private String requestUrl;
	/**
	 * Picks the test host over the live host for all three endpoints.
	 */
	private boolean useTestServer = AnalyticsApplication.isDebug();

	private CallbackManager callbackManager = null;

	LinearLayout newPostLayout, historyLayout;
	ScrollView scrollView;

	ExpandableListView historyList;
	ReplyListAdapter adapter;

	/**
	 * subjects, nids and statuses stay index-aligned: entry i of each describes report i and
	 * matches group i of the history list.
	 */
	List<String> subjects, nids, statuses, currentContents;
	Map<String, List<String>> contentsBySubject;

	EditText titleEdit, contentEdit;
	TextView noHistoryView;

	Tracker tracker;

	private Button newPostButton;
	private Button historyButton;
	private Button closeButton;
	private Button sendButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view ids are looked up by name at run time; a name missing from the package
		// yields id 0, and findViewById then returns null.
		setContentView(getResources().getIdentifier("sdk_service_layout", "layout", getPackageName()));
		setFinishOnTouchOutside(false);
		// With no title bar, fullscreen flags and a transparent window background, only the
		// layout's own views are drawn, and touches outside do not close the activity.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		int btnNewPostId = getResources().getIdentifier("btnNewPost", "id", getPackageName());
		int btnHistoryId = getResources().getIdentifier("btnHistory", "id", getPackageName());
		int btnCloseId = getResources().getIdentifier("close", "id", getPackageName());
		int btnSendId = getResources().getIdentifier("btnSend", "id", getPackageName());

		int edTitleID = getResources().getIdentifier("edTitle", "id", getPackageName());
		int edContentID = getResources().getIdentifier("edContent", "id", getPackageName());
		int layNewPostId = getResources().getIdentifier("layNewPost", "id", getPackageName());
		int layHistoryId = getResources().getIdentifier("layHistory", "id", getPackageName());

		int laptopDetailsListId = getResources().getIdentifier("laptop_list", "id", getPackageName());
		int scrollViewId = getResources().getIdentifier("scrollView", "id", getPackageName());

		int noHistoryId = getResources().getIdentifier("noHistory", "id", getPackageName());

		newPostButton = (Button) findViewById(btnNewPostId);
		historyButton = (Button) findViewById(btnHistoryId);
		closeButton = (Button) findViewById(btnCloseId);
		sendButton = (Button) findViewById(btnSendId);

		titleEdit = (EditText) findViewById(edTitleID);
		contentEdit = (EditText) findViewById(edContentID);
		newPostLayout = (LinearLayout) findViewById(layNewPostId);
		historyLayout = (LinearLayout) findViewById(layHistoryId);

		historyList = (ExpandableListView) findViewById(laptopDetailsListId);
		scrollView = (ScrollView) findViewById(scrollViewId);

		noHistoryView = (TextView) findViewById(noHistoryId);

		Bundle extras = getIntent().getExtras();
		gameId = extras.getString("GAME_ID");
		serverId = extras.getString("server_id");

		subjects = new ArrayList<String>();
		nids = new ArrayList<String>();
		statuses = new ArrayList<String>();
		// keyed by each report's own subject string, so reports with the same subject keep their own replies
		contentsBySubject = new IdentityHashMap<String, List<String>>();
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Credentials are chosen per call by the stored LoginType, so a login change while
				// the screen is open takes effect on the next request.
				final String Uid = getUid();
				String accId = getAccId();
				final String Token = getToken();
				// Seconds since the epoch; the same value goes both into the signature and into
				// the "timecall" parameter.
				final long timestamp = System.currentTimeMillis() / 1000;
				final String manufacturer = Build.MANUFACTURER;
				final String model = Build.MODEL;
				String phoneModel;
				// Avoids repeating the brand, e.g. manufacturer "acme" with model "acme X1" gives
				// "Acme X1", while model "X1" gives "Acme X1" through the else branch.
				if (model.startsWith(manufacturer)) {
					phoneModel = capitalize(model);
				} else {
					phoneModel = capitalize(manufacturer) + " " + model;
				}

				// Any encoding failure leaves the raw value in place rather than aborting the
				// send.
				try {
					accId = URLEncoder.encode(accId);
				} catch (Exception e) {}
				try {
					phoneModel = URLEncoder.encode(phoneModel);
				} catch (Exception e) {}

				// the signature is built from the URL-encoded account id
				String sign = accId + Uid + "SIGN_SECRET_PLACEHOLDER" + String.valueOf(timestamp) + Token;
				// The digest covers account id, uid, the fixed string, timestamp and token, in
				// exactly that order.
				sign = md5(sign);

				if (useTestServer) {
					requestUrl = "https://test.games-portal.example/auth_sdk/service_new/-1/";	//test
				} else {
					requestUrl = "https://api.games-portal.example/auth_sdk/service_new/-1/";	//server
				}

				// Subject and content are sent as typed, with no check for empty fields;
				// sdkVersion is the value parsed at the end of onCreate.
				Ion.with(sdk_service.this)
						.load("POST", requestUrl)
						.setBodyParameter("AccID", accId)
						.setBodyParameter("Uid", Uid)
						.setBodyParameter("Token", Token)
						.setBodyParameter("timecall", String.valueOf(timestamp))
						.setBodyParameter("GameID", gameId)
						.setBodyParameter("ServerID", serverId)
						.setBodyParameter("PhoneModel", phoneModel)
						.setBodyParameter("SdkNo", sdkVersion)
						.setBodyParameter("Subject", titleEdit.getText().toString())
						.setBodyParameter("Content", contentEdit.getText().toString())
						.setBodyParameter("sign", sign)
						.asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String result) {
								try {
									// The analytics event is sent before parsing, so it is
									// recorded even when the reply turns out to be malformed.
									tracker.send(new HitBuilders.EventBuilder()
											.setCategory("客服")
											.setAction("送出客服回報")
											.build());

									JSONObject mJSONObject = new JSONObject(result);
									final String auth = mJSONObject.getString("auth");
									String desc = mJSONObject.getString("desc");
									// Both branches show the server's "desc" text; only auth 1
									// clears the form, so after a rejection the user can edit and
									// resend.
									if (Integer.valueOf(auth) == 1) {
										titleEdit.setText("");
										contentEdit.setText("");
										AlertDialog.Builder builder = new AlertDialog.Builder(sdk_service.this);
										builder.setTitle("客服回報");
										builder.setMessage(desc);
										builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										builder.show();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(sdk_service.this);
										builder.setTitle("客服回報");
										builder.setMessage(desc);
										builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										builder.show();
									}
								} catch (Exception exception) {
									AlertDialog.Builder builder = new AlertDialog.Builder(sdk_service.this);
									builder.setTitle("客服回報");
									builder.setMessage("錯誤:送出回報出現錯誤");
									builder.setNeutralButton("OK", null);
									builder.show();
								}
							}
						});
			}
		});

		newPostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The two tab buttons swap which panel is visible; scrollView follows the new-post
				// form.
				newPostLayout.setVisibility(View.VISIBLE);
				historyLayout.setVisibility(View.INVISIBLE);
				scrollView.setVisibility(View.VISIBLE);
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newPostLayout.setVisibility(View.INVISIBLE);
				historyLayout.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.INVISIBLE);
				// Each switch to history refetches the whole list rather than reusing the last
				// result.
				loadServiceList();
			}
		});

		// The adapter is handed the same list and map instances, so filling them in place and
		// calling notifyDataSetChanged is enough to refresh the view.
		adapter = new ReplyListAdapter(this, subjects, contentsBySubject, nids, gameId, serverId, statuses);
		ColorDrawable divcolor = new ColorDrawable(Color.BLACK);
		historyList.setDivider(divcolor);
		historyList.setDividerHeight(1);
		historyList.setAdapter(adapter);
		// Replies are fetched lazily, once per expansion, by the report's nid at the same index as
		// the group.
		historyList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(final int groupPosition) {
				final String Uid = getUid();
				String accId = getAccId();
				final String Token = getToken();
				final long timestamp = System.currentTimeMillis() / 1000;

				try {
					accId = URLEncoder.encode(accId);
				} catch (Exception e) {}

				String sign = accId + Uid + "SIGN_SECRET_PLACEHOLDER" + String.valueOf(timestamp) + Token;
				sign = md5(sign);

				if (useTestServer) {
					requestUrl = "https://test.games-portal.example/auth_sdk/service_query/";	//test
				} else {
					requestUrl = "https://api.games-portal.example/auth_sdk/service_query/";	//server
				}

				// Unlike the send request, this one omits server id, phone model and SDK number
				// but adds the report's nid.
				Ion.with(sdk_service.this)
						.load("POST", requestUrl)
						.setBodyParameter("AccID", accId)
						.setBodyParameter("Uid", Uid)
						.setBodyParameter("Token", Token)
						.setBodyParameter("timecall", String.valueOf(timestamp))
						.setBodyParameter("GameID", gameId)
						.setBodyParameter("sign", sign)
						.setBodyParameter("nid", nids.get(groupPosition))
						.asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String result) {
								try {
									JSONObject mJSONObject = new JSONObject(result);
									final String auth = mJSONObject.getString("auth");
									if (Integer.valueOf(auth) == 1) {
										JSONArray mJSONArray = mJSONObject.getJSONArray("desc");
										// Clearing first keeps repeated expansions from piling up
										// duplicates; the entry must already exist from
										// loadServiceList.
										contentsBySubject.get(subjects.get(groupPosition)).clear();
										// Replies are stored flattened as alternating date and
										// content, so two replies give [date0, content0, date1,
										// content1].
										for (int i = 0; i < mJSONArray.length(); i++) {
											JSONObject o = mJSONArray.getJSONObject(i);
											String content = o.getString("Content");
											String cdate = o.getString("CreateDate");
											contentsBySubject.get(subjects.get(groupPosition)).add(cdate);
											contentsBySubject.get(subjects.get(groupPosition)).add(content);
										}
										adapter.notifyDataSetChanged();
									}
								} catch (Exception exception) {
									AlertDialog.Builder builder = new AlertDialog.Builder(sdk_service.this);
									builder.setTitle("查詢紀錄");
									builder.setMessage("錯誤:取得資訊錯誤");
									builder.setNeutralButton("OK", null);
									builder.show();
								}
							}
						});
			}
		});

		historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				// Returning true marks the child click as handled, so the list does no default
				// handling.
				adapter.getChild(groupPosition, childPosition);
				return true;
			}
		});

		// Starts the first history fetch; its callback touches only the list views and
		// collections, not the tracker assigned below.
		loadServiceList();

		SharedPreferences nPref = getSharedPreferences("Preference",MODE_PRIVATE);
		sdkVersion = nPref.getString("Version","");
		// Keeps the text between the first ':' and the first '_', e.g. "sdk:2.1_x" becomes "2.1";
		// both splits must find their separator.
		sdkVersion = sdkVersion.split("_")[0].split(":")[1];

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		tracker = application.getTracker(gameId);
		// The screen name is set only for the single screen-view hit, then cleared so later events
		// carry no screen name.
		setGoogleAnalyticsScreenName("SDKService Start");
		trackScreenView();
		setGATracker("客服", "開啟客服功能");
		setGoogleAnalyticsScreenName(null);
	}

	private void trackScreenView() {
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void setGoogleAnalyticsScreenName(String displayName) {
		tracker.setScreenName(displayName);
	}

	private void setGATracker(String category, String action) {
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.build());
	}

	/**
	 * LoginType 4 uses the plain key, 7 the "_7" key, and any other value, including the default
	 * 0, the "_0" key; a missing key gives "".
	 */
	private String getAccId() {
		SharedPreferences sPref = this.getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = sPref.getInt("LoginType", 0);
		return sPref.getString((loginType == 4 ? "AccID" : loginType == 7 ? "AccID_7" : "AccID_0"), "");
	}

	/**
	 * Fetches the player's report list and rebuilds the shared collections that the history
	 * adapter reads.
	 */
	final void loadServiceList() {
		final String Uid = getUid();
		String accId = getAccId();
		final String Token = getToken();
		final long timestamp = System.currentTimeMillis() / 1000;

		try {
			accId = URLEncoder.encode(accId);
		} catch (Exception e) {}

		String sign = accId + Uid + "SIGN_SECRET_PLACEHOLDER" + String.valueOf(timestamp) + Token;
		sign = md5(sign);

		if (useTestServer) {
			requestUrl = "https://test.games-portal.example/auth_sdk/service_list/";	//test
		} else {
			requestUrl = "https://api.games-portal.example/auth_sdk/service_list/";	//server
		}

		Ion.with(sdk_service.this)
				.load("POST", requestUrl)
				.setBodyParameter("AccID", accId)
				.setBodyParameter("Uid", Uid)
				.setBodyParameter("Token", Token)
				.setBodyParameter("timecall", String.valueOf(timestamp))
				.setBodyParameter("GameID", gameId)
				.setBodyParameter("sign", sign)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						try {
							// Undoes an earlier "no history" state before parsing, so an error or
							// a non-0/1 auth still leaves the list visible.
							if (historyList.getVisibility() == View.GONE) {
								historyList.setVisibility(View.VISIBLE);
								noHistoryView.setVisibility(View.INVISIBLE);
							}
							JSONObject mJSONObject = new JSONObject(result);
							final String auth = mJSONObject.getString("auth");
							// All four collections are cleared and refilled together, keeping
							// their index alignment with the adapter's groups.
							if (Integer.valueOf(auth) == 1) {
								subjects.clear();
								contentsBySubject.clear();
								nids.clear();
								statuses.clear();
								JSONArray mJSONArray = mJSONObject.getJSONArray("desc");
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject o = mJSONArray.getJSONObject(i);
									String subject = o.getString("Subject");
									subjects.add(subject);
									nids.add(o.getString("nid"));
									statuses.add(o.getString("Status"));
									// Each report gets a fresh empty reply list, filled later on
									// expansion; the field ends up holding the last report's list.
									currentContents = new ArrayList<String>();
									contentsBySubject.put(subject, currentContents);
								}
								adapter.notifyDataSetChanged();
							} else if (Integer.valueOf(auth) == 0){
								historyList.setVisibility(View.GONE);
								noHistoryView.setVisibility(View.VISIBLE);
								noHistoryView.setText("您尚未回報任何問題");
							}
						} catch (Exception exception) {
							AlertDialog.Builder builder = new AlertDialog.Builder(sdk_service.this);
							builder.setTitle("查詢紀錄");
							builder.setMessage("錯誤:取得資訊錯誤");
							builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						}
					}
				});
	}

	/**
	 * Same LoginType key selection as getAccId, applied to the token.
	 */
	private String getToken() {
		SharedPreferences sPref = this.getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = sPref.getInt("LoginType", 0);
		return sPref.getString((loginType == 4 ? "Token" : loginType == 7 ? "Token_7" : "Token_0"), "");
	}

	/**
	 * Same LoginType key selection as getAccId, applied to the uid.
	 */
	private String getUid() {
		SharedPreferences sPref = this.getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = sPref.getInt("LoginType", 0);
		return sPref.getString((loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : "Uid_0"), "");
	}

	/**
	 * Uppercases only the first character and leaves the rest as is, e.g. "acme" gives "Acme";
	 * null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private static final String md5(final String s)
	{
		try {
			// Create MD5 Hash
			final MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(s.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i=0; i<messageDigest.length; i++) {
				// %02X pads each byte to two hex digits and formats negative bytes as their
				// unsigned value, so 16 bytes always give 32 characters.
				hexString.append(String.format("%02X", messageDigest[i]));
			}
			// Lowercased because the signature is sent as lowercase hex.
			return hexString.toString().toLowerCase();

		} catch (Exception e) {
			// A digest failure yields an empty signature instead of an exception, so the request
			// is still sent.
			return "";
		}
	}

}
