package com.draratro.drbd.android.xml.parsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple XML reader: parse gives the document element as an Xml tree. Names are the ones the
 * document writes, prefixes included ("usr:status"). A path is child names joined by '/', with an
 * optional "@attribute" at its end: "soap:Body/ReplyDelete", "@href", "ntp@server".
 */
public class Ssx {

    public Xml parse(String text) throws IOException, ParseException {
        return parse(new InputSource(new StringReader(text)));
    }

    /**
     * Only data[offset, offset+length) is read; a range past the end is cut at the array's end.
     */
    public Xml parse(byte[] data, int offset, int length) throws IOException, ParseException {
        return parse(data, offset, length, null);
    }

    /**
     * @param encoding the text's character set; null or empty reads it from the document
     */
    public Xml parse(byte[] data, int offset, int length, String encoding) throws IOException, ParseException {
        if (data == null) {
            throw new ParseException("No XML data", 0);
        }
        InputStream in = new ByteArrayInputStream(data, offset, length);
        InputSource source = new InputSource(in);
        if (encoding != null && encoding.length() > 0) {
            // A given encoding overrides the one the document declares.
            source.setEncoding(encoding);
        }
        return parse(source);
    }

    private Xml parse(InputSource source) throws IOException, ParseException {
        TreeBuilder builder = new TreeBuilder();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace processing, names keep their prefixes as written, which is what
            // get and getNode match against.
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(source, builder);
        } catch (SAXException e) {
            // Errors carry offset 0; the parser's message and cause are kept.
            ParseException pe = new ParseException(e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        } catch (ParserConfigurationException e) {
            ParseException pe = new ParseException(e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        }
        if (builder.root == null) {
            throw new ParseException("No document element", 0);
        }
        return builder.root;
    }

    private static class TreeBuilder extends DefaultHandler {
        Xml root;
        private Xml current;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Xml node = new Xml(qName, current);
            for (int i = 0; i < attributes.getLength(); i++) {
                // The LinkedHashMap keeps the attributes in document order for toXml.
                node.attributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            if (current == null) {
                root = node;
            } else {
                current.children.add(node);
            }
            current = node;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // All own text chunks of an element are joined, whitespace included, even when
            // children stand between them.
            if (current != null) {
                current.text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            current = current.parent;
        }
    }

    /**
     * One element: its name, attributes, own text and child elements.
     */
    public static class Xml {
        private final String name;
        private final Xml parent;
        private final Map<String, String> attributes = new LinkedHashMap<String, String>();
        private final StringBuilder text = new StringBuilder();
        private final List<Xml> children = new ArrayList<Xml>();

        Xml(String name, Xml parent) {
            this.name = name;
            this.parent = parent;
        }

        /**
         * The first element the path of child names leads to, or null.
         */
        public Xml getNode(String path) {
            Xml node = this;
            // Empty steps are skipped, so "" and "/" give this node and "a//b" means "a/b".
            for (String step : path.split("/")) {
                if (step.length() == 0) {
                    continue;
                }
                Xml found = null;
                // Only the first child with the name is followed; nextSameName reaches the others.
                for (Xml child : node.children) {
                    if (child.name.equals(step)) {
                        found = child;
                        break;
                    }
                }
                if (found == null) {
                    return null;
                }
                node = found;
            }
            return node;
        }

        /**
         * The text of the element the path leads to, or the attribute named after '@'; null when
         * either is missing.
         */
        public String get(String path) {
            String attribute = null;
            // Only the first '@' splits. "@href" reads the attribute of this node itself, "a@b"
            // the attribute b of child a.
            int at = path.indexOf('@');
            if (at >= 0) {
                attribute = path.substring(at + 1);
                path = path.substring(0, at);
            }
            Xml node = getNode(path);
            if (node == null) {
                return null;
            }
            // An element with no text gives "", not null.
            return attribute != null ? node.attributes.get(attribute) : node.get();
        }

        public String get(String path, String defaultValue) {
            String value = get(path);
            return value != null ? value : defaultValue;
        }

        /** The element's own text. */
        public String get() {
            return text.toString();
        }

        public String getText() {
            return get();
        }

        /**
         * The value at the path as a number; throws NumberFormatException when it is missing or
         * not a number.
         */
        public int getInt(String path) {
            String value = get(path);
            if (value == null) {
                throw new NumberFormatException("No value at " + path);
            }
            // Surrounding whitespace is trimmed, so "<n> 42 </n>" reads as 42.
            return Integer.parseInt(value.trim());
        }

        public int getInt() {
            // Throws NumberFormatException when the own text is not a number.
            return Integer.parseInt(get().trim());
        }

        /** The next sibling with this element's name, or null after the last one. */
        public Xml nextSameName() {
            if (parent == null) {
                return null;
            }
            List<Xml> siblings = parent.children;
            // indexOf finds this very node, since Xml keeps Object's equals.
            for (int i = siblings.indexOf(this) + 1; i < siblings.size(); i++) {
                if (siblings.get(i).name.equals(name)) {
                    return siblings.get(i);
                }
            }
            return null;
        }

        /** The element written back as XML text. */
        public String toXml() {
            StringBuilder out = new StringBuilder();
            write(out);
            return out.toString();
        }

        private void write(StringBuilder out) {
            out.append('<').append(name);
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            }
            // With no children and no text the element is written as an empty-element tag, like <a
            // x="1"/>.
            if (children.isEmpty() && text.length() == 0) {
                out.append("/>");
                return;
            }
            out.append('>');
            // All own text is written before the children, so text that stood between children
            // moves ahead of them.
            out.append(escape(text.toString()));
            for (Xml child : children) {
                child.write(out);
            }
            out.append("</").append(name).append('>');
        }

        private static String escape(String s) {
            // "&" is replaced first, so the entities added after it are not escaped again.
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
