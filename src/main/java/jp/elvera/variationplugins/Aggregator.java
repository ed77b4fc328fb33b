/*
 * Base for aggregation strategies over a control file set and a case file set. cancel interrupts
 * the worker only when one is set and not yet done. Subclasses implement starting, filtering and
 * export.
 */
package jp.elvera.variationplugins;

import java.io.File;

import javax.swing.SwingWorker;

abstract class Aggregator {
	protected final File[] controlFiles;
	protected final File[] caseFiles;
	protected SwingWorker<Void, Void> worker;

	public Aggregator(File[] controlFiles, File[] caseFiles) {
		this.controlFiles = controlFiles;
		this.caseFiles = caseFiles;
	}

	public void cancel() {
		if ((worker != null) && !worker.isDone()) {
			worker.cancel(true);
		}
	}

	abstract void start();

	abstract void filterByVariation();

	abstract void filterByPopulation();

	abstract void exportBed();

	abstract void exportTable();
}
