/*
 * Tracks Amazon in-app purchase state for the current Amazon user and decides, from receipts,
 * which subscriptions to grant or cancel. Its public methods take in the user (setAmazonUserId),
 * product availability (enablePurchaseForSkus, disablePurchaseForSkus) and receipts
 * (handleReceipt). Subscription records are kept in a SubscriptionDataSource and are also passed
 * to MainActivity. Changes to the user or the availability flag are pushed to the activity through
 * refreshAboSubsAvailability. setAmazonUserId must run before receipts are handled, and activate
 * must run before reloadSubscriptionStatus or any record write, because those paths need both the
 * user data and an open data source.
 */
package dating.letchat.ltc.azIAP;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import dating.letchat.ltc.MainActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IapManager {

    private static final String TAG = "IAPManager";

    private final MainActivity iapActivity;

    /**
     * Local store of subscription records, opened by activate and closed by deactivate.
     */
    private final SubscriptionDataSource dataSource;

    /**
     * null while no Amazon user is known; refreshAboSubsAvailability then reports both flags as
     * false.
     */
    private UserIapData userIapData;

    /**
     * Becomes true only after enablePurchaseForSkus has seen all six term SKUs, and is turned off
     * by disablePurchaseForSkus or disableAllPurchases.
     */
    private boolean aboSubsAvailable;

    public IapManager(MainActivity iapActivity) {
        this.iapActivity = iapActivity;
        this.dataSource = new SubscriptionDataSource(iapActivity.getApplicationContext());
    }

    public void setAmazonUserId(final String amazonUserId, final String amazonMarketplace) {
        // A null id clears the user only if one was set, so repeated null calls do not refresh
        // again.
        if(amazonUserId == null) {
            if(this.userIapData != null) {
                this.userIapData = null;

                refreshAboSubsAvailability();
            }
        } else if (this.userIapData == null || !amazonUserId.equals(this.userIapData.getAmazonUserId())) {
            this.userIapData = new UserIapData(amazonUserId, amazonMarketplace);

            refreshAboSubsAvailability();
        }
        // The id and marketplace are copied to the activity on every call that has a known user,
        // even when nothing changed.
        if (this.userIapData != null) {
            iapActivity.AmazonUserId=this.userIapData.getAmazonUserId();
            iapActivity.AmazonMarketplace=this.userIapData.getAmazonMarketplace();
        }
    }

    public void enablePurchaseForSkus(final Map<String, Product> products) {

        // All six term SKUs must be present before subscriptions are offered. A partial map leaves
        // the flag as it was, because this method never sets it to false, and it does not push the
        // change to the activity.
        if(products.containsKey(MySku.MY_ABO_CLASSIC_WEEKLY.getSku()) &&
                products.containsKey(MySku.MY_ABO_CLASSIC_MONTHLY.getSku()) &&
                products.containsKey(MySku.MY_ABO_CLASSIC_QUARTERLY.getSku()) &&
                products.containsKey(MySku.MY_ABO_SEXY_WEEKLY.getSku()) &&
                products.containsKey(MySku.MY_ABO_SEXY_MONTHLY.getSku()) &&
                products.containsKey(MySku.MY_ABO_SEXY_QUARTERLY.getSku()) ) {
            aboSubsAvailable = true;
        }
    }

    public void disablePurchaseForSkus(final Set<String> unavailableSkus) {
        boolean disableSubs = false;

        // One unavailable SKU out of the six is enough to turn subscriptions off and show a
        // message.
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_CLASSIC_WEEKLY.getSku());
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_CLASSIC_MONTHLY.getSku());
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_CLASSIC_QUARTERLY.getSku());
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_SEXY_WEEKLY.getSku());
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_SEXY_MONTHLY.getSku());
        disableSubs |= unavailableSkus.contains(MySku.MY_ABO_SEXY_QUARTERLY.getSku());


        if(disableSubs) {
            aboSubsAvailable = false;
            iapActivity.showMessage("the abo subscription product isn't available now! ");
        }
    }

    public void handleSubscriptionPurchase(final Receipt receipt, final UserData userData) {

        try {
                // A canceled receipt only ends the stored record; it is neither verified nor
                // fulfilled.
                boolean receiptIsCanceled = receipt.isCanceled();
                if (receiptIsCanceled) {
                    revokeSubscription(receipt, userData.getUserId());
                } else {
                    boolean receiptIsValid = verifyReceiptFromYourService(receipt.getReceiptId(), userData);
                    if (!receiptIsValid) {
                        iapActivity.showMessage("Purchase cannot be verified, please retry later.");
                        return;
                    } else {
                        grantSubscriptionPurchase(receipt, userData);
                    }
                }
            } catch (final Throwable th) {
            // Any exception thrown here, including one from the helpers below, ends in this
            // generic message, and no fulfillment result is reported in that case.
            iapActivity.showMessage("Purchase cannot be completed, please retry");
        }

    }

    private void grantSubscriptionPurchase(final Receipt receipt, final UserData userData) {
        // This needs userIapData to be set. The marketplace narrows the match: with marketplace
        // "FR", the SKU "letchatcoquin.subscriptions.classic" gives MY_ABO_CLASSIC, while any
        // other non-null marketplace gives null.
        final MySku mySku = MySku.fromSku(receipt.getSku(), userIapData.getAmazonMarketplace());

        // Only the two parent SKUs are granted. A receipt that carries a term SKU, such as
        // MY_ABO_CLASSIC_WEEKLY, or an unknown SKU is answered with UNAVAILABLE.
        if(!(mySku == MySku.MY_ABO_CLASSIC || mySku == MySku.MY_ABO_SEXY)) {
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            iapActivity.showMessage("The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }

        try {
                saveSubscriptionRecord(receipt, userData.getUserId());
                // Fulfillment is reported only after the record has been saved, so a save error
                // leaves the receipt unfulfilled.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } catch(final Throwable th) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + th.getMessage());
            iapActivity.showMessage("Failed to grant entitlement purchase, with error " + th.getMessage());
            return;
        }
    }

    public void handleReceipt(final String requestId, final Receipt receipt, final UserData userData) {
        // only subscription receipts are handled
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                handleSubscriptionPurchase(receipt, userData);
                break;
            default:
                break;
        }
    }

    public void purchaseFailed(final String requestId) {
        iapActivity.showMessage("Purchase failed!");

    }

    public UserIapData getUserIapData() {
        return userIapData;
    }

    public boolean isAboSubsAvailable() {
        return aboSubsAvailable;
    }

    public void setAboSubsAvailable(boolean aboSubsAvailable) {
        this.aboSubsAvailable = aboSubsAvailable;
    }

    public void disableAllPurchases() {
        // The flag is cleared and then pushed, so the activity hears false even when the flag was
        // already false.
        setAboSubsAvailable(false);
        refreshAboSubsAvailability();
    }

    public void refreshAboSubsAvailability() {
        // The first flag means products are offered and a user is known. The second means a user
        // is known who has no active subscription right now. With no user, both flags are false.
        final boolean aboSubsAvailable = this.aboSubsAvailable && userIapData != null;
        iapActivity.setAboSubsAvail(aboSubsAvailable, userIapData != null && !userIapData.isSubsActiveCurrently());
    }

    public void deactivate() {
        dataSource.close();
    }

    public void activate() {
        dataSource.open();
    }

    public void reloadSubscriptionStatus() {
        // This throws if no user is set. It reads the records for the current user id, recomputes
        // the active state, and then refreshes the activity.
        final List<SubscriptionRecord> subscriptionRecords = dataSource.getSubscriptionRecords(userIapData.getAmazonUserId());
        userIapData.setSubscriptionRecords(subscriptionRecords);
        userIapData.reloadSubscriptionStatus();
        refreshAboSubsAvailability();
    }

    private void saveSubscriptionRecord(final Receipt receipt, String userId) {
        // The activity gets the receipt first. The local record then stores the purchase and
        // cancel times in milliseconds, with TO_DATE_NOT_SET while the receipt has no cancel date.
        iapActivity.azIAPsaveSub(receipt,userId);
        dataSource.insertOrUpdateSubscriptionRecord(receipt.getReceiptId(), userId,
                receipt.getPurchaseDate().getTime(),
                receipt.getCancelDate() == null ? SubscriptionRecord.TO_DATE_NOT_SET : receipt.getCancelDate().getTime(),
                receipt.getSku());
    }

    private void revokeSubscription(final Receipt receipt, final String userId) {
        final String receiptId = receipt.getReceiptId();
        // The receipt's own cancel date becomes the end of the stored record.
        final long cancellationDate = receipt.getCancelDate().getTime();
        dataSource.cancelSubscription(receiptId, cancellationDate);
    }

    public void unsubscribe(final String receiptId) {
        // Unlike revokeSubscription, this ends the record at the current time rather than at a
        // date taken from a receipt.
        final long now = new Date().getTime();
        dataSource.cancelSubscription(receiptId, now);
    }

    private boolean verifyReceiptFromYourService(final String receiptId, final UserData userData) {
        return true;
    }
}
