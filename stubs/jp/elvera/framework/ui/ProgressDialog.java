// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A modal dialog that runs a worker: showing it starts the worker, and it closes when the worker
 * is done, so {@code setVisible(true)} returns then. It shows the worker's "progress" (0-100) and
 * "message" properties; Cancel, or closing the dialog, cancels the worker.
 */
public class ProgressDialog extends JDialog {
	private final SwingWorker<?, ?> worker;

	/**
	 * @param owner a window or a component in one; may be null
	 * @param worker the work to run, not yet started
	 */
	public ProgressDialog(Component owner, SwingWorker<?, ?> worker) {
		super(owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner),
				ModalityType.APPLICATION_MODAL);
		this.worker = worker;
		setTitle("Progress");
		JLabel messageLabel = new JLabel(" ");
		JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> worker.cancel(true));
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(messageLabel, BorderLayout.NORTH);
		content.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				worker.cancel(true);
			}
		});
		worker.addPropertyChangeListener(evt -> {
			switch (evt.getPropertyName()) {
			case "progress" -> {
				progressBar.setIndeterminate(false);
				progressBar.setValue((Integer) evt.getNewValue());
			}
			case "message" -> messageLabel.setText(String.valueOf(evt.getNewValue()));
			case "state" -> {
				if (evt.getNewValue() == SwingWorker.StateValue.DONE)
					dispose();
			}
			default -> {
			}
			}
		});
	}

	/**
	 * Showing starts the worker and blocks until it is done.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			if (worker.getState() == SwingWorker.StateValue.PENDING)
				worker.execute();
			if (worker.isDone()) {
				dispose();
				return;
			}
		}
		super.setVisible(visible);
	}
}
