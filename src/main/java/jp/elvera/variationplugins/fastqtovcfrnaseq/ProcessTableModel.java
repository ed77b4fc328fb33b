/*
 * Read-only table model for the intermediate-output table, holding the owning panel and reporting
 * each column's type from the value in the first row, so the table can choose a renderer per
 * column.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import jp.elvera.framework.ui.UneditableTableModel;
import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;

/** 中間成果物を表示するJTableのモデルをカスタマイズするクラス */
class ProcessTableModel extends UneditableTableModel {

    final FastqToVcfRnaSeqPanel panel;

    /**
     * JTableのモデルの作成
     *
     * @param data JTableに表示する成果物が列挙されたテーブル
     * @param columnNames JTableの各カラムの名前リスト
     */
    ProcessTableModel(final FastqToVcfRnaSeqPanel panel, final Object[][] data, final Object[] columnNames) {
        super(data, columnNames);
        this.panel = panel;
    }

    /**
     * 先頭行の値から列のクラスを返す
     *
     * @param columnIndex 作業結果が表示されるJTableの列のインデックス
     * @return 先頭行の値のクラス。行が無いか値が null の場合は Object
     */
    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        // With zero rows there is no sample value, so Object is used; a Boolean in row 0 gives
        // Boolean.class, and that class stands for the whole column whatever later rows hold.
        if (this.getRowCount() > 0) {
            final Object value = this.getValueAt(0, columnIndex);
            return value == null ? Object.class : value.getClass();
        }
        return Object.class;
    }
}
