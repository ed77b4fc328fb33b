/*
 * Focus listener for the case-group value field that disables both export buttons of the given
 * panel whenever the field loses focus.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * 症例群の値の入力欄からフォーカスが外れたら、エクスポートボタンを無効化する.
 */
class CaseValueFocusListener extends FocusAdapter {

	final VariantFilterPanel panel;

	CaseValueFocusListener(VariantFilterPanel panel) {
		this.panel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {
		panel.setExportable(false);
	}

}
