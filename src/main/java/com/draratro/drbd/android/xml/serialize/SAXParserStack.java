package com.draratro.drbd.android.xml.serialize;

import com.draratro.drbd.java.serialize.BranchSerializer;
import com.draratro.drbd.java.serialize.LeafSerializer;
import com.draratro.drbd.java.serialize.SerializeException;
import com.draratro.drbd.java.serialize.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of serializers with a SAX parser and a stack of the open
 * elements' serializers. The root serializer is asked for the document element first. Element
 * names in a namespace listed in the namespace map carry the prefix the map gives (none when the
 * prefix is null); other names stay as the document writes them.
 */
public class SAXParserStack {

    /**
     * Maps a namespace URI to the prefix its names get. A null map keeps every name as the
     * document writes it.
     */
    private final Map<String, String> namespaces;

    public SAXParserStack(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    public void parse(InputStream in, Serializer root) throws IOException, SerializeException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(in, new StackHandler(root));
        } catch (SAXException e) {
            throw new SerializeException(e.toString(), e);
        } catch (ParserConfigurationException e) {
            throw new SerializeException(e.toString(), e);
        }
    }

    private String nameOf(String uri, String localName, String qName) {
        // A URI mapped to null gives the bare local name. A URI mapped to "h" turns any prefix the
        // document used for it into "h:".
        if (uri != null && uri.length() > 0 && namespaces != null && namespaces.containsKey(uri)) {
            String prefix = namespaces.get(uri);
            return prefix == null ? localName : prefix + ":" + localName;
        }
        // The qName can be empty when the parser doesn't report prefixes, so the local name is
        // used then.
        return qName == null || qName.length() == 0 ? localName : qName;
    }

    private class StackHandler extends DefaultHandler {
        /** The open elements' serializers; null for an element that is skipped. */
        private final Deque<Serializer> open = new ArrayDeque<Serializer>();
        private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        private final Serializer root;

        StackHandler(Serializer root) {
            this.root = root;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The root serializer stands as the parent of the document element.
            Serializer parent = open.isEmpty() ? root : open.peek();
            Serializer child = null;
            BranchSerializer branch = parent instanceof BranchSerializer ? (BranchSerializer) parent : null;
            if (branch != null) {
                // Attributes go to the serializer in name order, not document order.
                SortedMap<String, String> attrs = new TreeMap<String, String>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    attrs.put(nameOf(attributes.getURI(i), attributes.getLocalName(i), attributes.getQName(i)),
                            attributes.getValue(i));
                }
                // createInstance may return null, and then the element is pushed as SKIPPED.
                child = branch.createInstance(nameOf(uri, localName, qName), attrs);
            }
            // Nothing inside a skipped element is asked for, since SKIPPED has no children.
            open.push(child == null ? SKIPPED : child);
            // Each element collects its own text. A child's text never goes into its parent's
            // buffer, but the parent's text around its children still joins into one string.
            texts.push(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside any element is dropped.
            if (!texts.isEmpty()) {
                texts.peek().append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            Serializer ser = open.pop();
            String text = texts.pop().toString();
            // Only leaf serializers get their text. The text of branches and skipped elements is
            // dropped.
            if (ser instanceof LeafSerializer) {
                ((LeafSerializer) ser).serialize(text);
            }
        }
    }

    /** Marks an element nobody asked for. */
    private static final Serializer SKIPPED = new Serializer() {
    };
}
