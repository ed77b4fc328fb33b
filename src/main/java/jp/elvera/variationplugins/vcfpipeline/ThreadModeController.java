/*
 * Keeps thread-count state for the HISAT2 and BAM modes, each backed by its own JSON mode file in
 * the trial directory, and sends every query to the mode matching the AlignerMode. After a failed
 * step, planRetry first asks the shared auto-retry classifier whether the error is retryable, then
 * asks the mode's own check whether threads are to blame. If both agree, it lowers the thread
 * count that mode records and returns the old count, the new count and a fresh snapshot.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jp.elvera.framework.rnaseq.pipeline.PipelineAutoRetry;
import jp.elvera.framework.rnaseq.pipeline.PipelineBamMode;
import jp.elvera.framework.rnaseq.pipeline.PipelineHisat2Mode;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;

final class ThreadModeController {
	static final String HISAT2_MODE_FILE=".subio-vcf-hisat2-mode.json";
	static final String BAM_MODE_FILE=".subio-vcf-bam-mode.json";

	private final PipelineHisat2Mode hisat2Mode;
	private final PipelineBamMode bamMode;

	ThreadModeController(Path trialDir){
		hisat2Mode=new PipelineHisat2Mode(trialDir,HISAT2_MODE_FILE,"fastq-to-vcf.");
		bamMode=new PipelineBamMode(trialDir,BAM_MODE_FILE,"fastq-to-vcf.");
	}

	void refresh(){hisat2Mode.refresh();bamMode.refresh();}

	int threadCount(AlignerMode aligner,int requestedThreads){
		return aligner==AlignerMode.HISAT2
			? hisat2Mode.threadCount(requestedThreads)
			: bamMode.threadCount(requestedThreads);
	}

	Map<String,Object> snapshot(AlignerMode aligner){
		return aligner==AlignerMode.HISAT2 ? hisat2Mode.snapshot() : bamMode.snapshot();
	}

	static int highSpeedThreads(){return PipelineHisat2Mode.highSpeedThreads();}
	static int reducedThreads(int threads){return PipelineHisat2Mode.reducedThreads(threads);}

	Optional<ReductionResult> planRetry(AlignerMode aligner,Throwable error,
			int executionThreads,Path path,String sample){
		if(executionThreads<1) throw new IllegalArgumentException("Actual execution thread count must be positive");
		// An error the classifier does not mark retryable never leads to a thread reduction,
		// whatever the mode.
		if(!PipelineAutoRetry.classify(error,List.of()).retryable()) return Optional.empty();
		int newThreads;
		if(aligner==AlignerMode.HISAT2){
			// HISAT2 looks for a thread failure in the process diagnostics; a null description
			// means the failure is not thread-related, so no retry is planned.
			String failure=PipelineHisat2Mode.threadFailure(diagnostics(error),executionThreads);
			if(failure==null) return Optional.empty();
			newThreads=hisat2Mode.reduceThreads(path,sample,failure,executionThreads);
		}else{
			// BAM mode reduces only when the run used more than one thread and reductionCandidate
			// accepts the error.
			if(executionThreads==1||!PipelineBamMode.reductionCandidate(error)) return Optional.empty();
			newThreads=bamMode.reduceThreads(path,sample,
				PipelineBamMode.failureDescription(error),executionThreads);
		}
		return Optional.of(new ReductionResult(aligner,executionThreads,newThreads,snapshot(aligner)));
	}

	/**
	 * Collects diagnostics from every ProcessFailedException in the cause chain, outermost first;
	 * the identity set stops the walk if a cause refers back to an earlier throwable.
	 */
	private static List<String> diagnostics(Throwable error){
		List<String> result=new ArrayList<>();
		Set<Throwable> visited=Collections.newSetFromMap(new IdentityHashMap<>());
		for(Throwable current=error;current!=null&&visited.add(current);current=current.getCause())
			if(current instanceof ProcessFailedException failure) result.addAll(failure.diagnostics());
		return result;
	}
}
