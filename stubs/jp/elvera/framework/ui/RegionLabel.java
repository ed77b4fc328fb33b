// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import jp.elvera.framework.model.BedFiles;
import jp.elvera.framework.model.IRegion;

/**
 * Shows a region list and takes one dropped on it: a region list dragged from the host
 * ({@link #REGION_FLAVOR}) or a BED file. A change fires "regionLabel.region".
 */
public class RegionLabel extends JLabel {
	private static final Logger LOGGER = Logger.getLogger(RegionLabel.class.getName());

	/** The flavor of a region list dragged within the application. */
	public static final DataFlavor REGION_FLAVOR = new DataFlavor(IRegion.class, "Region List");

	private IRegion region;
	private String placeholder = "";

	public RegionLabel() {
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		setTransferHandler(new RegionDropHandler());
		refresh();
	}

	/**
	 * Sets the hint shown while no region list is set.
	 */
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		refresh();
	}

	public IRegion getRegion() {
		return region;
	}

	public void setRegion(IRegion region) {
		IRegion old = this.region;
		this.region = region;
		refresh();
		firePropertyChange("regionLabel.region", old, region);
	}

	private void refresh() {
		if (region == null) {
			setText(placeholder);
			setForeground(UIManager.getColor("textInactiveText"));
		} else {
			setText(String.format("%s (%d entries)", region.getName(), region.getEntries().length));
			setForeground(UIManager.getColor("Label.foreground"));
		}
	}

	private final class RegionDropHandler extends TransferHandler {

		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			return support.isDataFlavorSupported(REGION_FLAVOR)
					|| support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try {
				if (support.isDataFlavorSupported(REGION_FLAVOR)) {
					setRegion((IRegion) support.getTransferable().getTransferData(REGION_FLAVOR));
					return true;
				}
				if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					if (!files.isEmpty() && files.get(0) instanceof File file && file.isFile()) {
						setRegion(BedFiles.readRegion(file.toPath()));
						return true;
					}
				}
			} catch (UnsupportedFlavorException | IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cannot take the dropped region list", e);
			}
			return false;
		}
	}
}
