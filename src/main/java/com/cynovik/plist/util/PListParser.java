/*
 * Builds a DOM of the whole document and walks it recursively from the root element, turning each
 * element into a PListDict, PListArray or PListString by its tag name. Parser configuration and
 * XML syntax errors surface as IOException, like read errors.
 */
package com.cynovik.plist.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML property lists. The DOCTYPE's DTD and any other external entity resolve to nothing,
 * so parsing never touches the network or other files.
 */
public final class PListParser {

    private PListParser() {
    }

    public static PListObject parse(File file) throws IOException {
        // The stream is closed when parsing ends, whether it succeeds or throws.
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    /**
     * Returns the value inside the root plist element, or null when it is empty.
     */
    public static PListObject parse(InputStream in) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity, the DOCTYPE's DTD included, is read from an empty string.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return read(builder.parse(in).getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid plist", e);
        }
    }

    private static PListObject read(Element element) {
        switch (element.getTagName()) {
            case "plist":
                // Only the first element under the root is read; text and comments around it are
                // skipped by next.
                Element first = next(element.getFirstChild());
                return first != null ? read(first) : null;
            case "dict":
                PListDict dict = new PListDict();
                // A key element only sets the key for the value element that follows; a value with
                // no key before it is stored under null, and of two keys in a row the first is
                // dropped.
                String key = null;
                for (Element e = next(element.getFirstChild()); e != null; e = next(e.getNextSibling())) {
                    if ("key".equals(e.getTagName())) {
                        key = e.getTextContent();
                    } else {
                        dict.put(key, read(e));
                    }
                }
                return dict;
            case "array":
                PListArray array = new PListArray();
                for (Element e = next(element.getFirstChild()); e != null; e = next(e.getNextSibling())) {
                    array.add(read(e));
                }
                return array;
            case "true":
            case "false":
                return new PListString(element.getTagName());
            case "string":
                return new PListString(element.getTextContent());
            default:
                // Integers, reals, dates, data and any unknown tag keep their text trimmed, so "
                // 42 " in an integer reads as "42", while string text above is kept with its
                // spaces.
                return new PListString(element.getTextContent().trim());
        }
    }

    /** The first element at or after node among its siblings. */
    private static Element next(Node node) {
        // Skips text, whitespace and comment nodes; returns null when no element is left.
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
