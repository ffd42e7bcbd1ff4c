package com.tordarel.server.utils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An {@link XMLStreamWriter} that automatically encloses strings containing specific characters (e.g. {@code '<', '&'}) in a CDATA section.
 * @see #containsSpecialChars(char[], int, int)
 *
 */
public class AutoCDataXmlStreamWriter extends DelegatingXmlStreamWriter {

	/**
	 * Only these three characters trigger CDATA; quotes and apostrophes are written as ordinary
	 * escaped text.
	 */
	private static final char[] specialChars = { '<', '>', '&' };
	
	public AutoCDataXmlStreamWriter(XMLStreamWriter delegate) {
		super(delegate);
	}

	@Override
	public void writeCharacters(String s) throws XMLStreamException {
		// The String overload calls needsCData while the array overload calls
		// containsSpecialChars, so an override of one check does not affect the other path.
		if (needsCData(s)) {
			delegate.writeCData(s);
		} else {
			super.writeCharacters(s);
		}
	}

	@Override
	public void writeCharacters(char[] ch, int start, int length) throws XMLStreamException {
		if (containsSpecialChars(ch, start, length)) {
			// The range is copied into a String because writeCData takes only a String; it goes
			// straight to the delegate and skips this class's own writeCData.
			delegate.writeCData(new String(ch, start, length));
		} else {
			super.writeCharacters(ch, start, length);
		}
	}

	protected boolean needsCData(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (hasSpecialChar(specialChars, s.charAt(i))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether a string formed by given {@code char} data contains a special character and therefore needs to be enclosed in a CDATA section.
	 * @param ch
	 * @param start
	 * @param length
	 * @return
	 */
	protected boolean containsSpecialChars(char[] ch, int start, int length) {
		// Only ch[start] through ch[start + length - 1] are checked, so characters outside the
		// slice never force CDATA.
		for (int i = start; i < start + length; ++i) {
			if (hasSpecialChar(specialChars, ch[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasSpecialChar(char[] specialChars, char c) {
		for (char specialChar : specialChars) {
			if (specialChar == c) {
				return true;
			}
		}
		
		return false;
	}
	
}
