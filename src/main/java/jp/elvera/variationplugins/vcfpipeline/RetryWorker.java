/*
 * Runs the attempt's finishRetry on a SwingWorker background thread. When it is done, and the
 * retry is still current, it clears owner.automaticRetry and starts a new run through RunAction.
 * If the retry failed, it cancels the attempt, switches the pause button to a resume action and
 * shows the error.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.text.WordUtils;

class RetryWorker extends SwingWorker<Void,Void>{
	final RetryAttempt attempt;final long epoch,gateGeneration;
	final FastqToVcfRnaSeqPanel owner;
	RetryWorker(FastqToVcfRnaSeqPanel owner,RetryAttempt attempt,long epoch,long gateGeneration){
		this.attempt=attempt;this.epoch=epoch;this.gateGeneration=gateGeneration;this.owner=Objects.requireNonNull(owner);
	}
	@Override
	protected Void doInBackground(){
		finishRetry();return null;
	}
	protected Void finishRetry(){
		attempt.finishRetry();return null;
	}

	@Override
	protected void done(){
		// Ignore results of a retry that was superseded or whose gate has closed
		if(epoch!=owner.retryEpoch||gateGeneration!=owner.executionGate.getGeneration()||!owner.executionGate.isHalted()) return;
		try{
			get();owner.automaticRetry=null;new RunAction(owner).start(true);
		}catch(Exception e){
			attempt.cancelRetry();owner.automaticRetry=null;
			owner.pauseOrResumeButton.setAction(new ResumeAction(owner));
			owner.pauseOrResumeButton.setEnabled(owner.vcfSession==null||owner.vcfSession.isResumable());
			owner.progressBar.setString("Automatic retry could not start. Files and logs are retained.");
			JOptionPane.showMessageDialog(owner,WordUtils.wrap(e.toString(),80,"\n",true),null,JOptionPane.ERROR_MESSAGE);
		}
	}
}
