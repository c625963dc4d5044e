/*
 * Reads a keys XML document with the platform SAX parser into a Keys object that holds an author
 * and a list of Key entries. parseKeys builds a fresh KeysHandler for each call and returns what
 * it collected. The handler creates the Keys in startDocument and opens a Key or Author on the
 * matching start tag. It buffers text in characters, and on each end tag trims that text and
 * copies it into whichever Key or Author is open. Key id, name and version come from attributes;
 * all other values come from child element text.
 */
package com.belbeza.lucid.mobile.app.io;

import com.belbeza.lucid.mobile.app.model.Author;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;
import com.belbeza.lucid.mobile.core.PlayerKey.MatchingType;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxKeysParser implements KeysParser {

	private static final String EMPTY_STRING = "";

	@Override
	public Keys parseKeys( InputStream input ) throws IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Both features are set before newSAXParser so the parser it builds does not fetch
		// external entities; a parser that rejects either feature still parses with its own
		// defaults.
		try {
			// Do not resolve external entities.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch (Exception ignored) {
			// Feature not supported by this parser.
		}
		try {

			KeysHandler handler = new KeysHandler();

			// Parse the keys document.
			SAXParser parser = factory.newSAXParser();
			parser.parse( input, handler );

			// Return the parsed keys data object.
			return handler.getKeys();
		}
		catch (Exception e) {
			// Everything is wrapped here, including SAXException, ParserConfigurationException and
			// the NumberFormatException from a missing or non-numeric id, version or matchingType,
			// so callers see only IOException.
			throw new IOException( e.getMessage(), e );
		}
	}

	/**
	 * State is valid for one document: inKey and inAuthor decide which end tags are stored, and
	 * currentKey and currentAuthor are the objects those tags fill.
	 */
	private static class KeysHandler extends DefaultHandler {

		private Keys keys;
		private boolean inAuthor = false;
		private boolean inKey = false;
		private Author currentAuthor;
		private Key currentKey;
		/**
		 * Holds the text since the last end tag, and is null when none has arrived. It is not
		 * cleared on start tags, so whitespace before a child tag is prepended to that child's
		 * text and removed only by the trim in endElement.
		 */
		private StringBuilder builder;

		public Keys getKeys() {
			return keys;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			keys = new Keys();
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
			super.startElement( uri, localName, qName, attributes );

			// A parser that is not namespace-aware may report an empty localName, so the qualified
			// name is used instead.
			String elemName = localName;
			if ( elemName.trim().equals( EMPTY_STRING ) ) {
				elemName = qName;
			}

			// Start of a key element, parse and add.
			if ( elemName.equals( "key" ) ) {

				// Get the key attributes.
				String id = attributes.getValue( "id" );
				String name = attributes.getValue( "name" );
				String version =  attributes.getValue( "version" );

				// Create the new key.
				this.currentKey = new Key();
				// Integer.valueOf throws NumberFormatException for a missing or non-numeric
				// attribute, which aborts the whole parse; the name attribute may be null.
				this.currentKey.setId( Integer.valueOf( id ) );
				this.currentKey.setName( name );
				this.currentKey.setVersion( Integer.valueOf( version ) );

				// Until the matching end tag, title, mediaPath and the other child elements below
				// are stored on this key; the same names outside a key are ignored.
				this.inKey = true;
			}
			else if ( elemName.equals( "author" ) ) {
				this.currentAuthor = new Author();
				this.inAuthor = true;
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException {
			super.endElement( uri, localName, qName );

			// Trim the whole text of the element, not each piece, so spaces inside it stay.
			if ( this.builder != null ) {
				this.builder = new StringBuilder( this.builder.toString().trim() );
			}

			String elemName = localName;
			if ( elemName.trim().equals( EMPTY_STRING ) ) {
				elemName = qName;
			}

			// The author is attached only when its element closes; a second author element
			// replaces the first.
			if ( elemName.equals( "author" ) && inAuthor ) {
				this.keys.setAuthor( this.currentAuthor );
				this.inAuthor = false;
			}
			else if ( elemName.equals( "name" ) && inAuthor ) {
				// name and uri are stored only inside author. Reading builder assumes the element
				// has text, since builder stays null for an empty element.
				currentAuthor.setName( builder.toString() );
			}
			else if ( elemName.equals( "uri" ) && inAuthor ) {
				currentAuthor.setUri( builder.toString() );
			}
			else if ( elemName.equals( "key" ) && inKey ) {
				keys.addKey( this.currentKey );
				inKey = false;
			}
			else if ( elemName.equals( "title" ) && inKey ) {
				currentKey.setTitle( builder.toString() );
			}
			else if ( elemName.equals( "mediaPath" ) && inKey ) {
				currentKey.setMediaPath( builder.toString() );
			}
			else if ( elemName.equals( "allowMisints" ) && inKey ) {
				// Boolean.valueOf gives true only for the text true, ignoring case; any other
				// text, such as yes or 1, stores false.
				currentKey.setAllowMisints( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "retainUncerts" ) && inKey ) {
				currentKey.setRetainUncerts( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "matchingType" ) && inKey ) {
				final String value = builder.toString();
				// Map "all" to 1 and "any" to 0.
				if ( "all".equalsIgnoreCase( value ) ) {
					this.currentKey.setMatchingType( MatchingType.ALL_STATES );
				}
				else if ( "any".equalsIgnoreCase( value ) ) {
					this.currentKey.setMatchingType( MatchingType.ANY_STATE );
				}
				else {
					// Numeric text goes through parseIntMatchingType; any other word throws
					// NumberFormatException and fails the parse.
					currentKey.setMatchingType( parseIntMatchingType( value ) );
				}
			}
			else if ( elemName.equals( "enableAbout" ) && inKey ) {
				currentKey.setEnableAbout( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableBest" ) && inKey ) {
				this.currentKey.setEnableBest( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableDifferences" ) && inKey ) {
				this.currentKey.setEnableDifferences( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableGlossary" ) && inKey ) {
				this.currentKey.setEnableGlossary( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableHowto" ) && inKey ) {
				this.currentKey.setEnableHowto( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableReporting" ) && inKey ) {
				this.currentKey.setEnableReporting( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "enableTutorial" ) && inKey ) {
				this.currentKey.setEnableTutorial( Boolean.valueOf( builder.toString() ) );
			}
			else if ( elemName.equals( "aboutPath" ) && inKey ) {
				this.currentKey.setAboutPath( builder.toString() );
			}
			else if ( elemName.equals( "glossaryPath" ) && inKey ) {
				this.currentKey.setGlossaryPath( builder.toString() );
			}
			else if ( elemName.equals( "howToPath" ) && inKey ) {
				this.currentKey.setHowToPath( builder.toString() );
			}
			else if ( elemName.equals( "tutorialPath" ) && inKey ) {
				this.currentKey.setTutorialPath( builder.toString() );
			}

			// Reset the string builder.
			this.builder = null;
		}

		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException {
			super.characters( ch, start, length );
			// SAX may deliver one element's text in several calls, so the builder is created on
			// the first piece and later pieces are appended to it.
			if ( this.builder == null ) {
				this.builder = new StringBuilder();
			}
			final String current = String.valueOf( ch, start, length );
			// Pieces are appended as they are; endElement trims the whole text, so "New " + "York"
			// stays "New York".
			this.builder.append( (current != null) ? current : EMPTY_STRING );
		}

		/** Parse an integer matching type: 1 stays 1, anything else becomes 0. */
		private int parseIntMatchingType( final String value ) {
			final Integer intValue = Integer.valueOf( value );
			// Compares the parsed number with the ALL_STATES constant, so only a number equal to
			// it maps to ALL_STATES; every other number, negatives included, maps to ANY_STATE.
			return (MatchingType.ALL_STATES != intValue.intValue()) ? MatchingType.ANY_STATE : MatchingType.ALL_STATES;
		}
	}

}
