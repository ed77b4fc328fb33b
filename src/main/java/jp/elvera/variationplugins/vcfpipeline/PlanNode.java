/*
 * Holds one declared task of a TrialPlan: its kind, sample, absolute input, output and deletion
 * paths, parameters as JSON, and a key hashed from its identity. Only dependencies is mutable;
 * TrialPlan.freeze fills it with the earlier nodes that produce this node's inputs.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.rnaseq.task.PublishableTask;

final class PlanNode {
	final PublishableTask task;
	final TaskKind kind;
	final String sample;
	final String key;
	final List<Path> inputs;
	final List<Path> outputs;
	final List<Path> deletions;
	final JsonObject parameters;
	final List<PlanNode> dependencies=new ArrayList<>();
	PlanNode(PublishableTask task,TaskKind kind,String sample,
		List<Path> inputs,List<Path> outputs,List<Path> deletions,JsonObject parameters,String key){
		this.task=task;this.kind=kind;this.sample=sample;this.inputs=inputs;this.outputs=outputs;
		this.deletions=deletions;this.parameters=parameters;this.key=key;
	}
}
