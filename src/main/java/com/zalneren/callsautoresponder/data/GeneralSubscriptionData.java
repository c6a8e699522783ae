package com.zalneren.callsautoresponder.data;

import java.util.ArrayList;

/**
 * One general subscription text: type 4 legal text, 5 signature, 7 privacy policy (its link in
 * the keyword field).
 */
public class GeneralSubscriptionData {

    private int _id;
    private int _type;
    private String _message;
    private String _keyword;

    public GeneralSubscriptionData(int id, int type, String message, String keyword) {
        _id = id;
        _type = type;
        _message = message;
        _keyword = keyword;
    }

    public int getId() {
        return _id;
    }

    public int getType() {
        return _type;
    }

    public String getMessage() {
        return _message;
    }

    public String getKeyword() {
        return _keyword;
    }

    /**
     * Message of the first item of that type, or null (also for a null list).
     */
    public static String getMessageByType(ArrayList<GeneralSubscriptionData> list, int type) {
        GeneralSubscriptionData data = getByType(list, type);
        // The result is null both when no item matches and when the match has a null message, so
        // callers cannot tell the two apart.
        return data == null ? null : data.getMessage();
    }

    /**
     * Keyword of the first item of that type, or null (also for a null list).
     */
    public static String getKeywordByType(ArrayList<GeneralSubscriptionData> list, int type) {
        GeneralSubscriptionData data = getByType(list, type);
        return data == null ? null : data.getKeyword();
    }

    /**
     * This is a linear scan where the first item of the type wins, so later items of the same type
     * are never reached. List elements must be non-null.
     */
    private static GeneralSubscriptionData getByType(ArrayList<GeneralSubscriptionData> list, int type) {
        if (list == null) {
            return null;
        }
        for (GeneralSubscriptionData data : list) {
            if (data.getType() == type) {
                return data;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "GeneralSubscriptionData : id=" + _id + " type=" + _type + " message=" + _message
                + " keyword=" + _keyword;
    }
}
