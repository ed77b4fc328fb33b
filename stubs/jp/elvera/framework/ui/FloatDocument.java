// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that only takes text forming a decimal number: an optional sign, digits and at most
 * one point.
 */
public class FloatDocument extends PlainDocument {

	public FloatDocument() {
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text == null)
			return;
		String current = getText(0, getLength());
		String result = current.substring(0, offset) + text + current.substring(offset);
		if (result.matches("[+-]?\\d*\\.?\\d*"))
			super.insertString(offset, text, attributes);
	}
}
