// Stand-in for the platform MMS app's slideshow model (com.android.mms.model), written for this app's
// MMSUtils: the slides of an MMS body, one slide per part, each with its media's content type and
// the name the SMIL refers to it by.
package com.android.mms.model;

import android.content.Context;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.util.ArrayList;

public class SlideshowModel {

    /** The media of one slide. */
    public static class SlideModel {
        private final String mContentType;
        private final String mSrc;

        SlideModel(String contentType, String src) {
            mContentType = contentType;
            mSrc = src;
        }

        public String getContentType() {
            return mContentType;
        }

        public String getSrc() {
            return mSrc;
        }
    }

    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();

    private SlideshowModel() {
    }

    /**
     * Throws MmsException when the body is missing or a part has no content type.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody pb) throws MmsException {
        if (pb == null) {
            throw new MmsException("createFromPduBody: no PDU body");
        }
        SlideshowModel slideshow = new SlideshowModel();
        // One slide per part, the SMIL part included; the MMS app builds its slides from the
        // body's SMIL instead.
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            byte[] contentType = part.getContentType();
            if (contentType == null) {
                throw new MmsException("createFromPduBody: part " + i + " has no content type");
            }
            String src = part.generateLocation();
            if (src == null) {
                src = "part" + i;
            }
            slideshow.mSlides.add(new SlideModel(new String(contentType), src));
        }
        return slideshow;
    }

    public int size() {
        return mSlides.size();
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }
}
