package com.belbeza.mobile.denali_species.tutorial.io;

import com.belbeza.mobile.denali_species.tutorial.model.Tutorial;
import com.belbeza.mobile.denali_species.tutorial.model.TutorialStep;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a tutorial file of the form
 * <pre>
 * &lt;tutorial basePath="denali/tutorial"&gt;
 *     &lt;step title="Welcome" path="step1.htm"/&gt;
 * &lt;/tutorial&gt;
 * </pre>
 * Steps keep their document order.
 */
public class TutorialParser {

    private static final String EMPTY_STRING = "";

    public TutorialParser() {
        super();
    }

    public Tutorial parse(InputStream input) throws IOException {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Do not resolve external entities.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both features share one try, so if the first throws, the second is never set.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // Feature not supported by this parser.
        }
        // Any failure, including one from newSAXParser, reaches the caller as an IOException.
        try {
            TutorialHandler handler = new TutorialHandler();

            SAXParser parser = factory.newSAXParser();
            parser.parse(input, handler);

            // Null when the document has no tutorial element.
            return handler.getTutorial();
        } catch (Exception e) {
            // Parse errors reach the caller as an IOException that wraps the original cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A step outside a tutorial element, or before it, is ignored.
     */
    private static class TutorialHandler extends DefaultHandler {

        /**
         * Stays null until a tutorial element starts.
         */
        private Tutorial tutorial;

        public Tutorial getTutorial() {
            return tutorial;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Without namespace awareness localName may be empty, so qName supplies the element
            // name instead.
            String elemName = localName;
            // A localName of whitespace only also counts as empty.
            if (elemName.trim().equals(EMPTY_STRING)) {
                elemName = qName;
            }

            // A second tutorial element replaces the first, dropping the steps it had.
            if (elemName.equals("tutorial")) {
                // getValue returns null for a missing attribute, so the base path may be null.
                tutorial = new Tutorial(attributes.getValue("basePath"));
            } else if (elemName.equals("step") && (tutorial != null)) {
                // Title and path may each be null if the step lacks that attribute.
                tutorial.addStep(new TutorialStep(attributes.getValue("title"), attributes.getValue("path")));
            }
        }
    }
}
