/*
 * Tests MainActivity's purchase, sign-in and review calls from the page by answering for each
 * outside party. Amazon Appstore responses are built with the IAP SDK's builders and handed to
 * purchasingListener. Google Play answers come from the BillingClient class in stubs, steered by
 * its static purchase field. Sign-in screens are answered through ShadowActivity.receiveResult.
 * Results the page must learn of are checked as the last JavaScript the WebView evaluated, and
 * refusals as toasts. Every test starts from launch(), which answers the user and product requests
 * as successful.
 */
package dating.letchat.ltc;

import static dating.letchat.ltc.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dating.letchat.ltc.azIAP.MySku;

/** Amazon subscriptions, Google Play billing, sign-ins and review, from the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    final MainActivityTest app = new MainActivityTest();
    /**
     * Every response carries this user, so receipts are tied to user id u1, which azIAPsaveSub
     * passes to the page.
     */
    final UserData user = new UserDataBuilder().setUserId("u1").setMarketplace("FR").build();

    @Before
    public void launch() {
        app.launch();
        // The Appstore answers the requests that MainActivity made on resume.
        app.activity.purchasingListener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
        Map<String, Product> products = new HashMap<>();
        // Every MySku is offered as a subscription, so any SKU a test buys has product data.
        for (MySku sku : MySku.values()) {
            products.put(sku.getSku(), new ProductBuilder().setSku(sku.getSku()).setProductType(ProductType.SUBSCRIPTION)
                    .setTitle(sku.name()).setDescription(sku.name()).setSmallIconUrl("").setPrice("1").build());
        }
        app.activity.purchasingListener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
                .setUnavailableSkus(Collections.emptySet()).build());
    }

    @After
    public void close() {
        app.close();
        // The field is static and outlives the test, so it is cleared for the next one.
        BillingClient.standInPurchase = null;
    }

    /**
     * A null cancelDate leaves the subscription running, while a date in the past marks it
     * cancelled.
     */
    Receipt receipt(String id, MySku sku, Date cancelDate) {
        return new ReceiptBuilder().setReceiptId(id).setSku(sku.getSku()).setProductType(ProductType.SUBSCRIPTION)
                .setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
    }

    void purchased(Receipt receipt) {
        app.activity.purchasingListener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user).setReceipt(receipt).build());
    }

    void buyClassic() {
        // Cleared first so that a test can tell this buy showed no toast at all.
        ShadowToast.reset();
        app.page.BuyAboClick(MySku.MY_ABO_CLASSIC.getSku());
        idle();
    }

    @Test
    public void amazonPurchaseIsSavedSentToThePageAndHeld() {
        buyClassic();
        // No toast means the buy request went through; purchased() then plays the Appstore's
        // reply.
        assertEquals(0, ShadowToast.shownToastCount());
        purchased(receipt("r1", MySku.MY_ABO_CLASSIC, null));
        // A successful receipt is passed to the page as azIAPsaveSub(receipt id, user id, SKU) and
        // makes the subscription active, so a second buy is turned down.
        assertEquals("azIAPsaveSub(\"r1\",\"u1\",\"" + MySku.MY_ABO_CLASSIC.getSku() + "\")",
                shadowOf(app.activity.myWebView).getLastEvaluatedJavascript());
        assertTrue(app.activity.iapManager.getUserIapData().isSubsActiveCurrently());
        buyClassic();
        assertEquals("You are already subscribed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledReceiptAndUnsubscribeEndTheSubscription() {
        purchased(receipt("r1", MySku.MY_ABO_CLASSIC, null));
        // A purchase update with the same receipt id r1, now cancelled a second ago, ends the
        // subscription; a new receipt r2 then starts one again.
        app.activity.purchasingListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user).setHasMore(false)
                .setReceipts(Collections.singletonList(receipt("r1", MySku.MY_ABO_CLASSIC, new Date(System.currentTimeMillis() - 1000)))).build());
        assertFalse(app.activity.iapManager.getUserIapData().isSubsActiveCurrently());
        purchased(receipt("r2", MySku.MY_ABO_SEXY, null));
        assertTrue(app.activity.iapManager.getUserIapData().isSubsActiveCurrently());
        // Unsubscribing from the page ends the subscription and makes subscriptions buyable again.
        app.page.azUnsubscribe("r2");
        idle();
        assertFalse(app.activity.iapManager.getUserIapData().isSubsActiveCurrently());
        assertTrue(app.activity.aboSubsBuyable);
    }

    @Test
    public void termSkuReceiptIsRefused() {
        // MY_ABO_CLASSIC_WEEKLY receipts are refused with a toast whose text ends in a space, and
        // they do not activate a subscription.
        purchased(receipt("r3", MySku.MY_ABO_CLASSIC_WEEKLY, null));
        assertEquals("The SKU [" + MySku.MY_ABO_CLASSIC_WEEKLY.getSku() + "] in the receipt is not valid anymore ", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.iapManager.getUserIapData().isSubsActiveCurrently());
    }

    @Test
    public void googlePlayPurchaseIsUnpaidUnlessOneIsMade() throws Exception {
        // With no purchase set, BillingClient answers USER_CANCELED with "Purchase not paid",
        // which the activity shows after "Purchase failed! ".
        app.page.BuyAboClickGP("gp.sku");
        idle();
        assertEquals("Purchase failed! Purchase not paid", ShadowToast.getTextOfLatestToast());
        // A purchase whose productId matches the SKU bought is returned as paid, and its token
        // reaches the page as GPsaveSub(token, SKU).
        BillingClient.standInPurchase = new Purchase("{\"productId\":\"gp.sku\",\"purchaseToken\":\"tok\"}", "");
        app.page.BuyAboClickGP("gp.sku");
        idle();
        assertEquals("GPsaveSub(\"tok\",\"gp.sku\")", shadowOf(app.activity.myWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void googleSignInHandsTheTokenToThePageOrSaysItFailed() {
        ShadowActivity screen = shadowOf(app.activity);
        app.page.GoogleSignIn();
        idle();
        // The sign-in screen is first answered as cancelled, giving the failure toast; a RESULT_OK
        // carrying "idToken" then passes that token to the page.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in failed: not signed in", ShadowToast.getTextOfLatestToast());
        app.page.GoogleSignIn();
        idle();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("idToken", "gtok"));
        assertEquals("GoogleSignInToken(\"gtok\")", shadowOf(app.activity.myWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void facebookSignInAsksThePermissionsAndHandsTheToken() {
        ShadowActivity screen = shadowOf(app.activity);
        app.page.FacebookSignInPermissions("email", "public_profile");
        idle();
        ShadowActivity.IntentForResult login = screen.getNextStartedActivityForResult();
        // The page's permission names reach the login screen as the "permissions" string list.
        assertEquals("[email, public_profile]", login.intent.getStringArrayListExtra("permissions").toString());
        screen.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook sign-in cancelled", ShadowToast.getTextOfLatestToast());
        app.page.FacebookSignInPermissions("email", "public_profile");
        idle();
        // On RESULT_OK, the "access_token" extra is passed to the page through
        // FacebookSignInToken.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "ftok"));
        assertEquals("FacebookSignInToken(\"ftok\")", shadowOf(app.activity.myWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void openReviewAfterInitReviewLaunchesTheFlow() {
        app.page.openReview();
        idle();
        // Before initReview, openReview starts nothing; after it, the store page for
        // dating.letchat.ltc opens.
        assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
        app.page.initReview();
        app.page.openReview();
        idle();
        assertEquals("market://details?id=dating.letchat.ltc", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
