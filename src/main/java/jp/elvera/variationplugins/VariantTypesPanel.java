/*
 * Shows a checkable, searchable list of variant types. setVariantTypes fills the table with
 * sorted, unique types, all checked. The toolbar check box sets every visible row, and the search
 * field hides rows whose type lacks the keyword. Any edit in the check column recomputes the
 * toolbar box's three-state display and notifies the registered change listeners.
 * getSelectedVariantTypes reads the checked types from the model, so rows hidden by the search are
 * included.
 */
package jp.elvera.variationplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import jp.elvera.framework.ui.DefaultTable;
import jp.elvera.framework.ui.IconCheckBox;
import jp.elvera.framework.ui.PlaceholderTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class VariantTypesPanel extends JPanel {
	private IconCheckBox checkAllCheckBox;
	private JTable variantTypeTable;
	private JScrollPane tableScrollPane;

	/**
	 * Package-visible because VariantTypeTableModel uses it to decide which cells are editable.
	 */
	final static int CHECK_COLUMN = 0;
	private final static int TYPE_COLUMN = 1;
	private final static String[] COLUMN_NAMES = { "", "Variant Types" };

	/**
	 * Each panel notifies only its own listeners of its check changes.
	 */
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	VariantTypesPanel() {
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		// set up the toolbar
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);

		// add a check all check box
		if (SystemUtils.IS_OS_WINDOWS) {
			toolBar.add(Box.createHorizontalStrut(8));
		} else {
			toolBar.add(Box.createHorizontalStrut(3));
		}
		checkAllCheckBox = new IconCheckBox();
		checkAllCheckBox.setToolTipText("Check All");
		checkAllCheckBox.addActionListener(event -> {
			// Uses the view row count, so only rows passing the search filter change. Each
			// setValueAt fires a model update, so listeners are notified once per changed row.
			if (variantTypeTable.getRowCount() <= 0) {
				return;
			}
			boolean checked = checkAllCheckBox.isSelected();

			final int rows = variantTypeTable.getRowCount();
			for (int i = 0; i < rows; i++) {
				variantTypeTable.setValueAt(checked, i, CHECK_COLUMN);
			}
		});
		toolBar.add(checkAllCheckBox);
		toolBar.addSeparator();

		// add a text field for search
		JTextField searchTextField = new PlaceholderTextField("Input keyword");
		toolBar.add(searchTextField);
		JButton findButton = new JButton(UIManager.getIcon("subio.findIcon"));
		findButton.setDisabledIcon(UIManager.getIcon("subio.findDisabledIcon"));
		toolBar.add(findButton);
		findButton.setToolTipText("Search");
		findButton.setBorderPainted(false);
		findButton.setFocusable(false);

		ActionListener searchAction = (ActionEvent event) -> {
			String input = searchTextField.getText();
			final TableRowSorter<?> sorter = (TableRowSorter<?>) variantTypeTable.getRowSorter();
			if (StringUtils.isNotBlank(input)) {
				// Pattern.quote makes the keyword literal, and (?i) ignores case. The filter
				// matches anywhere in the name, so "del" keeps a type named "Deletion". Blank
				// input removes the filter.
				sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(input), TYPE_COLUMN));
			} else {
				sorter.setRowFilter(null);
			}
			// After the visible rows change, the toolbar box must reflect only the rows still
			// shown.
			updateCheckAllState();
		};
		searchTextField.addActionListener(searchAction);
		findButton.addActionListener(searchAction);

		// add a table for variant types
		variantTypeTable = new DefaultTable(new VariantTypeTableModel(this));
		variantTypeTable.setShowVerticalLines(false);
		variantTypeTable.setShowHorizontalLines(false);
		variantTypeTable.getModel().addTableModelListener((TableModelEvent e) -> {
			// Only check-column updates pass this test. setDataVector fires a structure change
			// whose column is not CHECK_COLUMN, so refilling the table notifies no listeners.
			if ((e.getType() == TableModelEvent.UPDATE) && (e.getColumn() == CHECK_COLUMN)) {
				updateCheckAllState();
				fireChangeListeners();
			}
		});

		tableScrollPane = new JScrollPane(variantTypeTable);
		add(tableScrollPane);
		tableScrollPane.setPreferredSize(new Dimension(tableScrollPane.getPreferredSize().width, 200));

		// force white background for the table viewport
		final JViewport viewport = tableScrollPane.getViewport();
		viewport.setOpaque(true);
		viewport.setBackground(Color.WHITE);
	}

	public void setVariantTypes(Collection<String> types) {
		// The TreeSet removes duplicates and sorts the types; for example ["SNV", "DEL", "SNV"]
		// becomes two rows, DEL then SNV, both checked.
		final Object[][] tableRowData = types
				.stream()
				.collect(Collectors.toCollection(TreeSet::new))
				.stream()
				.map(type -> new Object[] { true, type })
				.toArray(Object[][]::new);
		((DefaultTableModel) variantTypeTable.getModel()).setDataVector(tableRowData, COLUMN_NAMES);
		// Column settings come after the data is set because a structure change can recreate the
		// table's columns.
		variantTypeTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		variantTypeTable.getColumnModel().getColumn(CHECK_COLUMN).setMaxWidth(32);
		tableScrollPane.getColumnHeader().setVisible(false);
		// Every new row starts checked, so the toolbar box starts fully selected.
		checkAllCheckBox.setSelected(true);
	}

	/**
	 * Reads the model rather than the view, so rows hidden by the search still count, in sorted
	 * type order.
	 */
	public List<String> getSelectedVariantTypes() {
		List<String> checkedTypes = new ArrayList<>();
		final TableModel model = variantTypeTable.getModel();
		final int rows = model.getRowCount();

		for (int i = 0; i < rows; i++) {
			if ((boolean) model.getValueAt(i, CHECK_COLUMN)) {
				checkedTypes.add((String) model.getValueAt(i, TYPE_COLUMN));
			}
		}
		return checkedTypes;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Counts checked rows among the visible rows only. For example, 2 of 5 checked gives selected
	 * and indeterminate, 5 of 5 gives selected, and 0 of 5 gives unselected. With no visible rows
	 * the count 0 equals the row count 0, so the box shows selected.
	 */
	private void updateCheckAllState() {
		final long checkedCount = IntStream.range(0, variantTypeTable.getRowCount())
				.filter(row -> (boolean) variantTypeTable.getValueAt(row, CHECK_COLUMN))
				.count();
		if (checkedCount == variantTypeTable.getRowCount()) {
			checkAllCheckBox.setSelected(true);
			checkAllCheckBox.setIndeterminate(false);
		} else if (checkedCount == 0) {
			checkAllCheckBox.setSelected(false);
			checkAllCheckBox.setIndeterminate(false);
		} else {
			checkAllCheckBox.setSelected(true);
			checkAllCheckBox.setIndeterminate(true);
		}
	}

	private void fireChangeListeners() {
		// Each listener receives its own event with this panel as the source.
		changeListeners.forEach(l -> l.stateChanged(new ChangeEvent(this)));
	}
}
