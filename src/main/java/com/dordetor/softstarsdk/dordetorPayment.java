/*
 * Activity that runs a payment in a WebView and, for the "G" tag, completes it through IabHelper
 * and a verify server. onCreate signs a query with MD5 and loads the payment page, which calls
 * PayResultBridge.showResult with a Base64 JSON result. For "G", showResult builds mHelper from
 * the returned key and, once it is set up, either re-sends a purchase still stored in dbStore or
 * hands a new one to mHelper. The purchase and recovery listeners store each purchase before
 * POSTing it, and PurchaseVerifyCallback deletes the row on auth 1. Every outcome broadcasts or
 * shows a dialog, then finishes.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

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

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class dordetorPayment extends Activity
{
    /**
     * Cursor over the stored payment rows; it is re-queried after rows are read or deleted.
     */
    Cursor c;
    /**
     * Null until showResult builds it from the page's GoogleKey, and null again after onDestroy;
     * onActivityResult and consumeFinishedListener check for that.
     */
    IabHelper mHelper;
    /**
     * Shown just before a hand-off to mHelper or a verify POST, and dismissed first by
     * mPurchaseFinishedListener or PurchaseVerifyCallback.
     */
    ProgressDialog progressDialog;
    /**
     * Created lazily on first use; it holds purchases that were sent for verification but have had
     * no auth 1 reply yet.
     */
    PaymentDbHelper dbStore;
    private WebView web;
    private Button cancel;
    private String gameID ;  //  遊戲的GameID
    private String authCode = ""; // 驗證碼
    /**
     * FacPayID from the page's result; it is copied into productID and compared with the first
     * stored row's payid.
     */
    private String payID;
    /**
     * OrderID from the page's result; it is the last part of every verify signature.
     */
    private String orderID;
    /**
     * Login token read from preferences in onCreate; it only goes into the page query.
     */
    private String token;
    private String server_id;
    private String channel_name;
    private String productID; // Google Play的產品ID
    /**
     * Overwritten in onCreate by the PayTag extra; in showResult, "G" runs the billing flow and
     * "A" only broadcasts and shows the page's result.
     */
    private String payTag = "G";
    private String verifyUrl; // 與mPay server 通訊網址
    /**
     * GoogleKey from the page's result; IabHelper is built with it.
     */
    private String googleKey;
    /**
     * Set from preferences in onCreate and replaced by the page's Uid in the "G" flow; it starts
     * every signed string.
     */
    private String userID;
    /**
     * Facebook app-event logger, created in onCreate; the inventory and recovery listeners log
     * prices to it.
     */
    private AppEventsLogger logger;
    private Tracker mTracker;
    /**
     * Picks the test or the production host for the page and for every verify POST.
     */
    private boolean TestMode = AnalyticsApplication.isDebug();
    /**
     * These three IDs are looked up by name in the host package's resources in onCreate.
     */
    private int LAYOUT_RES;
    private int WEBVIEW_RES;
    private int CANCEL_BTN;

    /**
     * Hashes the bytes of str in the platform default charset and returns the 16-byte digest as
     * lowercase hex, so a successful result is 32 characters. Any exception returns the empty
     * string, which callers then send as the sign unchanged.
     */
    private static final String computeMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < digest.length; ++i) {
                // %02X pads to two digits and prints a negative byte as its unsigned value, e.g.
                // 0x0A gives "0A" and (byte) -1 gives "FF"; the whole string is lowercased
                // afterwards.
                result.append(String.format("%02X", digest[i]));
            }
            return result.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The activity result goes to mHelper first, and the superclass sees it only when mHelper.a
     * returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Before showResult has built mHelper, and after onDestroy, results are dropped without
        // reaching the superclass.
        if (mHelper == null)

            return;

        if (!mHelper.a(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    /**
     * Exposed to the page as "objResult" in onCreate; the page calls showResult with Base64 text
     * that decodes to UTF-8 JSON holding "auth" and "desc".
     */
    class PayResultBridge {
        @JavascriptInterface
        public void showResult(String content) {
            String resultObj = "";
            byte[] c4 = Base64.decode(content, Base64.DEFAULT);
            try {
                // On a decoding failure resultObj stays empty, so the JSON parse below throws and
                // the activity finishes.
                resultObj = new String(c4, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Any exception in this block, such as a missing key or a non-numeric auth, finishes
            // the activity with no dialog and no broadcast.
            try {
                JSONObject in = new JSONObject(resultObj);
                authCode = in.getString("auth");
                // auth 1 runs the tag's flow, auth 0 shows "desc", and any other number does
                // nothing and leaves the page open.
                if (Integer.valueOf(authCode).intValue() == 1) {
                    if (payTag.equals("G")) {
                        // For "G", desc is a nested object, whereas the "A" branch and auth 0 read
                        // desc as a plain string.
                        JSONObject desc = in.getJSONObject("desc");
                        payID = desc.getString("FacPayID");
                        // productID is set equal to payID, so the inventory listeners look up the
                        // same ID that is handed to mHelper and compared with stored rows.
                        productID = payID;
                        orderID = desc.getString("OrderID");
                        userID = desc.getString("Uid");
                        googleKey = desc.getString("GoogleKey");
                        mHelper = new IabHelper(dordetorPayment.this,
                                desc.getString("GoogleKey"));
                        mHelper.a();
                        // The rest of the "G" flow runs inside this listener; when result.a() is
                        // false it returns with no dialog or finish, and the page stays on screen.
                        mHelper.a(new com.android.vending.billing.IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void a(IabResult result) {
                                if (!result.a()) {
                                    new StringBuilder(
                                            "In-app Billing setup failed: ")
                                            .append(result);
                                    return;
                                }
                                if (payTag.equals("A"))
                                    cancel.setEnabled(false);
                                //query SQLDb........
                                if (dbStore == null) {
                                    dbStore = new PaymentDbHelper(
                                            getApplicationContext());

                                }
                                // Only the first row is examined; with an empty table dbfacpayid
                                // stays "", so a non-empty payID always takes the new-purchase
                                // branch.
                                c = dbStore.queryPayment("payid");
                                int count = c.getCount();
                                c.moveToFirst();
                                String dbfacpayid = "";
                                if (count != 0) {
                                    int FacPayIDIndex = c.getColumnIndex("payid");
                                    dbfacpayid = c.getString(FacPayIDIndex);
                                }
                                // A stored row with this payID has never had an auth 1 reply,
                                // because that reply deletes it, so the row is re-sent for
                                // verification instead of starting another purchase.
                                if (payID.equals(dbfacpayid)) {
                                    int PackageNameIndex = c
                                            .getColumnIndex("packagename");
                                    String PackageName = c
                                            .getString(PackageNameIndex);

                                    int orderidIndex = c
                                            .getColumnIndex("orderid");
                                    String orderid = c.getString(orderidIndex);

                                    int tokenIndex = c.getColumnIndex("token");
                                    String token = c.getString(tokenIndex);

                                    int payidIndex = c.getColumnIndex("payid");
                                    final String payid = c.getString(payidIndex);


                                    // Desc carries the stored purchase's package name, order ID,
                                    // token and pay ID, taken from the row rather than from the
                                    // page's result.
                                    JSONObject desc = new JSONObject();
                                    try {
                                        desc.put("PackageName", PackageName);
                                        desc.put("FacOid", orderid);
                                        desc.put("FacToken", token);
                                        desc.put("FacPayID", payid);
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }
                                    // Seconds since the epoch; the same value goes into both the
                                    // signature and the timecall parameter, so they always match.
                                    final long timestamp = System.currentTimeMillis() / 1000;
                                    //payMD5 邏轍
                                    //MD5(Uid+privatekey+GameID+timecall+OrderID)
                                    String str = userID + "YOUR_SIGN_KEY"
                                            + gameID
                                            + String.valueOf(timestamp) + orderID;
                                    // Example: Uid "u1", GameID "g1", timestamp 12345 and OrderID
                                    // "o1" sign the string "u1" + key + "g1" + "12345" + "o1".
                                    String payMD5 = computeMd5(str);
                                    // The string starts with "?" so that it can be appended
                                    // straight to verifyUrl; unlike the listeners' queries, this
                                    // one has no ServerID.
                                    String androidPost = "?Uid=" + userID
                                            + "&GameID=" + gameID + "&OrderID="
                                            + orderID + "&PaySite=Mobile"
                                            + "&timecall="
                                            + String.valueOf(timestamp);
                                    //產生url
                                    String url = androidPost + "&sign=" + payMD5
                                            + "&Desc=" + desc.toString();
                                    if (mHelper != null) mHelper.d();
                                    if (TestMode) {
                                        verifyUrl = "https://mpay-ts.payment.example/pay/google/verify/";
                                    } else {
                                        verifyUrl = "https://mpay.payment.example/pay/google/verify/";
                                    }

                                    // Every parameter, including the Desc JSON, travels in the URL
                                    // of the POST; the reply arrives as a string in the callback
                                    // below.
                                    Ion.with(dordetorPayment.this)
                                            .load("POST", verifyUrl + url)
                                            .asString()
                                            .setCallback(
                                                    new FutureCallback() {

                                                        @Override
                                                        public void onCompleted(
                                                                Exception e,
                                                                Object response) {
                                                            // The steps match PurchaseVerifyCallback, except
                                                            // that here "desc" is shown for any auth value that
                                                            // parses, not only for 1 and 0.
                                                            String result = (String) response;
                                                            Intent broadcast = new Intent();
                                                            broadcast.putExtra(
                                                                    "RESULT",
                                                                    result);
                                                            broadcast
                                                                    .setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                                                            broadcast
                                                                    .setPackage(getPackageName());
                                                            sendBroadcast(broadcast);
                                                            JSONObject checkresult = null;
                                                            String string1 = "";
                                                            String verifycode = "";

                                                            try {
                                                                checkresult = new JSONObject(
                                                                        result);
                                                                verifycode = checkresult
                                                                        .getString("auth");
                                                                if (Integer
                                                                        .valueOf(verifycode)
                                                                        .intValue() == 1) {
                                                                    // auth 1 gives mHelper the inventory listener and
                                                                    // deletes the re-sent row, so it is not sent again
                                                                    // next time.
                                                                    mHelper.a(mGotInventoryListener);
                                                                    dbStore.deletePayment(payid);
                                                                    c = dbStore.queryPayment("payid");

                                                                    c.moveToFirst();

                                                                }
                                                                string1 = checkresult
                                                                        .getString("desc");
                                                                AlertDialog.Builder alertBox = new AlertDialog.Builder(
                                                                        dordetorPayment.this);
                                                                alertBox
                                                                        .setTitle("遊戲儲值")
                                                                        .setMessage(
                                                                                string1)
                                                                        .setCancelable(
                                                                                false)
                                                                        .setNegativeButton(
                                                                                "OK",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    // 取消
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which) {
                                                                                        finish();
                                                                                    }
                                                                                });
                                                                AlertDialog alert1 = alertBox
                                                                        .create();
                                                                alert1.show();

                                                            } catch (JSONException exp) {
                                                                exp.printStackTrace();
                                                            }
                                                        }

                                                    });

                                } else {
                                    // No matching stored row: a new purchase is started.
                                    String PackageName = getPackageName();
                                    final long timestamp = System.currentTimeMillis() / 1000;


                                    JSONObject desc = new JSONObject();
                                    try {
                                        desc.put("orderId", orderID);
                                        desc.put("packageName", PackageName);
                                        desc.put("productId", productID);
                                        desc.put("purchaseTime", String
                                                .valueOf(timestamp));
                                        desc.put("purchaseState", "0");
                                        desc.put("developerPayload",
                                                productID);
                                        desc.put("purchaseToken", googleKey);
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }
                                    // mPurchaseFinishedListener dismisses this dialog first,
                                    // whatever the outcome.
                                    progressDialog = ProgressDialog.show(
                                            dordetorPayment.this, "訂單建立中",
                                            "請稍候");
                                    // payID is passed twice, together with
                                    // mPurchaseFinishedListener, which receives the outcome.
                                    mHelper.a(dordetorPayment.this, payID,
                                            mPurchaseFinishedListener, payID);
                                }
                            }
                        });
                    } else if (payTag.equals("A")) {

                        // For "A", the decoded JSON is broadcast unchanged to the host package
                        // before its "desc" text is shown.
                        Intent broadcast = new Intent();
                        broadcast.putExtra("RESULT", resultObj);
                        broadcast.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                        broadcast.setPackage(getPackageName());
                        sendBroadcast(broadcast);

                        String string1 = in.getString("desc");
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(
                                dordetorPayment.this);
                        alertBox
                                .setTitle("遊戲儲值")
                                .setMessage(string1)
                                .setCancelable(false)
                                .setNegativeButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            // 取消
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                finish();
                                            }
                                        });
                        AlertDialog alert1 = alertBox.create();
                        alert1.show();
                    }

                } else if (Integer.valueOf(authCode).intValue() == 0) {
                    // auth 0 shows the page's "desc" without any broadcast; OK then finishes the
                    // activity.
                    String string1 = in.getString("desc");
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(
                            dordetorPayment.this);
                    alertBox
                            .setTitle("遊戲儲值")
                            .setMessage(string1)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        // 取消
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            finish();
                                        }
                                    });
                    AlertDialog alert = alertBox.create();
                    alert.show();
                }
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * Handed to mHelper after the server answers auth 1. When result.b() is false and the
     * inventory holds a purchase for productID, it passes that purchase to mHelper with
     * consumeFinishedListener and reports the sale to Facebook, Google Analytics and AppsFlyer.
     * When result.b() is true, or there is no purchase, nothing else happens.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void a(IabResult result, Inventory inventory) {

            if (result.b()) {
                new StringBuilder("Failed to query inventory: ")
                        .append(result);
                return;
            } else {
                Purchase purchase = inventory.b(productID);

                if (purchase != null) {
                    mHelper.a(inventory.b(productID), consumeFinishedListener);

                    // Price stays 0 when priceStr has no "$". Example: "NT$1,490.00" splits into
                    // ["NT", "1,490.00"], the commas are removed, and parsing gives 1490.0.
                    double Price = 0;
                    String priceStr = inventory.a(productID).d;
                    // Currency.getInstance throws IllegalArgumentException unless StdPriceStr is
                    // an ISO 4217 code.
                    String StdPriceStr = inventory.a(productID).h;
                    String[] ArrayStr = priceStr.split("\\$");
                    if (ArrayStr.length > 1) {
                        ArrayStr[1] = ArrayStr[1].replace(",", "");
                        Price = Double.parseDouble(ArrayStr[1]);//get price
                    }
                    logger.logPurchase(BigDecimal.valueOf(Price), Currency.getInstance(StdPriceStr));
                    // The product uses gameID as its ID and productID as both name and category,
                    // with a quantity of 1.
                    Product product = new Product()
                            .setId(gameID)
                            .setName(productID)
                            .setCategory(productID)
                            .setBrand("ExampleGames")
                            .setVariant("Normal")
                            .setPrice(Price)
                            .setQuantity(1);

                    // The transaction ID is gameID, so every purchase of a game reports the same
                    // ID.
                    ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                            .setTransactionId(gameID)
                            .setTransactionAffiliation("Google Store - Online")
                            .setTransactionRevenue(Price);

                    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                            .addProduct(product)
                            .setProductAction(productAction);

                    // getApplication must return an AnalyticsApplication here, or the cast throws
                    // ClassCastException.
                    AnalyticsApplication application = (AnalyticsApplication) getApplication();
                    mTracker = application.getTracker(gameID);

                    mTracker.setScreenName("SDKPurchase success");
                    // Google Analytics and AppsFlyer always get TWD, while the Facebook log above
                    // uses StdPriceStr.
                    mTracker.set("&cu", "TWD");
                    mTracker.send(builder.build());

                    // AppsFlyer
                    AppsFlyerLib.getInstance().setCurrencyCode("TWD");

                    Map<String, Object> eventValue = new HashMap<String, Object>();

                    // Revenue is narrowed to float for AppsFlyer.
                    eventValue.put(AFInAppEventParameterName.REVENUE, (float) Price);
                    eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, purchase.a);
                    eventValue.put(AFInAppEventParameterName.CONTENT_ID, productID);
                    eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");

                    AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, AFInAppEventType.PURCHASE, eventValue);

                    // The same values are also sent as a second event named after productID.
                    AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, productID, eventValue);

                }
            }

        }
    };
    /**
     * Handed to mHelper from mPurchaseFinishedListener when the result code is 7 and no purchase
     * object came with it. It rebuilds the purchase from the inventory, logs the price to
     * Facebook, stores the purchase in dbStore and POSTs it for verification through
     * PurchaseVerifyCallback. It does not consume the purchase itself; that only happens through
     * mGotInventoryListener after an auth 1 reply.
     */
    IabHelper.QueryInventoryFinishedListener recoveryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void a(IabResult result, Inventory inventory) {

            new StringBuilder("Query inventory result : ").append(result);
            if (result.b()) {
                new StringBuilder("Failed to query inventory1: ").append(result);
                return;
            } else {
                Purchase purchase = inventory.b(productID);

                if (purchase != null) {
                    double Price = 0;
                    // Price is parsed as in mGotInventoryListener, e.g. "NT$90" gives 90.0, and
                    // text without "$" gives 0.
                    String priceStr = inventory.a(productID).d;
                    String StdPriceStr = inventory.a(productID).h;
                    String[] ArrayStr = priceStr.split("\\$");
                    if (ArrayStr.length > 1) {
                        ArrayStr[1] = ArrayStr[1].replace(",", "");
                        Price = Double.parseDouble(ArrayStr[1]);//get price
                    }
                    logger.logPurchase(BigDecimal.valueOf(Price), Currency.getInstance(StdPriceStr));

                    //store into the sql db.
                    //訂單交易中填資料
                    progressDialog = ProgressDialog.show(dordetorPayment.this,
                            "訂單處理中", "請稍候");

                    String packagename = purchase.c;
                    String orderid = purchase.b;
                    String token = purchase.h;
                    String payid = purchase.d;

                    if (dbStore == null) {
                        dbStore = new PaymentDbHelper(getApplicationContext());
                    }
                    // The row is written before the POST, so if no reply arrives, showResult finds
                    // the matching payID on the next run and re-sends it.
                    dbStore.insertPayment(packagename, orderid, token, payid,
                            "0");

                    JSONObject desc = new JSONObject();
                    try {
                        desc.put("PackageName", packagename);
                        desc.put("FacOid", orderid);
                        desc.put("FacToken", token);
                        desc.put("FacPayID", payid);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                    final long timestamp = System.currentTimeMillis() / 1000;
                    //payMD5 邏轍
                    //MD5(Uid+privatekey+GameID+timecall+OrderID)
                    String str = userID + "YOUR_SIGN_KEY" + gameID
                            + String.valueOf(timestamp) + orderID;
                    String payMD5 = computeMd5(str);
                    // This query also carries ServerID, which the re-send in showResult leaves
                    // out.
                    String androidPost = "?Uid=" + userID + "&GameID=" + gameID
                            + "&OrderID=" + orderID + "&PaySite=Mobile"
                            + "&timecall=" + String.valueOf(timestamp)
                            + "&ServerID=" + server_id;
                    //產生url
                    String url = androidPost + "&sign=" + payMD5 + "&Desc="
                            + desc.toString();
                    if (TestMode) {
                        verifyUrl = "https://mpay-ts.payment.example/pay/google/verify/";
                    } else {
                        verifyUrl = "https://mpay.payment.example/pay/google/verify/";
                    }

                    new StringBuilder("url = ").append(verifyUrl);
                    // payid goes to the callback so that it can delete exactly the row inserted
                    // above.
                    Ion.with(dordetorPayment.this)
                            .load("POST", verifyUrl + url)
                            .asString()
                            .setCallback(
                                    new PurchaseVerifyCallback(
                                            dordetorPayment.this, payid));

                }
            }


        }
    };


    /**
     * Receives the outcome of the hand-off made in showResult. When result.b() is true it branches
     * on result.a: 6 shows an error dialog, 7 with a matching purchase passes it on for consuming,
     * 7 with no purchase starts recovery, -1005 broadcasts a fixed result and finishes, and any
     * other code simply finishes. Otherwise a non-null purchase is stored and POSTed for
     * verification in the same way as in recoveryListener.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void a(IabResult result, Purchase purchase) {

            // showResult sets progressDialog just before the hand-off, so it is expected to be
            // non-null here.
            progressDialog.dismiss();

            if (result.b()) {
                new StringBuilder("Error purchasing: ").append(result);

                new StringBuilder( "result.getResponse() : " ).append( result.a );

                if( result.a == 6 )
                {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder( dordetorPayment.this );
                    alertBox.setTitle( "遊戲儲值" ).setMessage( "Google儲值出現錯誤，請洽客服" )
                            .setCancelable(false)
                            .setNegativeButton("OK", new FinishOnClickListener(dordetorPayment.this));

                    AlertDialog alert = alertBox.create();
                    alert.show();
                    return;
                }
                else if( result.a == 7 )
                {
                    // A purchase that matches productID is passed on with consumeFinishedListener.
                    // A non-matching one returns and leaves the screen open. With no purchase
                    // object, recoveryListener is handed to mHelper to rebuild it from the
                    // inventory.
                    if( purchase != null ){
                        new StringBuilder("item is already owned : ").append(purchase.d);

                        if( purchase.d.equals( productID ) )
                        {
                            mHelper.a(purchase, consumeFinishedListener);
                        }
                        return;
                    }
                    //do recovery
                    mHelper.a(recoveryListener);
                    return;
                }
                else if( result.a == -1005)
                {
                    Intent broadcast = new Intent();
                    // The host still receives a result with auth "0" even though no server was
                    // called for it.
                    broadcast.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
                    broadcast.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                    broadcast.setPackage(getPackageName());
                    sendBroadcast(broadcast);
                    finish();
                    return;
                }

                // Any other code closes the screen with no dialog and no broadcast.
                finish();
                return;
            } else if (purchase != null) {
                //write into sql db...
                progressDialog = ProgressDialog.show(dordetorPayment.this,
                        "訂單處理中", "請稍候");

                // The values are read straight from the returned purchase; the page's values are
                // used only in the signature and the query.
                String packagename = purchase.c;
                String orderid = purchase.b;
                String token = purchase.h;
                String payid = purchase.d;

                if (dbStore == null) {
                    dbStore = new PaymentDbHelper(getApplicationContext());
                }
                // Stored before the POST, as in recoveryListener, so showResult can re-send it
                // later if no auth 1 reply ever arrives.
                dbStore.insertPayment(packagename, orderid, token, payid, "0");
                JSONObject desc = new JSONObject();
                try {
                    desc.put("PackageName", packagename);
                    desc.put("FacOid", orderid);
                    desc.put("FacToken", token);
                    desc.put("FacPayID", payid);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
                // One timestamp feeds both the signature and timecall; the signed string has the
                // same layout as in showResult.
                final long timestamp = System.currentTimeMillis() / 1000;
                //payMD5 邏轍  
                //MD5(Uid+privatekey+GameID+timecall+OrderID)
                String str = userID + "YOUR_SIGN_KEY" + gameID
                        + String.valueOf(timestamp) + orderID;
                String payMD5 = computeMd5(str);
                // This query has the same parameters as recoveryListener's, including ServerID.
                String androidPost = "?Uid=" + userID + "&GameID=" + gameID
                        + "&OrderID=" + orderID + "&PaySite=Mobile"
                        + "&timecall=" + String.valueOf(timestamp)
                        + "&ServerID=" + server_id;
                //產生url
                String url = androidPost + "&sign=" + payMD5 + "&Desc="
                        + desc.toString();
                if (TestMode) {
                    verifyUrl = "https://mpay-ts.payment.example/pay/google/verify/";
                } else {
                    verifyUrl = "https://mpay.payment.example/pay/google/verify/";
                }

                new StringBuilder("url = ").append(verifyUrl);
                // The reply goes to PurchaseVerifyCallback, which dismisses the progress dialog,
                // broadcasts the reply and deletes the row on auth 1.
                Ion.with(dordetorPayment.this)
                        .load("POST", verifyUrl + url)
                        .asString()
                        .setCallback(
                                new PurchaseVerifyCallback(
                                        dordetorPayment.this, payid));
            }
        }
    };

    /**
     * Passed to mHelper along with a purchase. It does nothing once onDestroy has set mHelper to
     * null, and it finishes the activity when result.a() is false.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener  = new IabHelper.OnConsumeFinishedListener() {
        public void a(IabResult result) {
            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            if (!result.a()) {
                new StringBuilder("Error while consuming: ").append(result);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Needs the launching intent to carry extras; getExtras returns null when there are none,
        // and the getString calls below would then throw.
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle extras = getIntent().getExtras();
        payTag = extras.getString("PayTag");
        gameID = extras.getString("GAME_ID");
        SharedPreferences mySharedPre = getSharedPreferences("Preference", MODE_PRIVATE);
        // LoginType picks the key: 4 reads "Uid", 7 reads "Uid_7", and any other value, including
        // the default 0, reads "Uid_0".
        int loginType = mySharedPre.getInt("LoginType", 0);
        String uidKey = "Uid_0";

        if (loginType == 4)
            uidKey = "Uid";
        else if (loginType == 7)
            uidKey = "Uid_7";

        userID = mySharedPre.getString(uidKey, "");

        // The token key follows the same rule: 4 reads "Token", 7 reads "Token_7" and anything
        // else reads "Token_0".
        SharedPreferences mySharedPre_token = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType_token = mySharedPre_token.getInt("LoginType", 0);
        String tokenKey = "Token_0";

        if (loginType_token == 4)
            tokenKey = "Token";
        else if (loginType_token == 7)
            tokenKey = "Token_7";

        token = mySharedPre_token.getString(tokenKey, "");

        // server_id and channel_name come from the extras and are null when absent; string
        // concatenation then writes "null" into the queries.
        server_id = extras.getString("server_id");
        channel_name = extras.getString("chaname");
        logger = AppEventsLogger.newLogger(this);
        LAYOUT_RES = getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName());

        this.setContentView(LAYOUT_RES);
        // The WebView and the Cancel button are found by their resource names in the host package.
        WEBVIEW_RES = getResources().getIdentifier("webView", "id", getPackageName());
        CANCEL_BTN = getResources().getIdentifier("btnCancel", "id", getPackageName());

        web = (WebView) this.findViewById(WEBVIEW_RES);
        cancel = (Button) this.findViewById(CANCEL_BTN);

        // The page query carries the user, game, pay tag, server, channel and the login token.
        String query = "?Uid=" + userID + "&GameID=" + gameID + "&ChannelID="
                + payTag + "&ServerID=" + server_id + "&chaname=" + channel_name
                + "&PaySite=Mobile" + "&Toek=" + this.token ;

        final long timestamp = System.currentTimeMillis() / 1000;
        // This signature ends with payTag instead of an order ID, e.g. "u1" + key + "g1" + "12345"
        // + "G".
        String md5 = computeMd5(userID + "YOUR_SIGN_KEY" + gameID + String.valueOf(timestamp) + payTag);
        String url;

        url = query + "&timecall=" + String.valueOf(timestamp) + "&sign=" + md5;

        // The cache is cleared so the page is fetched again on each launch.
        web.clearCache(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true); //設置是否提供縮放
        web.getSettings().setDisplayZoomControls(false);//設置不顯示縮放控制元件
        // JavaScript must be on for the page to call objResult.showResult.
        web.getSettings().setJavaScriptEnabled(true);
        // "objResult" is the name the page uses to reach PayResultBridge.
        web.addJavascriptInterface(new PayResultBridge(), "objResult");

        web.setWebViewClient(new WebViewClient() {
            // A load error shows a non-cancelable dialog whose OK finishes the activity; the
            // superclass handler still runs afterwards.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(
                        dordetorPayment.this);
                alertBox
                        .setTitle("儲值失敗")
                        .setMessage("連線時發生錯誤")
                        .setCancelable(false)
                        .setNegativeButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    // 取消
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                });
                AlertDialog alert = alertBox.create();
                alert.show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        String Url = TestMode ? "https://mpay-ts.payment.example/mobile_main/index/"
                : "https://mpay.payment.example/mobile_main/index/";
        // The signed query is appended to the test or the production page URL, chosen by TestMode.
        web.loadUrl(Url + url);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel reports RESULT_OK and closes the screen without sending any broadcast.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // IllegalArgumentException from mHelper.b() is swallowed so that teardown always
        // completes.
        super.onDestroy();
        if( mHelper != null )
        {
        	try{
        		mHelper.b();
        	}
        	catch(IllegalArgumentException e)
        	{
        	}
        }

        // Setting mHelper to null makes onActivityResult and consumeFinishedListener ignore any
        // callbacks that arrive after teardown.
        mHelper = null;
        
        // The tracker exists only after a purchase has been reported, hence the null check before
        // its screen name is cleared.
        if( mTracker != null ) mTracker.setScreenName(null);
    }
}
