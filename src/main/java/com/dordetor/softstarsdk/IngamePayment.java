/*
 * Creates a payment order on the billing server and then carries it through the channel the server
 * names. onCreate reads the launch extras and the stored login identity, then posts a signed order
 * request. For tag "G" it builds billingHelper from the server's GoogleKey and takes one of two
 * paths. If the first stored payment row has the same payid, that stored record is re-sent for
 * verification; otherwise the flow continues through purchaseFinishedListener, which stores the
 * purchase in PaymentDbHelper and posts it for verification. Every server reply is rebroadcast as
 * com.dordetorSDK.SDK_PAYMENT_RESULT. The listeners share the fields filled by the order response
 * (productId, orderId, uid, billingHelper), so they depend on that response arriving first.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a payment order on the server and, for Google Play orders ("G"),
 * runs the in-app billing flow and sends the purchase to the server for
 * verification.
 */
public class IngamePayment extends Activity {
	
	/**
	 * Filled in onCreate from the "Preference" file, using the same login-type key choice as uid
	 * but with the "Token" prefixes.
	 */
	private String token;
    /**
     * Set from the order response's "GoogleKey", the same string the IabHelper is built with; it
     * goes into the "purchaseToken" entry of the JSON built before a new purchase.
     */
    String purchaseToken;
	String gameId;
	String uid;
	private String serverId;
	private String characterName;
	private String itemId;
	/**
	 * The "FacPayID" from the order response. productId is set equal to it, and it is compared
	 * with the stored payid to decide between re-sending and buying anew.
	 */
	String facPayId;
	/**
	 * Order id from the order response. It is the last part of every verification signature and is
	 * also sent as the OrderID query parameter.
	 */
	String orderId;
	/**
	 * Holds whichever payment query ran last; each path reassigns it instead of closing the
	 * previous cursor.
	 */
	Cursor cursor;
	IabHelper billingHelper;
	/**
	 * Always equal to facPayId once the order response is handled; both inventory listeners look
	 * purchases up by it.
	 */
	String productId;
	/**
	 * Both ids are resolved by resource name at runtime, so renaming either layout breaks the
	 * lookup without a compile error; only customLayoutId is passed to setContentView.
	 */
	private int payLayoutId, customLayoutId;
	/**
	 * Raw "auth" string from the order response, compared as an integer: 1 continues the order, 0
	 * shows the server's message.
	 */
	String authCode = "";
	/**
	 * Overwritten in onCreate by the "PayTag" extra. It is sent as ChannelID and appended to the
	 * order signature, and it picks the branch after a successful order: "G" runs billing, "A"
	 * only shows the reply.
	 */
	String payTag = "G";
	/**
	 * Reassigned before each request from testMode, so it always holds the endpoint of the most
	 * recent call.
	 */
	String requestUrl;
	/**
	 * Created lazily by whichever path first needs it; every path checks for null before use.
	 */
	PaymentDbHelper paymentDb;
	private AppEventsLogger eventLogger;

	/**
	 * Each show replaces the reference, so only the most recent dialog can be dismissed from the
	 * callbacks or from onDestroy.
	 */
	ProgressDialog progressDialog;

	/**
	 * Assigned only after a found purchase is reported to analytics; onDestroy clears its screen
	 * name when it is set.
	 */
	private Tracker tracker;
	/**
	 * Read once when the activity is constructed; it selects the test or live host for both the
	 * order and the verification endpoints.
	 */
	boolean testMode = AnalyticsApplication.isDebug();

	/**
	 * After a verification succeeds, the verification callback passes this listener to
	 * billingHelper.a. When result.b() is false and inventory.b(productId) returns a purchase, the
	 * listener passes that purchase and consumeFinishedListener to billingHelper.a. It then
	 * reports the revenue to Facebook, Google Analytics and AppsFlyer. No dialog is shown or
	 * closed here.
	 */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public final void a(IabResult result, Inventory inventory) {
			// On this branch nothing is shown and the activity stays open; the built string goes
			// nowhere.
			if (result.b()) {
				// handle error
				new StringBuilder("Failed to query inventory: ").append(
						result).toString();
				return;
			} else {
				Purchase gasPurchase = inventory.b(productId);
				if (gasPurchase != null) {
					billingHelper
							.a(inventory.b(productId),
									consumeFinishedListener);

					// Price is derived from the d text of inventory.a(productId): split on "$",
					// drop commas, parse. For example, "NT$1,490.00" splits into ["NT",
					// "1,490.00"], which becomes 1490.0. Text without a "$" leaves price at 0.
					double price = 0;
					String play_price = inventory.a(productId).d;
					String currencyType = inventory.a(productId).h;
					String[] play_price_split = play_price.split("\\$");
					if (play_price_split.length > 1) {
						play_price_split[1] = play_price_split[1].replace(
								",", "");
						price = Double.parseDouble(play_price_split[1]);
					} 

					BigDecimal priceDecimal = BigDecimal.valueOf(price);
					// Currency.getInstance throws IllegalArgumentException for a code that is not
					// ISO 4217, and nothing in this listener catches it.
					Currency currency = Currency.getInstance(currencyType);
					eventLogger.logPurchase(priceDecimal, currency);

					// gameId is used as both the product id and the transaction id; productId
					// serves as the name and the category.
					Product product = new Product()
							.setId(gameId)
							.setName(productId)
							.setCategory(productId)
							.setBrand("ExampleStudio")
							.setVariant("Normal")
							.setPrice(price).setQuantity(1);
					ProductAction action = new ProductAction("purchase")
							.setTransactionId(gameId)
							.setTransactionAffiliation(
									"Google Store - Online")
							.setTransactionRevenue(price);
					HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
							.addProduct(product).setProductAction(action);
					AnalyticsApplication application = (AnalyticsApplication) getApplication();
					// The tracker is kept in the field so that onDestroy can reset its screen name
					// later.
					tracker = application.getTracker(gameId);
					tracker.setScreenName("SDKPurchase success");
					// The currency is fixed to TWD for Google Analytics and AppsFlyer whatever
					// currencyType the store reported; only the Facebook call above uses
					// currencyType.
					tracker.set("&cu", "TWD");
					tracker.send(builder.build());


					// af
					AppsFlyerLib.getInstance().setCurrencyCode("TWD");
					Map<String, Object> eventValue = new HashMap<String, Object>();
					// AppsFlyer receives the revenue as a float, so a price such as 1490.0 is sent
					// as 1490.0f.
					eventValue.put(AFInAppEventParameterName.REVENUE, (float)price);
					eventValue.put(AFInAppEventParameterName.CONTENT_TYPE,
							(gasPurchase.a));
					eventValue.put(AFInAppEventParameterName.CONTENT_ID, (gameId));
					eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
					// The same event map is sent twice: once as the standard purchase event and
					// once under productId as the event name.
					AppsFlyerLib.getInstance()
							.trackEvent(IngamePayment.this,
									AFInAppEventType.PURCHASE, eventValue);
					AppsFlyerLib.getInstance().trackEvent(IngamePayment.this,
							productId, eventValue);

				}
			}
		}
	};

	/**
	 * Handed to billingHelper.a when purchaseFinishedListener gets code 7 with no purchase object.
	 * For a found purchase it logs the Facebook purchase, then runs the same store-and-verify
	 * sequence as a successful purchase. If no purchase matches productId, it finishes the
	 * activity.
	 */
	IabHelper.QueryInventoryFinishedListener restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public final void a(IabResult result, Inventory inventory) {

			// The built string is not logged or kept, so this line has no visible effect.
			new StringBuilder("Query inventory result : ").append(result)
					.toString();

			if (result.b()) {
				// handle error
				new StringBuilder("Failed to query inventory1: ").append(
						result).toString();
				return;

			} else {
				Purchase gasPurchase = inventory.b(productId);
				if (gasPurchase != null) {

					double price = 0;
					String play_price = inventory.a(productId).d;
					String currencyType = inventory.a(productId).h;
					String[] play_price_split = play_price.split("\\$");
					if (play_price_split.length > 1) {
						play_price_split[1] = play_price_split[1].replace(
								",", "");
						price = Double.parseDouble(play_price_split[1]);
					}
					
					BigDecimal priceDecimal = BigDecimal.valueOf(price);
					Currency currency = Currency.getInstance(currencyType);
					
					eventLogger.logPurchase(priceDecimal, currency);

					// Blocks the screen while the verification request runs; the request callback
					// dismisses it.
					progressDialog = ProgressDialog.show(IngamePayment.this,
							"訂單處理中", "請稍候");
					String packageName = gasPurchase.c;
					String FacOid = gasPurchase.b;
					String FacToken = gasPurchase.h;
					final String FacPayID = gasPurchase.d;

					if (paymentDb == null) {
						paymentDb = new PaymentDbHelper(
								getApplicationContext());

					}

					// The purchase is stored with status "0" before the network call. If
					// verification never succeeds, the row remains, and a later onCreate that gets
					// the same FacPayID re-sends it instead of buying again.
					paymentDb.insertPayment(packageName, FacOid, FacToken,
							FacPayID, "0");

					// The Desc payload holds the package name, the FacOid, FacToken and FacPayID
					// fields read from the purchase, and a JSON failure here only prints a trace.
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("PackageName", packageName);
						jObject.put("FacOid", FacOid);
						jObject.put("FacToken", FacToken);
						jObject.put("FacPayID", FacPayID);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// timecall is in whole seconds; for example, 1234567 ms becomes "1234". The
					// same value goes into both the signature and the query, so they must not be
					// computed separately.
					long t = System.currentTimeMillis() / 1000;
					String timecall = String.valueOf(t);
					String CP_Key = "YOUR_CP_KEY";
					// The verification signature is md5Hex(uid + CP_Key + gameId + timecall +
					// orderId). The server presumably rebuilds the same concatenation, so the
					// field order matters.
					String Signature = uid + CP_Key + gameId
							+ String.valueOf(timecall) + orderId;

					Signature = md5Hex(Signature);

					// All values, including the Desc JSON, are concatenated as-is into the query
					// string of a POST that has no body.
					String gotoString = "?Uid=" + uid + "&GameID=" + gameId
							+ "&OrderID=" + orderId + "&PaySite=Mobile"
							+ "&timecall=" + String.valueOf(timecall)
							+ "&ServerID=" + serverId;
					gotoString = gotoString + "&sign=" + Signature + "&Desc="
							+ jObject.toString();

					if (testMode) {
						requestUrl = "https://billing-test.example/pay/google/verify/";
					} 
					else {
						requestUrl = "https://billing.example/pay/google/verify/";
					}
					Ion.with(IngamePayment.this)
							.load("POST", requestUrl + gotoString)
							.asString()
							.setCallback(
									new FutureCallback<String>() {

										@Override
										public void onCompleted(
												Exception e, String reponse) {

											if (progressDialog != null)
												progressDialog.dismiss();

											// The raw reply is broadcast before it is parsed, so
											// receivers get it even when it is not JSON or is
											// null.
											Intent i = new Intent();
											i.putExtra("RESULT",
													reponse);
											i.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
											sendBroadcast(i);
											try {
												// A failed request, a non-JSON reply, a missing
												// "auth" or a non-numeric "auth" all throw into the
												// catch below.
												JSONObject payJson = new JSONObject(
														reponse);

												String auth_payment = payJson
														.getString("auth");
												// Only auth values 1 and 0 show a dialog; any other
												// value leaves the activity open with no dialog,
												// because the progress dialog is already gone.
												if (Integer
														.valueOf(auth_payment) == 1) {

													// Passing queryInventoryListener to billingHelper.a
													// here is what leads to that listener's call with
													// consumeFinishedListener and the analytics
													// reporting.
													billingHelper
															.a(queryInventoryListener);

													// The stored row is removed only after the server
													// confirms, so it cannot be re-sent later.
													paymentDb.deletePayment(FacPayID);
													cursor = paymentDb.queryPayment("payid");
													cursor.moveToFirst();
													int u = cursor
															.getCount();

													String reps = payJson
															.getString("desc");

													android.app.AlertDialog.Builder payOK_builder = new android.app.AlertDialog.Builder(
															IngamePayment.this);

													payOK_builder
															.setTitle(
																	"遊戲儲值")
															.setMessage(
																	reps)
															.setCancelable(
																	false)
															.setNegativeButton(
																	"OK",
																	new android.content.DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			// The dialog is not cancelable, so OK is the only
																			// way to close it, and OK always ends the activity.
																			finish();

																		}
																	});
													android.app.AlertDialog payOK_dlg = payOK_builder
															.create();
													payOK_dlg.show();

												} else if (Integer
														.valueOf(auth_payment) == 0) {

													String reps = payJson
															.getString("desc");

													android.app.AlertDialog.Builder payFail_builder = new android.app.AlertDialog.Builder(
															IngamePayment.this);

													payFail_builder
															.setTitle(
																	"遊戲儲值")
															.setMessage(
																	reps)
															.setCancelable(
																	false)
															.setNegativeButton(
																	"OK",
																	new android.content.DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			finish();

																		}
																	});
													android.app.AlertDialog payFail_dlg = payFail_builder
															.create();
													payFail_dlg
															.show();

												}
											} catch (Exception e1) {

												// Any parse or format failure shows a fixed error
												// dialog whose OK finishes the activity; the stored
												// payment row is kept.
												android.app.AlertDialog.Builder exc_builder = new android.app.AlertDialog.Builder(
														IngamePayment.this);

												exc_builder
														.setTitle(
																"購買")
														.setMessage(
																"連線失敗，請洽客服")
														.setCancelable(
																false)
														.setNegativeButton(
																"OK",
																new android.content.DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		finish();

																	}
																});
												android.app.AlertDialog exc_dlg = exc_builder
														.create();
												exc_dlg.show();

											}

										}
									});

				} else {
					// No purchase for productId in the inventory, so the activity closes without a
					// broadcast.
					finish();
				}
			}
		}
	};

	/**
	 * Returns at once when billingHelper is null, which happens after onDestroy. When result.a()
	 * is false it finishes the activity. Otherwise it does nothing, leaving open whichever
	 * verification dialog is showing.
	 */
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public final void a(IabResult result) {
			if (billingHelper == null) {
				return;
			}

			if (!result.a()) {
				new StringBuilder("Error while consuming: ").append(result)
						.toString();

				finish();
			}
		}
	};
	/**
	 * Dismisses the dialog first, then branches on result.b(). When that is true, result.a picks
	 * the handling. When it is false, a non-null purchase goes through the same store, sign and
	 * verify sequence as the restore listener; a null purchase leaves the activity open and does
	 * nothing.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public final void a(IabResult result, Purchase purchase) {
			progressDialog.dismiss();

			if (result.b()) {
				new StringBuilder("Error purchasing: ").append(result)
						.toString();

				new StringBuilder().append("result.getResponse() : ")
						.append(result.a);

				// Code 6 shows a fixed error dialog; its OK finishes the activity and nothing is
				// broadcast.
				if (result.a == 6) {

					android.app.AlertDialog.Builder errorOne_builder = new android.app.AlertDialog.Builder(
							IngamePayment.this);

					errorOne_builder
							.setTitle("遊戲儲值")
							.setMessage("Google儲值出現錯誤，請洽客服")
							.setCancelable(false)
							.setNegativeButton("OK",
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();

										}
									});
					android.app.AlertDialog errorOne_dlg = errorOne_builder
							.create();
					errorOne_dlg.show();

				}
				// 檢查已擁有清單 補發
				else if (result.a == 7) {
					if (purchase != null) {
						new StringBuilder("item is already owned : ").append(
								purchase.d).toString();

						// The purchase is passed on only when its d value matches the current
						// productId; otherwise nothing happens and the activity stays open.
						if (purchase.d.equals(productId)) {
							billingHelper
									.a(purchase, consumeFinishedListener);
						}

					} else {

						// 啟動重新整理
						billingHelper
								.a(restoreInventoryListener);
					}
				} else if (result.a == -1005) {
					// Code -1005 broadcasts a fixed reply shaped like a server reply with auth
					// "0", so receivers can parse every result the same way.
					Intent i = new Intent();
					i.putExtra(
							"RESULT",
							"{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
					i.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
					sendBroadcast(i);

					finish();
				} else {
					finish();
				}
			} else {
				if (purchase != null) {
					progressDialog = ProgressDialog.show(IngamePayment.this,
							"訂單處理中", "請稍候");
					String packageName = purchase.c;
					String FacOid = purchase.b;
					String FacToken = purchase.h;
					final String FacPayID = purchase.d;

					if (paymentDb == null) {
						paymentDb = new PaymentDbHelper(
								getApplicationContext());

					}

					// Same status-"0" row as in the restore path, which keeps an unconfirmed
					// purchase available for re-sending on the next order with the same FacPayID.
					paymentDb.insertPayment(packageName, FacOid, FacToken,
							FacPayID, "0");

					JSONObject jObject = new JSONObject();
					try {
						jObject.put("PackageName", packageName);
						jObject.put("FacOid", FacOid);
						jObject.put("FacToken", FacToken);
						jObject.put("FacPayID", FacPayID);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The signature and query are built exactly as in restoreInventoryListener;
					// any change to one must be made in both, and in the resend path in onCreate.
					long t = System.currentTimeMillis() / 1000;
					String timecall = String.valueOf(t);
					String CP_Key = "YOUR_CP_KEY";
					String Signature = uid + CP_Key + gameId
							+ String.valueOf(timecall) + orderId;

					Signature = md5Hex(Signature);

					String gotoString = "?Uid=" + uid + "&GameID=" + gameId
							+ "&OrderID=" + orderId + "&PaySite=Mobile"
							+ "&timecall=" + String.valueOf(timecall)
							+ "&ServerID=" + serverId;
					gotoString = gotoString + "&sign=" + Signature + "&Desc="
							+ jObject.toString();

				if (testMode) {
						requestUrl = "https://billing-test.example/pay/google/verify/";
					} else {
						requestUrl = "https://billing.example/pay/google/verify/";
					}

					Ion.with(IngamePayment.this)
							.load("POST", requestUrl + gotoString)
							.asString()
							.setCallback(
									new FutureCallback<String>() {

										@Override
										public void onCompleted(
												Exception e, String reponse) {

											// The callback handles the reply like the restore
											// path: it broadcasts it raw, branches on auth 1 or 0,
											// and treats parse failures in the catch.
											if (progressDialog != null)
												progressDialog.dismiss();

											Intent i = new Intent();
											i.putExtra("RESULT",
													reponse);
											i.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
											sendBroadcast(i);
											try {
												JSONObject payJson = new JSONObject(
														reponse);

												String auth_payment = payJson
														.getString("auth");
												if (Integer
														.valueOf(auth_payment) == 1) {

													billingHelper
															.a(queryInventoryListener);

													// Deleting by FacPayID clears the row inserted just
													// before this request.
													paymentDb.deletePayment(FacPayID);
													cursor = paymentDb.queryPayment("payid");
													cursor.moveToFirst();
													int u = cursor
															.getCount();

													String reps = payJson
															.getString("desc");

													android.app.AlertDialog.Builder payOK_builder = new android.app.AlertDialog.Builder(
															IngamePayment.this);

													payOK_builder
															.setTitle(
																	"遊戲儲值")
															.setMessage(
																	reps)
															.setCancelable(
																	false)
															.setNegativeButton(
																	"OK",
																	new android.content.DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			finish();

																		}
																	});
													android.app.AlertDialog payOK_dlg = payOK_builder
															.create();
													payOK_dlg.show();

												} else if (Integer
														.valueOf(auth_payment) == 0) {

													String reps = payJson
															.getString("desc");

													android.app.AlertDialog.Builder payFail_builder = new android.app.AlertDialog.Builder(
															IngamePayment.this);

													payFail_builder
															.setTitle(
																	"遊戲儲值")
															.setMessage(
																	reps)
															.setCancelable(
																	false)
															.setNegativeButton(
																	"OK",
																	new android.content.DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			finish();

																		}
																	});
													android.app.AlertDialog payFail_dlg = payFail_builder
															.create();
													payFail_dlg
															.show();

												}
											} catch (Exception e1) {

												// Reached for a failed request or a malformed reply.
												// The stored row survives, so the next order with
												// the same FacPayID takes the resend branch in
												// onCreate.
												android.app.AlertDialog.Builder exc_builder = new android.app.AlertDialog.Builder(
														IngamePayment.this);

												exc_builder
														.setTitle(
																"購買")
														.setMessage(
																"連線失敗，請洽客服")
														.setCancelable(
																false)
														.setNegativeButton(
																"OK",
																new android.content.DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		finish();

																	}
																});
												android.app.AlertDialog exc_dlg = exc_builder
														.create();
												exc_dlg.show();

											}

										}
									});

				}

			}
		}
	};

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset, as 32 lowercase hex
	 * characters, or an empty string if anything throws. "%02X" prints negative bytes unsigned, so
	 * the byte -1 becomes "FF" and then "ff", and the byte 10 becomes "0a".
	 */
	final static String md5Hex(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			md.update(key.getBytes());
			byte[] digest = md.digest();
			StringBuilder buf = new StringBuilder();
			for (int offset = 0; offset < digest.length; offset++) {
				buf.append(String.format("%02X", digest[offset]));
			}
			return buf.toString().toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Until the order response has created billingHelper, and again after onDestroy, every
	 * activity result is dropped here without calling super. Otherwise super is called only when
	 * billingHelper.a returns false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper == null)
			return;
		if (!billingHelper.a(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 // Window features have to be requested before setContentView, which runs further down in
		 // this method.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The launching intent must carry extras: getExtras is used without a null check, and
		// PayTag, GAME_ID, server_id, chaname and item_id are all read from it.
		Bundle extras = getIntent().getExtras();
		payTag = extras.getString("PayTag");
		gameId = extras.getString("GAME_ID");

		SharedPreferences settings = getSharedPreferences("Preference",
				Context.MODE_PRIVATE);
		int usrType = settings.getInt("LoginType", 0);

			// The key depends on LoginType: 4 gives "Uid", 7 gives "Uid_7", and any other value,
			// including a missing one (0), gives "Uid_0". A missing key yields "".
			uid = settings.getString((usrType == 4) ? "Uid" : (usrType == 7) ? "Uid_7" : "Uid_0", "");

        SharedPreferences settings_token = getSharedPreferences("Preference",
                Context.MODE_PRIVATE);
        int usrTypeToken = settings_token.getInt("LoginType", 0);
            token = settings_token.getString((usrTypeToken == 4) ? "Token" : (usrTypeToken == 7) ? "Token_7" : "Token_0", "");
        serverId = extras.getString("server_id");
        characterName = extras.getString("chaname");
        eventLogger = AppEventsLogger.newLogger(this);
        itemId = extras.getString("item_id");
        payLayoutId = getResources().getIdentifier("ingamepay", "layout",
                getPackageName());
        customLayoutId = getResources().getIdentifier("sdk_custom", "layout",
                getPackageName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(customLayoutId);

		// This dialog stays up through the order request. Only the new-purchase branch dismisses
		// it directly; on every other outcome it remains until onDestroy.
		progressDialog = ProgressDialog.show(IngamePayment.this, "建立訂單中",
				"請稍候");
		progressDialog.setCanceledOnTouchOutside(false);
		// Touches outside the transparent window neither close the progress dialog nor finish the
		// activity, so the order request cannot be abandoned by tapping away.
		setFinishOnTouchOutside(false);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		long timestamp = System.currentTimeMillis() / 1000;
		String timecall = String.valueOf(timestamp);
		String CP_Key = "YOUR_CP_KEY";
		// The order signature ends with payTag, while the verification signatures end with
		// orderId, since orderId is not known until this request returns.
		String Signature = uid + CP_Key + gameId + timecall + payTag;
		Signature = md5Hex(Signature);

		if (testMode) {
			requestUrl = "https://billing-test.example/mobile_main/api_askpay/";
		} 
		else {
			requestUrl = "https://billing.example/mobile_main/api_askpay/";
		}

		// The order is posted as form parameters in the body; CardPayID carries the item_id extra
		// and chaname the character name.
		Ion.with(this).load("POST", requestUrl)
				.setBodyParameter("Uid", uid)
				.setBodyParameter("ChannelID", payTag)
				.setBodyParameter("GameID", gameId)
				.setBodyParameter("timecall", timecall)
				.setBodyParameter("ServerID", serverId)
				.setBodyParameter("sign", Signature)
				.setBodyParameter("chaname", characterName)
				.setBodyParameter("CardPayID", itemId).asString()
				.setCallback(new FutureCallback<String>() {

					@Override
					public void onCompleted(Exception e, String response) {

						try {

							JSONObject jsonObject = new JSONObject(response);

							// getString throws for a missing "auth" and Integer.valueOf throws for
							// a non-numeric one; both end in the catch at the bottom, which
							// finishes without a broadcast.
							authCode = jsonObject.getString("auth");

							if (Integer.valueOf(authCode) == 1) {

								if (payTag.equals("G")) {
									JSONObject desc = jsonObject
											.getJSONObject("desc");
									facPayId = desc.getString("FacPayID");
									productId = facPayId;
									orderId = desc.getString("OrderID");
									// uid is replaced by the server's Uid, and every later
									// verification signature and query uses this value rather than
									// the one from preferences.
									uid = desc.getString("Uid");
									purchaseToken = desc.getString("GoogleKey");
									billingHelper = new IabHelper(
											IngamePayment.this,
											desc.getString("GoogleKey"));

									billingHelper.a();
									billingHelper
											.a(new IabHelper.OnIabSetupFinishedListener() {

												@Override
												public final void a(
														IabResult result) {

													// When setup fails, nothing is shown and the
													// progress dialog from onCreate stays up.
													if (!result.a()) {
														new StringBuilder(
																"In-app Billing setup failed: ")
																.append(result)
																.toString();
													} else {
														new StringBuilder()
																.append("Order PID=")
																.append(facPayId)
																.append(",OrderID=")
																.append(orderId);

														if (paymentDb == null) {
															paymentDb = new PaymentDbHelper(
																	getApplicationContext());

														}

														// Only the first row of the stored payments is
														// compared with the new facPayId, so an older
														// unverified row that is not first is not considered
														// here.
														cursor = paymentDb
																.queryPayment("payid");
														int c = cursor
																.getCount();

														cursor.moveToFirst();

														String payid = "";
														if (c != 0) {
															int columnIndex = cursor
																	.getColumnIndex("payid");
															payid = cursor
																	.getString(columnIndex);
														}

														// 檢查payid相同>>>>>跳到重新發送認證
														if (facPayId
																.equals(payid)) {

															// The resend rebuilds Desc from the stored columns
															// rather than from a live purchase, using the same
															// four keys as the other verification paths.
															String packageName = cursor
																	.getString(cursor
																			.getColumnIndex("packagename"));
															String FacOid = cursor
																	.getString(cursor
																			.getColumnIndex("orderid"));

															String FacToken = cursor
																	.getString(cursor
																			.getColumnIndex("token"));

															final String FacPayID = cursor
																	.getString(cursor
																			.getColumnIndex("payid"));

															JSONObject jObject = new JSONObject();
															try {
																jObject.put(
																		"PackageName",
																		packageName);
																jObject.put(
																		"FacOid",
																		FacOid);
																jObject.put(
																		"FacToken",
																		FacToken);
																jObject.put(
																		"FacPayID",
																		FacPayID);
															} catch (JSONException ee) {
																ee.printStackTrace();
															}

															long t = System
																	.currentTimeMillis() / 1000;
															String timecall = String
																	.valueOf(t);
															String CP_Key = "YOUR_CP_KEY";
															String Signature = uid
																	+ CP_Key
																	+ gameId
																	+ String.valueOf(timecall)
																	+ orderId;

															Signature = md5Hex(Signature);

															// Unlike the other verification requests, this query
															// string carries no ServerID parameter.
															String gotoString = "?Uid="
																	+ uid
																	+ "&GameID="
																	+ gameId
																	+ "&OrderID="
																	+ orderId
																	+ "&PaySite=Mobile"
																	+ "&timecall="
																	+ String.valueOf(t);
															gotoString = gotoString
																	+ "&sign="
																	+ Signature
																	+ "&Desc="
																	+ jObject.toString();

															if (billingHelper != null) {
																billingHelper
																		.d();
															}
															if (testMode) {
																requestUrl = "https://billing-test.example/pay/google/verify/";
															} 
															else {
																requestUrl = "https://billing.example/pay/google/verify/";
															}

															Ion.with(
																	IngamePayment.this)
																	.load("POST",
																			requestUrl
																					+ gotoString)
																	.asString()
																	.setCallback(
																			new FutureCallback<String>() {

																				@Override
																				public void onCompleted(
																						Exception e,
																						String reponse) {

																					// No progress dialog is dismissed in this callback;
																					// the one from onCreate stays until OK finishes the
																					// activity and onDestroy runs.
																					Intent i = new Intent();
																					i.putExtra(
																							"RESULT",
																							reponse);
																					i.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
																					sendBroadcast(i);
																					try {
																						JSONObject payJson = new JSONObject(
																								reponse);

																						String auth_payment = payJson
																								.getString("auth");
																						// On auth 1 the stored row is deleted and
																						// queryInventoryListener is handed to
																						// billingHelper.a. The desc dialog below is shown
																						// for every auth value, not just 1.
																						if (Integer
																								.valueOf(auth_payment) == 1) {

																							billingHelper
																									.a(queryInventoryListener);

																							paymentDb
																									.deletePayment(FacPayID);
																							cursor = paymentDb
																									.queryPayment("payid");
																							cursor.moveToFirst();

																						}

																						String reps = payJson
																								.getString("desc");

																						android.app.AlertDialog.Builder payOK_builder = new android.app.AlertDialog.Builder(
																								IngamePayment.this);

																						payOK_builder
																								.setTitle(
																										"遊戲儲值")
																								.setMessage(
																										reps)
																								.setCancelable(
																										false)
																								.setNegativeButton(
																										"OK",
																										new android.content.DialogInterface.OnClickListener() {

																											@Override
																											public void onClick(
																													DialogInterface dialog,
																													int which) {
																												finish();

																											}
																										});
																						android.app.AlertDialog payOK_dlg = payOK_builder
																								.create();
																						payOK_dlg
																								.show();

																					} catch (JSONException e1) {

																						e1.printStackTrace();
																					}

																				}
																			});

														} else {

															String packageName = getPackageName();
															long t = System
																	.currentTimeMillis() / 1000;
															JSONObject jObject = new JSONObject();
															try {
																jObject.put(
																		"orderId",
																		orderId);
																jObject.put(
																		"packageName",
																		packageName);
																jObject.put(
																		"productId",
																		productId);
																jObject.put(
																		"purchaseTime",
																		String.valueOf(t));
																jObject.put(
																		"purchaseState",
																		"0");
																jObject.put(
																		"developerPayload",
																		productId);
																jObject.put(
																		"purchaseToken",
																		purchaseToken);
															} catch (JSONException ee) {
																ee.printStackTrace();
															}

															String substr = jObject
																	.toString()
																	.substring(
																			1,
																			jObject.toString()
																					.length() - 1);

															// The order dialog is closed just before billing
															// takes over, because purchaseFinishedListener later
															// shows its own dialog.
															progressDialog
																	.dismiss();

															// facPayId is passed in both the product position
															// and the final position, and
															// purchaseFinishedListener is the listener that
															// receives the outcome.
															billingHelper
																	.a(IngamePayment.this,
																			facPayId,
																			purchaseFinishedListener,
																			facPayId);

														}

													}
												}
											});

								} else if (payTag.equals("A")) {

									// Channel "A" needs no billing: the order reply is broadcast
									// and its desc is shown until OK finishes the activity.
									Intent i = new Intent();
									i.putExtra("RESULT", response);
									i.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
									sendBroadcast(i);

									String reps = jsonObject.getString("desc");

									android.app.AlertDialog.Builder atmOK_builder = new android.app.AlertDialog.Builder(
											IngamePayment.this);

									atmOK_builder
											.setTitle("遊戲儲值")
											.setMessage(reps)
											.setCancelable(false)
											.setNegativeButton(
													"OK",
													new android.content.DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															finish();

														}
													});
									android.app.AlertDialog atmOK_dlg = atmOK_builder
											.create();
									atmOK_dlg.show();

								}
							} else if (Integer.valueOf(authCode) == 0) {
								// auth 0 means the order was refused; the server's desc is shown
								// and nothing is broadcast. An auth other than 0 or 1 shows
								// nothing.
								String reps = jsonObject.getString("desc");

								android.app.AlertDialog.Builder iosOK_builder = new android.app.AlertDialog.Builder(
										IngamePayment.this);

								iosOK_builder
										.setTitle("遊戲儲值")
										.setMessage(reps)
										.setCancelable(false)
										.setNegativeButton(
												"OK",
												new android.content.DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();

													}
												});
								android.app.AlertDialog iosOK_dlg = iosOK_builder
										.create();
								iosOK_dlg.show();

							}

						} catch (Exception e1) {
							// Any failure in reading the order reply closes the activity without a
							// broadcast, so receivers get no result for this attempt.
							finish();
						}

					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// IllegalArgumentException from billingHelper.b is ignored so that teardown always
		// continues. Nulling the field afterwards turns consumeFinishedListener and
		// onActivityResult into no-ops for late callbacks.
		if (billingHelper != null) {
			try {
				billingHelper.b();
			} catch (IllegalArgumentException e) {
			}
		}
		billingHelper = null;

		if (tracker != null)
			tracker.setScreenName(null);

		// Dismissing here keeps a showing progress dialog from outliving its activity window.
		if (progressDialog != null)
			progressDialog.dismiss();

	}

}
