/*
 * Extends an image span with four attachment fields (id, type, file name and Uri) and makes it
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order: id, type, file name, then the Uri as a string. Only these four fields go into the parcel;
 * the image itself is not written. A span rebuilt from a parcel gets its image from the
 * application context and Uri.EMPTY, so its drawable is not the one that was shown.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class AttachmentImageSpan extends ImageSpan implements Parcelable {
    private static final String TAG = "AttachmentImageSpan";
    /**
     * Parcelable requires this static creator, which hands each Parcel to the private constructor
     * below.
     */
    public static final Parcelable.Creator<AttachmentImageSpan> CREATOR = new Parcelable.Creator<AttachmentImageSpan>() {
        @Override
        public AttachmentImageSpan createFromParcel(Parcel in) {
            return new AttachmentImageSpan(in);
        }

        @Override
        public AttachmentImageSpan[] newArray(int size) {
            return new AttachmentImageSpan[size];
        }
    };

    /**
     * These stay 0 or null after any public constructor until their setters are called.
     */
    private int attachmentId;
    private Uri attachmentUri;
    private int attachmentType;
    private String fileName;

    public AttachmentImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public AttachmentImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    public AttachmentImageSpan(Drawable d) {
        super(d);
    }

    public AttachmentImageSpan(Drawable d, int verticalAlignment) {
        super(d, verticalAlignment);
    }

    public AttachmentImageSpan(Drawable d, String source) {
        super(d, source);
    }

    public AttachmentImageSpan(Drawable d, String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    public AttachmentImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public AttachmentImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public AttachmentImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public AttachmentImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Uri getAttachmentUri() {
        return attachmentUri;
    }

    public void setAttachmentUri(Uri attachmentUri) {
        this.attachmentUri = attachmentUri;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentFileName() {
        return fileName;
    }

    public void setAttachmentFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (Log.IS_LOG) {
            Log.i(TAG, "writeToParcel");
        }
        // The write order must match the read order in the Parcel constructor, or the fields are
        // read back into the wrong slots.
        out.writeInt(attachmentId);
        out.writeInt(attachmentType);
        out.writeString(fileName);
        // attachmentUri must be set before the span is parceled, because toString is called on it
        // directly.
        out.writeString(attachmentUri.toString());
    }

    private AttachmentImageSpan(Parcel in) {
        // The super call must come first, and the parcel holds no image, so the span is built with
        // the application context and an empty Uri as a placeholder.
        super(CallsAutoresponderApplication.getContext(), Uri.EMPTY);
        attachmentId = in.readInt();
        attachmentType = in.readInt();
        fileName = in.readString();
        // Parsing the string that writeToParcel wrote gives back an equivalent Uri.
        attachmentUri = Uri.parse(in.readString());
        if (Log.IS_LOG) {
            Log.i(TAG, "AttachmentImageSpan CTOR");
        }

    }
}
