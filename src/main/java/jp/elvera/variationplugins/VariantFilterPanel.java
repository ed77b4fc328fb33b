/*
 * Swing panel holding the filter step of the exon aggregation: a variant-type selector with its
 * own Filter button at the top, control and case population filters each with a sign, a percentage
 * field and a histogram in the middle, and Back, Export and Cancel buttons at the bottom. The
 * owner feeds data in through the setters and reacts through the add...Listener methods; the panel
 * itself only redraws the histogram bands from its population Filter button. Any change to a
 * filter input disables both export buttons, and nothing inside this panel turns them back on.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.elvera.framework.ui.FloatDocument;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * バリエーションフィルタ用のパネル
 */
public class VariantFilterPanel extends JPanel {

	/** ヒストグラムのビン数 */
	public static final int HISTOGRAM_BIN_SIZE = 20;

	private VariantTypesPanel aggregateVariantSelectionPanel;

	private HistogramPanel controlGroupHistogram;

	private HistogramPanel caseGroupHistogram;

	private JButton filterVariationButton;

	private JLabel filterVariationResultLabel;

	private JButton filterPopulationButton;

	private JLabel filterPopulationResultLabel;

	private JButton backButton;

	private JButton exportTableButton;

	private JButton exportBedButton;

	private JButton cancelButton;

	/**
	 * Comparison signs offered by both combo boxes; HistogramPanel shades below the value only for
	 * "<" and above it for the other sign.
	 */
	private static final String[] FILTER_SIGNS = {"\u2267", "<"};

	private JComboBox<String> controlFilterComboBox;

	private JTextField controlFilterValueField;

	private JComboBox<String> caseFilterComboBox;

	private JTextField caseFilterValueField;

	/**
	 *  コンストラクタ. レイアウトの構築を行う.
	 */
	public VariantFilterPanel() {
		buildLayout();
	}

	/**
		パネルのレイアウトを構築します.
	*/
	private void buildLayout() {

		// BorderLayout puts the variation filter at NORTH, the population filter in CENTER (the
		// default for add without a constraint), and the action buttons at SOUTH.
		setLayout(new BorderLayout());

		JPanel variationFilterPanel = new JPanel();
		add(variationFilterPanel, BorderLayout.NORTH);
		variationFilterPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 0, 5, 0), BorderFactory.createTitledBorder("Variation Filter")));
		variationFilterPanel.setLayout(new BorderLayout());

		aggregateVariantSelectionPanel = new VariantTypesPanel();
		variationFilterPanel.add(aggregateVariantSelectionPanel);
		// Changing the chosen variant types invalidates the last filter result, so exporting is
		// disabled until the owner re-enables it.
		aggregateVariantSelectionPanel.addChangeListener(e -> setExportable(false));

		JPanel variationButtonRow = new JPanel();
		variationButtonRow.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		variationButtonRow.setLayout(new BoxLayout(variationButtonRow, BoxLayout.X_AXIS));
		variationFilterPanel.add(variationButtonRow, BorderLayout.SOUTH);

		filterVariationButton = new JButton("Filter");
		variationButtonRow.add(filterVariationButton);

		variationButtonRow.add(Box.createHorizontalStrut(5));

		filterVariationResultLabel = new JLabel();
		variationButtonRow.add(filterVariationResultLabel);

		variationButtonRow.add(Box.createHorizontalGlue());

		JPanel populationFilterPanel = new JPanel();
		add(populationFilterPanel);
		populationFilterPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 0, 5, 0), BorderFactory.createTitledBorder("Population Filter")));
		populationFilterPanel.setLayout(new BoxLayout(populationFilterPanel, BoxLayout.Y_AXIS));

		populationFilterPanel.add(Box.createVerticalStrut(5));

		JPanel controlGroupRow = new JPanel();
		controlGroupRow.setAlignmentX(LEFT_ALIGNMENT);
		controlGroupRow.setLayout(new BoxLayout(controlGroupRow, BoxLayout.X_AXIS));
		populationFilterPanel.add(controlGroupRow);

		controlGroupRow.add(new JLabel("Control Group:"));
		controlGroupRow.add(Box.createHorizontalStrut(3));

		controlFilterComboBox = new JComboBox<>(FILTER_SIGNS);
		controlGroupRow.add(controlFilterComboBox);
		// The control group defaults to "<" with 10, i.e. below 10% of samples.
		controlFilterComboBox.setSelectedItem("<");
		controlFilterComboBox.addActionListener(e -> setExportable(false));
		controlFilterComboBox.setMaximumSize(controlFilterComboBox.getPreferredSize());
		controlGroupRow.add(Box.createHorizontalStrut(3));

		controlFilterValueField = new JTextField(5);
		controlGroupRow.add(controlFilterValueField);
		controlFilterValueField.setHorizontalAlignment(JTextField.RIGHT);
		// The document is replaced before the default text is set; text set first would be lost
		// along with the old document.
		controlFilterValueField.setDocument(new FloatDocument());
		controlFilterValueField.setText("10");
		// Pressing Enter here, and leaving the field via the focus listener, both disable
		// exporting, since the typed value may differ from the last applied filter.
		controlFilterValueField.addActionListener(e -> setExportable(false));
		controlFilterValueField.addFocusListener(new ControlValueFocusListener(this));
		// Capping the maximum at the preferred size stops the X-axis BoxLayout from stretching the
		// field and combo box to fill the row.
		controlFilterValueField.setMaximumSize(controlFilterValueField.getPreferredSize());

		controlGroupRow.add(new JLabel("% Samples"));
		controlGroupRow.add(Box.createHorizontalGlue());

		controlGroupHistogram = new HistogramPanel();
		controlGroupHistogram.setAlignmentX(LEFT_ALIGNMENT);
		Dimension size = controlGroupHistogram.getPreferredSize();
		// Only the height is fixed at 100 pixels; the width keeps its computed preferred value.
		controlGroupHistogram.setPreferredSize(new Dimension(size.width, 100));
		populationFilterPanel.add(controlGroupHistogram);

		// Draws the initial band from the defaults before any counts arrive; HistogramPanel reads
		// the sign while painting, so this call must precede the first setCounts.
		controlGroupHistogram.setFilter((String)controlFilterComboBox.getSelectedItem(), getControlFilterValue());

		populationFilterPanel.add(Box.createVerticalStrut(20));

		JPanel caseGroupRow = new JPanel();
		caseGroupRow.setAlignmentX(LEFT_ALIGNMENT);
		caseGroupRow.setLayout(new BoxLayout(caseGroupRow, BoxLayout.X_AXIS));
		populationFilterPanel.add(caseGroupRow);

		JLabel label = new JLabel("Case Group:");
		label.setAlignmentX(LEFT_ALIGNMENT);
		caseGroupRow.add(label);
		caseGroupRow.add(Box.createHorizontalStrut(3));

		caseFilterComboBox = new JComboBox<>(FILTER_SIGNS);
		caseGroupRow.add(caseFilterComboBox);
		caseFilterComboBox.setSelectedItem("\u2267");
		caseFilterComboBox.addActionListener(e -> setExportable(false));
		caseFilterComboBox.setMaximumSize(caseFilterComboBox.getPreferredSize());
		caseGroupRow.add(Box.createHorizontalStrut(3));

		caseFilterValueField = new JTextField(5);
		caseFilterValueField.setHorizontalAlignment(JTextField.RIGHT);
		caseGroupRow.add(caseFilterValueField);
		caseFilterValueField.setDocument(new FloatDocument());
		// The case group defaults to the other sign with 50, shading from 50% upward.
		caseFilterValueField.setText("50");
		caseFilterValueField.addActionListener(e -> setExportable(false));
		caseFilterValueField.addFocusListener(new CaseValueFocusListener(this));
		caseFilterValueField.setMaximumSize(caseFilterValueField.getPreferredSize());

		caseGroupRow.add(new JLabel("% Samples"));
		caseGroupRow.add(Box.createHorizontalGlue());

		caseGroupHistogram = new HistogramPanel();
		caseGroupHistogram.setAlignmentX(LEFT_ALIGNMENT);
		size = caseGroupHistogram.getPreferredSize();
		caseGroupHistogram.setPreferredSize(new Dimension(size.width, 100));
		populationFilterPanel.add(caseGroupHistogram);

		caseGroupHistogram.setFilter((String)caseFilterComboBox.getSelectedItem(), getCaseFilterValue());

		populationFilterPanel.add(Box.createVerticalStrut(10));

		JPanel populationButtonPanel = new JPanel();
		populationButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		populationButtonPanel.setLayout(new BoxLayout(populationButtonPanel, BoxLayout.X_AXIS));
		populationFilterPanel.add(populationButtonPanel);

		filterPopulationButton = new JButton("Filter");
		// This built-in listener only moves the histogram bands to the current signs and values;
		// the actual population filtering is left to listeners added through
		// addFilterPopulationButtonActionListener.
		filterPopulationButton.addActionListener(evt -> {
			controlGroupHistogram.setFilter((String)controlFilterComboBox.getSelectedItem(), getControlFilterValue());
			caseGroupHistogram.setFilter((String)caseFilterComboBox.getSelectedItem(), getCaseFilterValue());
		});
		populationButtonPanel.add(filterPopulationButton);

		populationButtonPanel.add(Box.createHorizontalStrut(5));

		filterPopulationResultLabel = new JLabel();
		populationButtonPanel.add(filterPopulationResultLabel);

		populationButtonPanel.add(Box.createHorizontalGlue());

		populationFilterPanel.add(Box.createVerticalStrut(5));

		int buttonGap = 0;
		// Windows gets a 5-pixel gap between the bottom buttons; other systems get none.
		if (SystemUtils.IS_OS_WINDOWS) {
			buttonGap = 5;
		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
		add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonPanel.add(Box.createHorizontalGlue());

		backButton = new JButton("< Back");
		buttonPanel.add(backButton);

		buttonPanel.add(Box.createHorizontalStrut(buttonGap));

		exportTableButton = new JButton("Export Table");
		buttonPanel.add(exportTableButton);

		buttonPanel.add(Box.createHorizontalStrut(buttonGap));

		exportBedButton = new JButton("Export BED");
		buttonPanel.add(exportBedButton);

		buttonPanel.add(Box.createHorizontalStrut(buttonGap));

		cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
	}

	/**
	 * コントロール群のヒストグラムに反映するデータをセットします.
	 * @param counts コントロール群のビンごとのカウント
	 * @param maxCount 最も高いカウント
	 */
	public void setControlGroupHistogramData(int[] counts, int maxCount) {
		// counts must hold exactly HISTOGRAM_BIN_SIZE entries, or HistogramPanel's check throws an
		// IllegalArgumentException.
		controlGroupHistogram.setCounts(counts, maxCount);
	}

	/**
	 * 症例群のヒストグラムに反映するデータをセットします.
	 * @param counts 症例群のビンごとのカウント
	 * @param maxCount 最も高いカウント
	 */
	public void setCaseGroupHistogramData(int[] counts, int maxCount) {
		caseGroupHistogram.setCounts(counts, maxCount);
	}

	/**
	 * 表示するバリエーションの種類を設定します.
	 * @param variantTypes バリエーションの種類
	 */
	public void setVariantTypes(Collection<String> variantTypes) {
		aggregateVariantSelectionPanel.setVariantTypes(variantTypes);
	}

	/**
	 * ユーザーが選択したバリエーションの種類を取得します.
	 * @return ユーザーが選択したバリエーションの種類
	 */
	public List<String> getSelectedVariantTypes() {
		return aggregateVariantSelectionPanel.getSelectedVariantTypes();
	}

	/**
	 * ユーザーが選択したコントロール群のフィルタの大小記号を取得します.
	 * @return フィルタの大小記号
	 */
	public String getControlFilterSign() {
		// Returns the sign string exactly as listed in FILTER_SIGNS, since the combo box is not
		// editable.
		return (String)controlFilterComboBox.getSelectedItem();
	}

	/**
	 * ユーザーが入力したコントロール群のフィルタ値を取得します.
	 * @return フィルタ値(0%～100%)。数値でなければNaN
	 */
	public float getControlFilterValue() {
		String text = controlFilterValueField.getText();
		// Empty or non-numeric text yields NaN instead of an exception, which the histogram shows
		// as a fully shaded plot.
		if (! NumberUtils.isCreatable(text)) {
			return Float.NaN;
		}
		return Float.parseFloat(text);
	}

	/**
	 * ユーザーが選択した症例群のフィルタの大小記号を取得します.
	 * @return フィルタの大小記号
	 */
	public String getCaseFilterSign() {
		return (String)caseFilterComboBox.getSelectedItem();
	}

	/**
	 * ユーザーが入力した症例群のフィルタ値を取得します.
	 * @return フィルタ値(0%～100%)。数値でなければNaN
	 */
	public float getCaseFilterValue() {
		String text = caseFilterValueField.getText();
		// Same parsing rule as the control value.
		if (! NumberUtils.isCreatable(text)) {
			return Float.NaN;
		}
		return Float.parseFloat(text);
	}

	/**
	 * Variation Filterの「Filter」ボタンの横に表示するメッセージを設定します.
	 * @param text メッセージ
	 */
	public void setFilterVariationResult(String text) {
		filterVariationResultLabel.setText(text);
	}

	/**
	 * Population Filterの「Filter」ボタンの横に表示するメッセージを設定します.
	 * @param text メッセージ
	 */
	public void setFilterPopulationResult(String text) {
		filterPopulationResultLabel.setText(text);
	}

	/**
	 * 「Export」ボタンの有効・無効を切り替えます.
	 * @param exportable true:有効, false:無効
	 */
	public void setExportable(boolean exportable) {
		// Both export buttons always switch together; inside this panel they are only ever
		// switched off.
		exportTableButton.setEnabled(exportable);
		exportBedButton.setEnabled(exportable);
	}

	/**
	 * Variation Filterの「Filter」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addFilterVariationButtonActionListener(ActionListener l) {
		// The panel attaches no listener of its own to this button, so the Variation Filter does
		// nothing until the owner adds one.
		filterVariationButton.addActionListener(l);
	}

	/**
	 * Population Filterの「Filter」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addFilterPopulationButtonActionListener(ActionListener l) {
		// Runs alongside the panel's own listener that updates the histogram bands.
		filterPopulationButton.addActionListener(l);
	}

	/**
	 * 「< Back」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addBackButtonActionListener(ActionListener l) {
		backButton.addActionListener(l);
	}

	/**
	 * 「Export Table」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addExportTableButtonActionListener(ActionListener l) {
		exportTableButton.addActionListener(l);
	}

	/**
	 * 「Export BED」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addExportBedButtonActionListener(ActionListener l) {
		exportBedButton.addActionListener(l);
	}

	/**
	 * 「Cancel」ボタンにアクションリスナーを追加します.
	 * @param l アクションリスナー
	 */
	public void addCancelButtonActionListener(ActionListener l) {
		cancelButton.addActionListener(l);
	}

	/**
	 * 頻度に対応するヒストグラムのインデックスを計算します.
	 * @param freq 頻度(0.0～100.0)
	 * @return インデックス(0～19)
	 */
	public static int histogramIndex(double freq) {
		// The cast applies to freq before dividing, so this is integer division of the truncated
		// value: 37.9 becomes 37 and then bin 7. 100.0 would give 20, so it is clamped into the
		// last bin, which therefore covers 95 up to and including 100.
		int index = (int) freq / 5;
		if (index >= HISTOGRAM_BIN_SIZE) {
			return HISTOGRAM_BIN_SIZE - 1;
		}
		return index;
	}
}
