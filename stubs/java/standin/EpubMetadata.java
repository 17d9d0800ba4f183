package standin;

import com.draratro.jp.DrmManager.MetadataElement;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Part of the native DRM library stand-in (stubs/native/DrmManager.c): the metadata parser of a
 * plain EPUB. The native MetadataParser functions hand their work to this class. It reads the
 * package document named by META-INF/container.xml and gives its metadata as elements named as the
 * app asks for them (dc:title with its file-as, rendition:layout, epub:version,
 * epub:page-progress-direction, epub:spineXml, epub:cover-image). Protected content
 * (encryption.xml or rights.xml) is not read.
 */
public final class EpubMetadata {

    private static final String DC = "http://purl.org/dc/elements/1.1/";

    private EpubMetadata() {
    }

    /** The metadata elements of a plain EPUB; null when the file is protected or can't be read. */
    public static MetadataElement[] read(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            if (zip.getEntry("META-INF/encryption.xml") != null || zip.getEntry("META-INF/rights.xml") != null) {
                return null;
            }
            Element rootfile = first(parse(zip, "META-INF/container.xml").getDocumentElement(), "rootfile");
            String opfPath = rootfile.getAttribute("full-path");
            Element pkg = parse(zip, opfPath).getDocumentElement();
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

            List<MetadataElement> elements = new ArrayList<>();
            elements.add(new MetadataElement("epub:version", pkg.getAttribute("version"), null));
            Element metadata = first(pkg, "metadata");
            Map<String, List<MetadataElement>> refinements = new HashMap<>();
            String coverId = null;
            for (Element meta : children(metadata)) {
                String refines = meta.getAttribute("refines");
                if ("meta".equals(meta.getLocalName()) && refines.startsWith("#")) {
                    refinements.computeIfAbsent(refines.substring(1), k -> new ArrayList<>())
                            .add(new MetadataElement(meta.getAttribute("property"), text(meta), null));
                }
            }
            for (Element meta : children(metadata)) {
                if (DC.equals(meta.getNamespaceURI())) {
                    List<MetadataElement> attributes = attributes(meta);
                    attributes.addAll(refinements.getOrDefault(meta.getAttribute("id"), new ArrayList<>()));
                    elements.add(new MetadataElement("dc:" + meta.getLocalName(), text(meta),
                            attributes.toArray(new MetadataElement[0])));
                } else if (!"meta".equals(meta.getLocalName()) || !meta.getAttribute("refines").isEmpty()) {
                    continue;
                } else if (!meta.getAttribute("property").isEmpty()) {
                    elements.add(new MetadataElement(meta.getAttribute("property"), text(meta), null));
                } else if (!meta.getAttribute("name").isEmpty()) {
                    elements.add(new MetadataElement(meta.getAttribute("name"), meta.getAttribute("content"), null));
                    if ("cover".equals(meta.getAttribute("name"))) {
                        coverId = meta.getAttribute("content");
                    }
                }
            }

            Element spine = first(pkg, "spine");
            if (spine != null) {
                if (spine.hasAttribute("page-progress-direction")) {
                    elements.add(new MetadataElement("epub:page-progress-direction",
                            spine.getAttribute("page-progress-direction"), null));
                }
                StringWriter xml = new StringWriter();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(spine), new StreamResult(xml));
                elements.add(new MetadataElement("epub:spineXml", xml.toString(), null));
            }

            for (Element item : children(first(pkg, "manifest"))) {
                boolean cover = (" " + item.getAttribute("properties") + " ").contains(" cover-image ")
                        || item.getAttribute("id").equals(coverId);
                ZipEntry entry = zip.getEntry(base + item.getAttribute("href"));
                if (cover && entry != null) {
                    elements.add(new MetadataElement("epub:cover-image", bytes(zip, entry), null));
                    break;
                }
            }
            return elements.toArray(new MetadataElement[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /** The elements of the given name, or null when there are none. */
    public static MetadataElement[] byProperty(MetadataElement[] all, String property) {
        List<MetadataElement> found = new ArrayList<>();
        for (MetadataElement element : all) {
            if (element.mName.equals(property)) {
                found.add(element);
            }
        }
        return found.isEmpty() ? null : found.toArray(new MetadataElement[0]);
    }

    private static Document parse(ZipFile zip, String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element first(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (localName.equals(n.getLocalName())) {
                    return (Element) n;
                }
                Element inner = first((Element) n, localName);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element.getTextContent().trim();
    }

    private static List<MetadataElement> attributes(Element element) {
        List<MetadataElement> list = new ArrayList<>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                list.add(new MetadataElement(a.getLocalName(), a.getNodeValue(), null));
            }
        }
        return list;
    }

    private static byte[] bytes(ZipFile zip, ZipEntry entry) throws Exception {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
