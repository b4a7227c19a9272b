/*
 * Holds the Amazon user id and marketplace, that user's subscription records, and a cached flag
 * saying whether any record is active. The flag changes only in reloadSubscriptionStatus. After
 * setSubscriptionRecords it keeps its old value until the next reload.
 */
package dating.letchat.ltc.azIAP;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in Amazon user and the subscription records kept for that user.
 */
public class UserIapData {

    private final String amazonUserId;
    private final String amazonMarketplace;
    private List<SubscriptionRecord> subscriptionRecords = new ArrayList<>();
    private boolean subsActiveCurrently;

    public UserIapData(final String amazonUserId, final String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }

    public void setSubscriptionRecords(final List<SubscriptionRecord> subscriptionRecords) {
        this.subscriptionRecords = subscriptionRecords;
    }

    public void reloadSubscriptionStatus() {
        // The flag starts false, so an empty list means no active subscription; the loop stops at
        // the first active record.
        subsActiveCurrently = false;
        for (final SubscriptionRecord record : subscriptionRecords) {
            if (record.isActiveNow()) {
                subsActiveCurrently = true;
                break;
            }
        }
    }

    public boolean isSubsActiveCurrently() {
        return subsActiveCurrently;
    }
}
