/*
 * Hosts the site in a WebView whose page reaches native code through WebAppInterface, registered
 * under the name Android. Requests come back as broadcasts whose actions are listed in ACTIONS and
 * handled by receiver. Results travel the other way through callPage, which runs a named
 * JavaScript function on the page: sign-in tokens from Google and Facebook, Google Play purchase
 * tokens, and Amazon receipts forwarded by azIAPsaveSub. The lifecycle methods keep the running
 * flag and pending url in SharedPreferences. They also drive the Amazon IAP queries, whose answers
 * return through MyPurchasingListener.
 */
package dating.letchat.ltc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import dating.letchat.ltc.azIAP.IapManager;
import dating.letchat.ltc.azIAP.MyPurchasingListener;
import dating.letchat.ltc.azIAP.MySku;

/**
 * The app's screen: a WebView on the site, whose page calls WebAppInterface; this activity acts on
 * the broadcasts that the bridge and MyService send.
 */
public class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult recognise the Google sign-in started by the
     * GoogleSignIn action; results with any other code go to the Facebook CallbackManager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * onCreate builds the receiver's filter from this list, so a new case in the switch gets no
     * broadcasts unless its action is also added here.
     */
    private static final String[] ACTIONS = {"showLoader", "hideLoader", "StopActivity", "killPop", "alertProvider",
            "checkPermission", "sendMail", "appLoaded", "BuyAboClick", "azUnsubscribe", "BuyAboClickGP", "GoogleSignIn",
            "FacebookSignIn", "initReview", "openReview", "BuyAptoidWallet"};

    public String AmazonUserId;
    public String AmazonMarketplace;
    /**
     * Name of the SharedPreferences file, taken from the app_name string in onCreate; the session,
     * running and url keys are kept in it.
     */
    String MY_PREFS;
    String siteUrl;
    WebView myWebView;
    /**
     * Holds only the most recent pop-up window, or null once killPop has removed it.
     */
    WebView popWebView;
    /**
     * Last progress dialog shown; showLoader dismisses it before showing a new one, so at most one
     * stays on screen.
     */
    ProgressDialog loader;
    IapManager iapManager;
    PurchasingListener purchasingListener;
    /**
     * Set through setAboSubsAvail; BuyAboClick starts an Amazon purchase only when both flags are
     * true.
     */
    boolean aboSubsAvailable, aboSubsBuyable;
    CallbackManager callbackManager;
    ReviewManager reviewManager;
    /**
     * Filled by initReview when its request succeeds; openReview does nothing while it is null, so
     * initReview has to come first.
     */
    ReviewInfo reviewInfo;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "showLoader":
                    if (loader != null) loader.dismiss();
                    loader = ProgressDialog.show(MainActivity.this, null, intent.getStringExtra("msg"));
                    break;
                case "hideLoader":
                    if (loader != null) loader.dismiss();
                    break;
                case "StopActivity":
                    finish();
                    break;
                case "killPop":
                    if (popWebView != null) {
                        ((ViewGroup) popWebView.getParent()).removeView(popWebView);
                        popWebView.destroy();
                        popWebView = null;
                    }
                    break;
                case "alertProvider":
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.gps_title)
                            .setMessage(R.string.gps_txt)
                            .setPositiveButton(R.string.alert_oui, (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                            .setNegativeButton(R.string.alert_non, (dialog, which) -> dialog.dismiss())
                            .show();
                    break;
                case "checkPermission":
                    // Asks for the one permission named by the name extra, with request code 1.
                    requestPermissions(new String[] {intent.getStringExtra("name")}, 1);
                    break;
                case "sendMail":
                    // ACTION_SENDTO with a mailto: URI built from the to extra offers only apps
                    // that take mail; subject and content travel as extras.
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + intent.getStringExtra("to")))
                            .putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("subject"))
                            .putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("content"));
                    // When no app can handle the mail, a toast says so instead of opening the
                    // chooser.
                    if (mail.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(mail, getResources().getString(R.string.send_email)));
                    } else {
                        Toast.makeText(MainActivity.this, R.string.no_client_email, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "appLoaded":
                    // The page has finished loading. The service is started with the session saved
                    // in preferences, or with an empty string when none has been saved yet.
                    String session = getSharedPreferences(MY_PREFS, MODE_PRIVATE).getString("session", "");
                    startService(new Intent(MainActivity.this, MyService.class).putExtra("session", session));
                    break;
                case "BuyAboClick":
                    // With available true and buyable false, the already-subscribed message is
                    // shown; with available false, the not-available message is shown whatever
                    // buyable is.
                    if (aboSubsAvailable && aboSubsBuyable) PurchasingService.purchase(intent.getStringExtra("BuySku"));
                    else showMessage(aboSubsAvailable ? "You are already subscribed" : "The subscription isn't available now");
                    break;
                case "azUnsubscribe":
                    iapManager.unsubscribe(intent.getStringExtra("receiptId"));
                    // The subscription status is reloaded only when getUserIapData returns an
                    // object.
                    if (iapManager.getUserIapData() != null) iapManager.reloadSubscriptionStatus();
                    break;
                case "BuyAboClickGP":
                    buyGooglePlay(intent.getStringExtra("BuySku"));
                    break;
                case "GoogleSignIn":
                    GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                    // The chosen account comes back in onActivityResult under RC_GOOGLE_SIGN_IN.
                    startActivityForResult(GoogleSignIn.getClient(MainActivity.this, options).getSignInIntent(), RC_GOOGLE_SIGN_IN);
                    break;
                case "FacebookSignIn":
                    // Requests the two permissions named by perm1 and perm2. The outcome comes
                    // back through onActivityResult to callbackManager, which calls the callback
                    // registered in onCreate.
                    LoginManager.getInstance().logInWithReadPermissions(MainActivity.this,
                            Arrays.asList(intent.getStringExtra("perm1"), intent.getStringExtra("perm2")));
                    break;
                case "initReview":
                    // The request completes asynchronously, so an openReview broadcast that
                    // arrives before it completes finds reviewInfo null and does nothing.
                    reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) reviewInfo = task.getResult();
                        else showMessage("Review isn't available now");
                    });
                    break;
                case "openReview":
                    if (reviewInfo != null) reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                    break;
                case "BuyAptoidWallet":
                    Intent wallet = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("OspUrl")));
                    // Opens the OspUrl extra in any app that takes ACTION_VIEW for it; if there is
                    // none, a toast explains.
                    if (wallet.resolveActivity(getPackageManager()) != null) startActivity(wallet);
                    else showMessage("No wallet app can take this payment");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MY_PREFS = getResources().getString(R.string.app_name);
        siteUrl = "https://www." + getResources().getString(R.string.app_url);
        myWebView = new WebView(this);
        setContentView(myWebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Together with the next line, this lets window.open in the page reach onCreateWindow
        // below.
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());
        // What the page opens with window.open shows in a pop-up WebView over the page, until killPop.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                popWebView = new WebView(MainActivity.this);
                popWebView.getSettings().setJavaScriptEnabled(true);
                popWebView.setWebViewClient(new WebViewClient());
                // The pop-up gets its own bridge object under the same name, so its page can send
                // the same broadcasts, such as killPop to close itself.
                popWebView.addJavascriptInterface(new WebAppInterface(MainActivity.this), "Android");
                addContentView(popWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // The bridge is added before loadUrl, so the first page already sees window.Android.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        myWebView.loadUrl(siteUrl);

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction(action);
        // Registered as not exported, so broadcasts from other apps don't reach the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        iapManager = new IapManager(this);
        purchasingListener = new MyPurchasingListener(iapManager);
        // Registered before onResume runs, so the listener is in place when the PurchasingService
        // requests made there are answered.
        PurchasingService.registerListener(getApplicationContext(), purchasingListener);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token goes to the page's FacebookSignInToken function as a
                // quoted string.
                callPage("FacebookSignInToken", loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                showMessage("Facebook sign-in cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                showMessage("Facebook sign-in failed: " + error.getMessage());
            }
        });
        reviewManager = ReviewManagerFactory.create(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with deactivate in onStop, so the IAP manager is active exactly while the activity
        // is started.
        iapManager.activate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        // running is true only between onResume and onPause, so the flag tells whether the screen
        // is in the foreground.
        sp.edit().putBoolean("running", true).apply();
        // MyService leaves in "url" the page that its last notification is about.
        String url = sp.getString("url", "");
        if (!url.isEmpty()) {
            // The key is cleared before loading, so the same page isn't opened again on the next
            // resume; a url of profile/12 loads siteUrl/profile/12.
            sp.edit().putString("url", "").apply();
            myWebView.loadUrl(siteUrl + "/" + url);
        }
        // Each request is answered asynchronously in MyPurchasingListener. These are the user
        // data, the purchase updates since the last call (reset false), and the product data for
        // the six subscription SKUs built below.
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
        Set<String> skus = new HashSet<>();
        for (MySku sku : new MySku[] {MySku.MY_ABO_CLASSIC_WEEKLY, MySku.MY_ABO_CLASSIC_MONTHLY, MySku.MY_ABO_CLASSIC_QUARTERLY,
                MySku.MY_ABO_SEXY_WEEKLY, MySku.MY_ABO_SEXY_MONTHLY, MySku.MY_ABO_SEXY_QUARTERLY}) {
            skus.add(sku.getSku());
        }
        PurchasingService.getProductData(skus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit().putBoolean("running", false).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        iapManager.deactivate();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // On success, the ID token goes to the page's GoogleSignInToken function; on failure,
            // the exception's message is shown.
            if (task.isSuccessful()) callPage("GoogleSignInToken", task.getResult().getIdToken());
            else showMessage("Google sign-in failed: " + task.getException().getMessage());
        } else {
            // Any other request code is offered to Facebook's CallbackManager, which ends in the
            // callback registered in onCreate.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a billing client for this one purchase, connects it, looks up the SKU as a
     * subscription, and launches the purchase flow. Each step that fails shows a toast and stops
     * there. The purchases listener reports every bought item to the page's GPsaveSub with its
     * token and first SKU.
     */
    void buyGooglePlay(final String sku) {
        final BillingClient billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // Only the first SKU of each purchase is sent to the page.
                        for (Purchase purchase : purchases) callPage("GPsaveSub", purchase.getPurchaseToken(), purchase.getSkus().get(0));
                    } else {
                        showMessage("Purchase failed! " + billingResult.getDebugMessage());
                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showMessage("Google Play isn't available: " + billingResult.getDebugMessage());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                        .setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        // The flow uses the first entry, the only SKU that was asked for.
                        billingClient.launchBillingFlow(MainActivity.this, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                    } else {
                        showMessage("The subscription " + sku + " isn't available now");
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    /** Calls the page's JavaScript function with the given strings as its arguments. */
    void callPage(String function, String... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        // JSONObject.quote turns each argument into a quoted, escaped string literal. For example,
        // callPage("f", "a", "b") runs f("a","b"), and with no arguments it runs f().
        for (int i = 0; i < args.length; i++) js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        // A null callback means the function's return value is dropped.
        myWebView.evaluateJavascript(js.append(')').toString(), null);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the two flags that the BuyAboClick case checks.
     */
    public void setAboSubsAvail(boolean available, boolean buyable) {
        aboSubsAvailable = available;
        aboSubsBuyable = buyable;
    }

    public void azIAPsaveSub(Receipt receipt, String userId) {
        // Sends the receipt id, user id and SKU, in that order, to the page's azIAPsaveSub
        // function.
        callPage("azIAPsaveSub", receipt.getReceiptId(), userId, receipt.getSku());
    }
}
