package com.zalneren.callsautoresponder.data;

/**
 * One subscription offer: an SMS with one of its subscribe keywords subscribes the sender, one
 * with an unsubscribe keyword unsubscribes it. toString gives the name, for the spinners.
 */
public class SubscriptionData {

    private int _id;
    private String _name;
    private String _subscribeKeywords;
    private String _unsubscribeKeywords;
    private String _offerMessage;

    public SubscriptionData(int id, String name, String subscribeKeywords, String unsubscribeKeywords,
                            String offerMessage) {
        // Values are stored as given, with no setters.
        _id = id;
        _name = name;
        _subscribeKeywords = subscribeKeywords;
        _unsubscribeKeywords = unsubscribeKeywords;
        _offerMessage = offerMessage;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Comma-separated.
     */
    public String getSubscribeKeywords() {
        // The raw string is returned. Splitting, trimming and case handling are left to callers,
        // since this class does none of them.
        return _subscribeKeywords;
    }

    /**
     * Comma-separated.
     */
    public String getUnsubscribeKeywords() {
        return _unsubscribeKeywords;
    }

    public String getOfferMessage() {
        return _offerMessage;
    }

    @Override
    public String toString() {
        return _name;
    }
}
