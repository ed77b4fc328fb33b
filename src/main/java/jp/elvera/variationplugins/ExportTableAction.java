/*
 * Exports the per-exon table. It first repeats the genome and readability checks that aggregation
 * uses. It then makes sure an output directory named aggregate_per_exon(<target ID>) exists inside
 * the VCF directory and is writable. Finally it runs an AggregateExporter with the control and
 * case files kept separate, the target ID, the selected variant types and that directory, after
 * showing the frame's mouse interceptor.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.text.WordUtils;

class ExportTableAction extends AbstractAction {

  final AggregateVariantsFrame frame;

  public ExportTableAction(AggregateVariantsFrame frame) {
    super("Export Table");
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement() == null) {
      JOptionPane.showMessageDialog(SubioPlatform.getInstance().getMainFrame(),
          "No Genome is loaded.", "Aggregate Variants per Exon",
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    final var controlFileModel = (FileListModel) frame.controlGroupList.getModel();
    final var caseFileModel = (FileListModel) frame.caseGroupList.getModel();
    File[] controlFiles = controlFileModel.elements();
    File[] caseFiles = caseFileModel.elements();

    if (!frame.isReadableFiles(controlFiles) || !frame.isReadableFiles(caseFiles))
      return;

    List<String> selectedVariantTypes = frame.aggregateVariantSelectionPanel.getSelectedVariantTypes();
    // E.g. directory /data/vcf and target NM_000546 give /data/vcf/aggregate_per_exon(NM_000546).
    final var exportPath = Path.of(frame.directoryField.getText(),
        String.format("aggregate_per_exon(%s)", frame.targetIDField.getText())).toFile();
    if (exportPath.exists()) {
      // An existing path is reused if it is writable; it is not emptied first.
      if (!Files.isWritable(exportPath.toPath())) {
        JOptionPane.showMessageDialog(
            frame,
            WordUtils.wrap(String.format("%s is not writable.", exportPath.toString()), 40, "\n", true),
            frame.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
    } else {
      try {
        // createDirectory makes only the last level and fails if the parent is missing; any
        // failure is shown and ends the action.
        Files.createDirectory(exportPath.toPath());
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(
            frame,
            WordUtils.wrap(String.format("Cannot create directory: %s", exportPath.toString()), 40, "\n", true),
            frame.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;

      }
    }
    final var worker = new AggregateExporter(frame,
        controlFiles,
        caseFiles,
        frame.targetIDField.getText(),
        selectedVariantTypes,
        exportPath);

    FrameworkComponentUtilities.showMouseInterceptor(frame);
    worker.execute();
  }

}
