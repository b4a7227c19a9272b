/*
 * Lists the Amazon subscription SKUs the app knows: two parent subscriptions and three terms for
 * each, each tied to the marketplace where it is sold. fromSku maps a receipt's SKU string back to
 * its constant. IapManager checks product availability against the six term SKUs and grants
 * purchases only for the two parent SKUs.
 */
package dating.letchat.ltc.azIAP;

public enum MySku {

    MY_ABO_CLASSIC("letchatcoquin.subscriptions.classic","FR"),
    MY_ABO_SEXY("letchatcoquin.subscriptions.sexy","FR"),

    MY_ABO_CLASSIC_WEEKLY("letchatcoquin.subscriptions.classic.weekly","FR"),
    MY_ABO_CLASSIC_MONTHLY("letchatcoquin.subscriptions.classic.monthly","FR"),
    MY_ABO_CLASSIC_QUARTERLY("letchatcoquin.subscriptions.classic.quarterly","FR"),

    MY_ABO_SEXY_WEEKLY("letchatcoquin.subscriptions.sexy.weekly","FR"),
    MY_ABO_SEXY_MONTHLY("letchatcoquin.subscriptions.sexy.monthly","FR"),
    MY_ABO_SEXY_QUARTERLY("letchatcoquin.subscriptions.sexy.quarterly","FR");

    private final String sku;
    /**
     * Marketplace in which this SKU is available.
     */
    private  String availableMarketplace;

    public String getSku() {
        return sku;
    }

    public String getAvailableMarketplace() {
        return availableMarketplace;
    }

    public void setAvailableMarketplace(String availableMarketplace) {
        this.availableMarketplace = availableMarketplace;
    }

    MySku(final String sku, final String availableMarketplace) {
        this.sku = sku;
        this.availableMarketplace = availableMarketplace;
    }

    public static MySku fromSku(final String sku, final String marketplace) {
        // Each check needs the exact SKU string and, when a marketplace is given, an equal
        // constant marketplace; a null marketplace matches any. With every constant set to "FR", a
        // known SKU with "FR" or null returns its constant, while "DE" returns null.
        if(MY_ABO_CLASSIC.getSku().equals(sku) && (marketplace == null || MY_ABO_CLASSIC.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_CLASSIC;
        }
        if(MY_ABO_SEXY.getSku().equals(sku) && (marketplace == null || MY_ABO_SEXY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_SEXY;
        }
        if(MY_ABO_CLASSIC_WEEKLY.getSku().equals(sku) && (marketplace == null || MY_ABO_CLASSIC_WEEKLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_CLASSIC_WEEKLY;
        }
        if(MY_ABO_CLASSIC_MONTHLY.getSku().equals(sku) && (marketplace == null || MY_ABO_CLASSIC_MONTHLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_CLASSIC_MONTHLY;
        }
        if(MY_ABO_CLASSIC_QUARTERLY.getSku().equals(sku) && (marketplace == null || MY_ABO_CLASSIC_QUARTERLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_CLASSIC_QUARTERLY;
        }
        if(MY_ABO_SEXY_WEEKLY.getSku().equals(sku) && (marketplace == null || MY_ABO_SEXY_WEEKLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_SEXY_WEEKLY;
        }
        if(MY_ABO_SEXY_MONTHLY.getSku().equals(sku) && (marketplace == null || MY_ABO_SEXY_MONTHLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_SEXY_MONTHLY;
        }
        if(MY_ABO_SEXY_QUARTERLY.getSku().equals(sku) && (marketplace == null || MY_ABO_SEXY_QUARTERLY.getAvailableMarketplace().equals(marketplace))) {
            return MY_ABO_SEXY_QUARTERLY;
        }
        // Unknown SKUs and marketplace mismatches both end here, so callers must handle null.
        return null;
    }
}
