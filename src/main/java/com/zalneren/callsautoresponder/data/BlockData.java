package com.zalneren.callsautoresponder.data;

import android.text.TextUtils;

/**
 * One block_lists row: a single number (block type 1) or a range of numbers (block type 2).
 */
public class BlockData {

    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_RANGE = 2;

    private long _id;
    private int _statusId;
    private String _phone;
    private String _startRange;
    private String _endRange;

    public BlockData(long id, int statusId, String phone, String startRange, String endRange) {
        _id = id;
        _statusId = statusId;
        _phone = phone;
        _startRange = startRange;
        _endRange = endRange;
    }

    public long getId() {
        return _id;
    }

    public int getStatusId() {
        return _statusId;
    }

    /**
     * 1 when the row holds a phone number, 2 when it holds a range, 0 when it holds neither.
     */
    public int getBlockType() {
        // A phone number wins: a row with both a number and a range is a number row.
        if (!TextUtils.isEmpty(_phone)) {
            return TYPE_NUMBER;
        } else if (!TextUtils.isEmpty(_startRange) || !TextUtils.isEmpty(_endRange)) {
            return TYPE_RANGE;
        }
        return 0;
    }

    public String getPhone() {
        return _phone;
    }

    public String getStartRange() {
        return _startRange;
    }

    public String getEndRange() {
        return _endRange;
    }

    /**
     * The text shown in the block list: the number, or "start - end".
     */
    @Override
    public String toString() {
        if (getBlockType() == TYPE_NUMBER) {
            return _phone;
        }
        // Range rows and rows of type 0 both use this form.
        return _startRange + UiConst.DEF_STR + _endRange;
    }
}
