/*
 * Fluent writer that streams XML through a SAX TransformerHandler, indented by four spaces and
 * with a UTF-8 declaration. An opened element is held as pending so attribute calls can still add
 * to its start tag. The next content, child or close call writes that tag and pushes its name onto
 * a stack of open elements. up, the scoped element and map methods, and close pop that stack to
 * write end tags. Each SAXException is rethrown as a RuntimeException.
 */
package com.cymelia.fondamentali;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLBuilder implements AutoCloseable {

    private final TransformerHandler th;
    /**
     * Elements whose start tag is written but whose end tag is not, innermost on top.
     */
    private final Stack<String> elements = new Stack<>();
    /**
     * Non-null only between element(name) and the next call that writes its start tag.
     */
    private String pendingElement = null;
    private final AttributesImpl atts = new AttributesImpl();

    public XMLBuilder(Writer writer) throws IOException {
        this(new StreamResult(new BufferedWriter(writer)));
    }

    public XMLBuilder(OutputStream outputStream) throws IOException {
        this(new StreamResult(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))));
    }

    /**
     * Calls startDocument at once, so the output begins on construction.
     */
    public XMLBuilder(StreamResult streamResult) throws IOException {
        try {
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
            // SAX2.0 ContentHandler.
            th = tf.newTransformerHandler();
            Transformer serializer = th.getTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            th.setResult(streamResult);
            th.startDocument();
        } catch (TransformerConfigurationException | SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the given handler without setting output properties or calling startDocument.
     */
    public XMLBuilder(TransformerHandler th) {
        this.th = th;
    }

    public XMLBuilder comment(String text) {
        try {
            emitPendingElement();
            th.comment(text.toCharArray(), 0, text.length());
            th.characters(System.lineSeparator().toCharArray(), 0, System.lineSeparator().length());
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only records the name. Example: element("a").attribute("id", 1).element("b", "x").up()
     * writes <a id="1"><b>x</b></a>. Here <a> is written when b is opened, b is closed inside
     * element(name, value), and the last up closes a.
     */
    public XMLBuilder element(String name) {
        try {
            emitPendingElement();
            pendingElement = name;
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLBuilder element(String name, Object value) {
        return element(name).value(value).up();
    }

    /**
     * Depth is recorded before name is pushed. After the consumer runs, everything above that
     * depth, name included, is closed, so the consumer need not call up.
     */
    public XMLBuilder element(String name, Consumer<XMLBuilder> runnable) {
        try {
            emitPendingElement();
            pendingElement = name;
            int depth = elements.size();
            try {
                runnable.accept(this);
                emitPendingElement();
                while (elements.size() > depth) {
                    th.endElement("", "", elements.pop());
                }
                return this;
            } catch (SAXException ex) {
                throw new RuntimeException(ex);
            }
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLBuilder text(String s) {
        try {
            emitPendingElement();
            th.characters(s.toCharArray(), 0, s.length());
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }

    }

    public XMLBuilder value(Object v) {
        // A null value is written as the text null.
        return text(Objects.toString(v));
    }

    public XMLBuilder attribute(String name, String formatString, Object... values) {
        return attribute(name, String.format(formatString, values));
    }

    public XMLBuilder attribute(String name, Object value) {
        // Attributes can be added only before the start tag is written, that is, after
        // element(name) and before any content or child.
        if (pendingElement == null) {
            throw new IllegalStateException("Element already emitted");
        }
        if (value != null) {
            atts.addAttribute("", "", name, "CDATA", value.toString());
        }
        return this;
    }

    public XMLBuilder up() {
        try {
            if (elements.empty()) {
                throw new IllegalStateException("Empty stack");
            }
            emitPendingElement();
            th.endElement("", "", elements.pop());
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    @FunctionalInterface
    public static interface ElementMapper<T> {
        void accept(T item, XMLBuilder builder) throws SAXException;

    }
    /**
     * After each item, closes whatever the mapper left open, so one item's elements never nest
     * inside the next.
     */
    public <T> XMLBuilder map(final Stream<T> stream, final ElementMapper<T> consumer) {
        try {
            emitPendingElement();
            int depth = elements.size();
            stream.forEach(item -> {
                try {
                    consumer.accept(item, this);
                    emitPendingElement();
                    while (elements.size() > depth) {
                        th.endElement("", "", elements.pop());
                    }
                } catch (SAXException ex) {
                    throw new RuntimeException(ex);
                }
            });
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Like map, but opens an element called name before each item, so each item gets its own
     * wrapper.
     */
    public <T> XMLBuilder element(final String name, final Stream<T> stream, final ElementMapper<T> consumer) {
        try {
            emitPendingElement();
            int depth = elements.size();
            stream.forEach(item -> {
                try {
                    XMLBuilder.this
                        .element(name);
                    consumer.accept(item, XMLBuilder.this);
                    emitPendingElement();
                    while (elements.size() > depth) {
                        th.endElement("", "", elements.pop());
                    }
                } catch (SAXException ex) {
                    throw new RuntimeException(ex);
                }
            });
            return this;
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        try {
            emitPendingElement();
            while (!elements.isEmpty()) {
                th.endElement("", "", elements.pop());
            }
            th.endDocument();
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The shared attribute list is cleared right after the start tag so the next element starts
     * empty.
     */
    private void emitPendingElement() throws SAXException {
        if (pendingElement != null) {
            th.startElement("", "", pendingElement, atts);
            atts.clear();
            elements.add(pendingElement);
            pendingElement = null;
        }
    }

}
