/*
 * Receives the Amazon IAP answers to the requests MainActivity sends. For each answer it checks
 * the request status and hands the data to IapManager; on failure it either clears the user or
 * disables purchases. Purchase updates and single purchases both record the user first, then store
 * each receipt, then reload the subscription status. The reload comes last so that the status
 * already includes the new receipts.
 */
package dating.letchat.ltc.azIAP;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands each Amazon Appstore response on to IapManager.
 */
public class MyPurchasingListener implements PurchasingListener {

    private final IapManager iapManager;

    public MyPurchasingListener(final IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
        } else {
            // A failed user lookup clears both the stored user id and the marketplace.
            iapManager.setAmazonUserId(null, null);
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // Available SKUs are enabled and unavailable ones disabled before
            // refreshAboSubsAvailability recomputes availability from both.
            iapManager.enablePurchaseForSkus(response.getProductData());
            iapManager.disablePurchaseForSkus(response.getUnavailableSkus());
            iapManager.refreshAboSubsAvailability();
        } else {
            iapManager.disableAllPurchases();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            for (final Receipt receipt : response.getReceipts()) {
                // Every receipt of one response is handled with the same request id.
                iapManager.handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
            }
            if (response.hasMore()) {
                // More receipts wait on the server; another request with reset false fetches the
                // next batch, which arrives as a new call to this method.
                PurchasingService.getPurchaseUpdates(false);
            }
            // The status is reloaded after every batch, so it reflects the receipts received so
            // far.
            iapManager.reloadSubscriptionStatus();
        } else {
            iapManager.disableAllPurchases();
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            iapManager.handleReceipt(response.getRequestId().toString(), response.getReceipt(), response.getUserData());
            iapManager.reloadSubscriptionStatus();
        } else {
            // A failed purchase passes on only its request id.
            iapManager.purchaseFailed(response.getRequestId().toString());
        }
    }
}
