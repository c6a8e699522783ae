// Stand-in for the W3C SMIL DOM's SMILDocument (org.w3c.dom.smil), which neither the framework jar nor
// the JDK has: the app's own small tree of SMIL elements, built by SmilHelper and written out by
// SmilXmlSerializer.
package org.w3c.dom.smil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the W3C SMILDocument, an interface extending org.w3c.dom.Document, this is a plain class
 * whose elements are not DOM nodes.
 */
public class SMILDocument {

    /** One element: a tag name, its attributes in the order set, and its child elements. */
    public static class Element {
        private final String mTagName;
        private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
        private final ArrayList<Element> mChildren = new ArrayList<Element>();

        public Element(String tagName) {
            mTagName = tagName;
        }

        public String getTagName() {
            return mTagName;
        }

        public void setAttribute(String name, String value) {
            mAttributes.put(name, value);
        }

        public Map<String, String> getAttributes() {
            return mAttributes;
        }

        /** Returns the child, so calls can be chained. */
        public Element appendChild(Element child) {
            mChildren.add(child);
            return child;
        }

        public List<Element> getChildNodes() {
            return mChildren;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("<").append(mTagName);
            for (Map.Entry<String, String> next : mAttributes.entrySet()) {
                sb.append(' ').append(next.getKey()).append("=\"").append(next.getValue()).append('"');
            }
            if (mChildren.isEmpty()) {
                return sb.append("/>").toString();
            }
            sb.append('>');
            for (Element child : mChildren) {
                sb.append(child);
            }
            return sb.append("</").append(mTagName).append('>').toString();
        }
    }

    private final Element mDocumentElement = new Element("smil");

    /** The root "smil" element. */
    public Element getDocumentElement() {
        return mDocumentElement;
    }

    @Override
    public String toString() {
        return mDocumentElement.toString();
    }
}
