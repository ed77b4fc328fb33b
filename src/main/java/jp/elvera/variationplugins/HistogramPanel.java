/*
 * Panel that draws a 20-bin frequency histogram with a translucent band marking the range a
 * population filter selects. setCounts and setFilter store their values and repaint;
 * paintComponent scales bars to the tallest count, shades the band and labels the axis in percent.
 * setFilter must have been called before counts are painted, since the sign is read unless the
 * value is NaN.
 */
package jp.elvera.variationplugins;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

/**
 * ヒストグラムを表示するためのJPanel.
 */
class HistogramPanel extends JPanel {

	private static final Color GRID_COLOR = new Color(0x99, 0x99, 0x99);

	private static final Color FILTER_COLOR = new Color(240, 30, 220, 100);

	//ヒストグラムのデータ
	private int[] counts;

	//countsの中の最大値
	private int maxCount;

	//フィルタの大小記号
	private String filterSign;

	//フィルタ値(0%～100%)
	private float filterValue;

	/**
	 * 集計するデータをセットします.
	 * @param counts 集計するデータ
	 * @param maxCount countsの中の最大値
	 */
	public void setCounts(int[] counts, int maxCount) {
		// Any length other than the bin count is rejected, so each index maps to one equal-width
		// slot.
		Validate.isTrue(counts.length == VariantFilterPanel.HISTOGRAM_BIN_SIZE, "The length of counts must be %d", VariantFilterPanel.HISTOGRAM_BIN_SIZE);
		this.counts = counts;
		this.maxCount = maxCount;
		repaint();
	}

	/**
	 * フィルタをセットします.
	 * @param filterSign フィルタの大小記号
	 * @param filterValue フィルタ値(0%～100%)
	 */
	public void setFilter(String filterSign, float filterValue) {
		this.filterSign = filterSign;
		this.filterValue = filterValue;
		repaint();
	}

	/* (非 Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (ArrayUtils.isEmpty(counts)) {
			return;
		}

		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (isEnabled()) {
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// 項目の幅
			float width = (float) getWidth() / VariantFilterPanel.HISTOGRAM_BIN_SIZE;

			// グラフ本体の高さ(最下段の目盛のぶんだけ高さを差し引く)
			final int TICK_HEIGHT = 20;
			// The bottom 20 pixels hold ticks and labels, so a 100-pixel panel gets an 80-pixel
			// plot.
			float realHeight = getHeight() - TICK_HEIGHT;

			g2.setPaint(GRID_COLOR);
			// 棒グラフ
			for (int i = 0; i < counts.length; i++) {
				// With maxCount 10 and realHeight 80, a count of 5 gives a bar 40 pixels tall,
				// drawn upward from the axis.
				float h = (float) counts[i] / maxCount * realHeight;
				g2.fill(new Rectangle2D.Float(i * width, realHeight - h, width, h));
			}

			// フィルタ
			g2.setPaint(FILTER_COLOR);
			// NaN (non-numeric input) shades the whole plot; "<" shades from the left edge to the
			// value's share of the width, and any other sign shades from there to the right edge,
			// e.g. 10 on a 400-pixel panel splits at x = 40.
			if (Float.isNaN(filterValue)) {
				g2.fill(new Rectangle2D.Float(0, 0, getWidth(), realHeight));
			} else if (filterSign.equals("<")) {
				g2.fill(new Rectangle2D.Float(0, 0, getWidth() * filterValue / 100, realHeight));
			} else {
				float x0 = getWidth() * filterValue / 100;
				g2.fill(new Rectangle2D.Float(x0, 0, getWidth() - x0, realHeight));
			}

			// 目盛
			Font font = g.getFont();
			final float FONT_SCALE = 0.80f;
			g2.setFont(font.deriveFont(font.getSize() * FONT_SCALE));
			g2.setColor(Color.black);
			for (int i = 0; i < counts.length; i++) {
				// 目盛線
				g2.draw(new Line2D.Float(i * width, realHeight - 2, i * width, realHeight + 5));
				// 目盛ラベル
				if (i % 2 == 0) {
					// Every other tick is labelled i*5, giving 0, 10, ..., 90.
					g2.drawString(String.valueOf(i * 5), i * width + 2, realHeight + 11);
				}
			}
			// 横軸
			g2.draw(new Line2D.Float(0, realHeight, getWidth(), realHeight));
		} else {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
	}

}
