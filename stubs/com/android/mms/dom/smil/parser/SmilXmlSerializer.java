// Stand-in for the platform MMS app's SMIL serializer (com.android.mms.dom.smil.parser), written for
// this app's MMSUtils: writes a SMILDocument as UTF-8 XML with the framework's XmlSerializer.
package com.android.mms.dom.smil.parser;

import android.util.Xml;

import com.google.android.mms.MmsException;

import org.w3c.dom.smil.SMILDocument;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class SmilXmlSerializer {

    /** A write error comes back as MmsException, the only exception MMSUtils catches. */
    public static void serialize(SMILDocument smilDoc, OutputStream out) throws MmsException {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            writeElement(serializer, smilDoc.getDocumentElement());
            serializer.flush();
        } catch (IOException e) {
            throw new MmsException(e);
        }
    }

    private static void writeElement(XmlSerializer serializer, SMILDocument.Element element) throws IOException {
        serializer.startTag(null, element.getTagName());
        for (Map.Entry<String, String> next : element.getAttributes().entrySet()) {
            serializer.attribute(null, next.getKey(), next.getValue());
        }
        for (SMILDocument.Element child : element.getChildNodes()) {
            writeElement(serializer, child);
        }
        serializer.endTag(null, element.getTagName());
    }
}
