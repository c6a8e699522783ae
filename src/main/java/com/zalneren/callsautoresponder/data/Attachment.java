package com.zalneren.callsautoresponder.data;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * One row of the attachments table. Type 4 is a text part whose url is a file path; the other
 * types (1 video, 2 image, 3 audio) hold a media URI string.
 */
public class Attachment {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private int _id;
    private int _messageId;
    private int _type;
    private String _fileName;
    private String _url;

    public Attachment(int id, int messageId, int type, String fileName, String url) {
        _id = id;
        _messageId = messageId;
        _type = type;
        _fileName = fileName;
        _url = url;
    }

    public int getId() {
        return _id;
    }

    public int getMessageId() {
        return _messageId;
    }

    public int getType() {
        return _type;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * MIME type of a file extension (without the dot), for the MMS part of an attachment.
     */
    public static String convertExtentionToMimeType(String ext) {
        // A null or empty extension gives the default type.
        if (TextUtils.isEmpty(ext)) {
            return DEFAULT_MIME_TYPE;
        }
        // Locale.US keeps the result the same on every device; under a Turkish locale "GIF" would
        // lowercase to "gıf" and match nothing.
        String e = ext.toLowerCase(Locale.US);
        // This table is checked before MimeTypeMap, so these extensions get the same type on every
        // device.
        if (e.equals("jpg") || e.equals("jpeg")) {
            return "image/jpeg";
        } else if (e.equals("png")) {
            return "image/png";
        } else if (e.equals("gif")) {
            return "image/gif";
        } else if (e.equals("bmp")) {
            return "image/bmp";
        } else if (e.equals("3gp")) {
            return "video/3gpp";
        } else if (e.equals("mp4")) {
            return "video/mp4";
        } else if (e.equals("amr")) {
            return "audio/amr";
        } else if (e.equals("mp3")) {
            return "audio/mpeg";
        } else if (e.equals("txt")) {
            return "text/plain";
        }
        // Other extensions go to the platform map; an unknown one gives the default type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }

    @Override
    public String toString() {
        return "Attachment : id=" + _id + " messageId=" + _messageId + " type=" + _type
                + " fileName=" + _fileName + " url=" + _url;
    }
}
