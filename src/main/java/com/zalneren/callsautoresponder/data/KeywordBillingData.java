package com.zalneren.callsautoresponder.data;

/**
 * One keywordiabilling row: a keyword pack (count keywords for period months) sold under a
 * billing SKU. Active means it can be bought.
 */
public class KeywordBillingData {

    private int _billingId;
    private String _googleSku;
    private int _period;
    private int _count;
    /**
     * The price is kept as text and is never parsed to a number here.
     */
    private String _price;
    private boolean _active;

    /**
     * Values are stored as given, with no setters. Count and period are plain ints; the UiUtils
     * keyword and period texts treat Integer.MAX_VALUE as unlimited.
     */
    public KeywordBillingData(int billingId, String googleSku, int period, int count, String price,
                              boolean active) {
        _billingId = billingId;
        _googleSku = googleSku;
        _period = period;
        _count = count;
        _price = price;
        _active = active;
    }

    public int getBillingId() {
        return _billingId;
    }

    public String getGoogleSku() {
        return _googleSku;
    }

    /**
     * In months.
     */
    public int getPeriod() {
        return _period;
    }

    public int getCount() {
        return _count;
    }

    public boolean isActive() {
        return _active;
    }

    @Override
    public String toString() {
        return "KeywordBillingData : id=" + _billingId + " sku=" + _googleSku + " period=" + _period
                + " count=" + _count + " price=" + _price + " active=" + _active;
    }
}
