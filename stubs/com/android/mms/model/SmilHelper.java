// Stand-in for the platform MMS app's SMIL helper (com.android.mms.model), written for this app's
// MMSUtils: builds the SMIL presentation of a slideshow, one "par" of 5 seconds per slide, images and
// video in an Image region above a Text region.
package com.android.mms.model;

import org.w3c.dom.smil.SMILDocument;

/**
 * Builds a fixed SMIL document: every slide's "par" lasts 5000ms whatever its media, and each
 * slide holds a single medium. For example, an "image/jpeg" part gives an img in the Image region,
 * while "application/pdf" gives a ref with no region.
 */
public class SmilHelper {

    private static final String SLIDE_DURATION = "5000ms";
    private static final String REGION_IMAGE = "Image";
    private static final String REGION_TEXT = "Text";

    /** null for a missing or empty slideshow. */
    public static SMILDocument getDocument(SlideshowModel slideshow) {
        if (slideshow == null || slideshow.size() == 0) {
            return null;
        }
        SMILDocument document = new SMILDocument();
        SMILDocument.Element smil = document.getDocumentElement();

        SMILDocument.Element layout = smil.appendChild(new SMILDocument.Element("head"))
                .appendChild(new SMILDocument.Element("layout"));
        SMILDocument.Element rootLayout = layout.appendChild(new SMILDocument.Element("root-layout"));
        rootLayout.setAttribute("width", "100%");
        rootLayout.setAttribute("height", "100%");
        layout.appendChild(createRegion(REGION_IMAGE, "0%", "80%"));
        layout.appendChild(createRegion(REGION_TEXT, "80%", "20%"));

        SMILDocument.Element body = smil.appendChild(new SMILDocument.Element("body"));
        for (int i = 0; i < slideshow.size(); i++) {
            SlideshowModel.SlideModel slide = slideshow.get(i);
            SMILDocument.Element par = body.appendChild(new SMILDocument.Element("par"));
            par.setAttribute("dur", SLIDE_DURATION);
            String contentType = slide.getContentType();
            SMILDocument.Element media;
            if (contentType.startsWith("image/")) {
                media = new SMILDocument.Element("img");
                media.setAttribute("region", REGION_IMAGE);
            } else if (contentType.startsWith("video/")) {
                media = new SMILDocument.Element("video");
                media.setAttribute("region", REGION_IMAGE);
            } else if (contentType.startsWith("audio/")) {
                media = new SMILDocument.Element("audio");
            } else if (contentType.startsWith("text/")) {
                media = new SMILDocument.Element("text");
                media.setAttribute("region", REGION_TEXT);
            } else {
                media = new SMILDocument.Element("ref");
            }
            media.setAttribute("src", slide.getSrc());
            par.appendChild(media);
        }
        return document;
    }

    private static SMILDocument.Element createRegion(String id, String top, String height) {
        SMILDocument.Element region = new SMILDocument.Element("region");
        region.setAttribute("id", id);
        region.setAttribute("left", "0%");
        region.setAttribute("top", top);
        region.setAttribute("width", "100%");
        region.setAttribute("height", height);
        region.setAttribute("fit", "meet");
        return region;
    }
}
