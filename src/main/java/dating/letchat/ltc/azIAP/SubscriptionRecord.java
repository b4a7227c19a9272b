/*
 * Holds one stored subscription receipt and decides from its end time whether that subscription
 * still counts as active.
 */
package dating.letchat.ltc.azIAP;

/**
 * One subscription receipt of an Amazon user, as SubscriptionDataSource stores it.
 */
public class SubscriptionRecord {

    public static final long TO_DATE_NOT_SET = -1;

    final String amazonReceiptId;
    final String amazonUserId;
    final String sku;
    final long from;
    final long to;

    public SubscriptionRecord(String amazonReceiptId, String amazonUserId, String sku, long from, long to) {
        this.amazonReceiptId = amazonReceiptId;
        this.amazonUserId = amazonUserId;
        this.sku = sku;
        this.from = from;
        this.to = to;
    }

    public boolean isActiveNow() {
        // TO_DATE_NOT_SET means no end. Otherwise the end, in epoch milliseconds, must lie after
        // the current time, so an end equal to now already counts as ended.
        return to == TO_DATE_NOT_SET || to > System.currentTimeMillis();
    }
}
