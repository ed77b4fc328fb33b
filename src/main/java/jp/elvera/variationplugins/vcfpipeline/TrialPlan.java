/*
 * Builds an ordered, checked plan of pipeline tasks inside one trial directory and derives
 * signatures from their content. Each task is declared first with its paths and parameters and
 * gets a key hashed from its identity. freeze then takes the run queue, links each task to earlier
 * producers of its inputs, and rejects missing producers, duplicates and early deletions.
 * computeSignatures hashes each frozen node's key, parameters and inputs. A produced input is
 * represented by its producer's signature, so a change upstream alters every dependent signature.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;
import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;
import jp.elvera.framework.rnaseq.task.Hisat2Task;
import jp.elvera.framework.rnaseq.task.PublishableTask;

final class TrialPlan {
	private static final Gson gson=new Gson();
	private final Path root;
	/**
	 * Keyed by identity, so two equal task objects count as separate declarations.
	 */
	private final Map<PublishableTask,PlanNode> planned=new IdentityHashMap<>();
	private final Set<Path> externalTools=new HashSet<>();
	private List<PlanNode> frozenPlan;
	private boolean sealed;
	TrialPlan(Path trialDir){root=trialDir.toAbsolutePath().normalize();}
	Path getRoot(){return root;}
	void addExternalTools(Path... tools){
		if(frozenPlan!=null) throw new IllegalStateException("Plan already frozen");
		for(Path tool:tools){
			Path normalized=tool.toAbsolutePath().normalize();
			if(normalized.startsWith(root)) throw new IllegalArgumentException("External tool is inside trial: "+normalized);
			externalTools.add(normalized);
		}
	}
	Map<String,Object> fingerprint(Path file){
		try{
			Path normalized=file.toAbsolutePath().normalize();
			if(!externalTools.contains(normalized)){
				return PipelineArtifactChecks.fingerprint(normalized);
			}
			// External tools are fingerprinted through their resolved target, which must not move while being read
			Path resolved=normalized.toRealPath();
			if(resolved.startsWith(root)) throw new IOException("External tool resolves inside trial: "+normalized);
			Map<String,Object> values=new LinkedHashMap<>(PipelineArtifactChecks.fingerprint(resolved));
			if(!resolved.equals(normalized.toRealPath())) throw new IOException("External tool link changed while checking: "+normalized);
			// The result keeps the requested path under path and adds the real target, which
			// computeSignatures includes in the signature.
			values.put("path",normalized.toString());
			values.put("resolved_tool_path",resolved.toString());
			return values;
		}catch(Throwable e){throw sneakyThrow(e);}
	}
	<T extends PublishableTask> T declareTask(
		T task,TaskKind kind,String sample,List<Path> inputs,List<Path> outputs,List<Path> deletions,Map<String,?> parameters){
		// Declaring is allowed only before freeze, and only once per task object.
		if(frozenPlan!=null||planned.containsKey(task)) throw new IllegalStateException("Plan already frozen or task already declared");
		List<Path> resolvedInputs=absolutePaths(inputs);
		List<Path> resolvedOutputs=absolutePaths(outputs);
		List<Path> resolvedDeletions=absolutePaths(deletions);
		// Inputs may lie anywhere, but outputs and deletions must be strictly below the root.
		for(Path output:concat(resolvedOutputs,resolvedDeletions)) requireInsideTrial(output);
		// Inputs and parameters are left out of the identity, so the key does not change when they
		// do; they enter only the signature.
		Map<String,?> identity=Map.of(
			"kind",kind.name(),"sample",sample,"class",task.getClass().getName(),
			"outputs",resolvedOutputs.stream().map(this::relativeKey).toList(),
			"deletions",resolvedDeletions.stream().map(this::relativeKey).toList());
		String identityHash=sha256Hex(toJson(identity));
		// The key is the lower-cased kind name, a dash and the first 24 hex digits of the identity
		// hash; for a kind named X that gives x-, then 24 hex digits.
		String key=kind.name().toLowerCase(Locale.ROOT)+"-"+identityHash.substring(0,24);
		planned.put(task,new PlanNode(
			task,kind,sample,resolvedInputs,resolvedOutputs,resolvedDeletions,
			toJson(parameters).getAsJsonObject(),key));
		return task;
	}
	void seal(){if(frozenPlan!=null) throw new IllegalStateException("Plan already frozen");sealed=true;}
	boolean isSealed(){return sealed;}
	void freeze(Collection<PublishableTask> queue){
		if(frozenPlan!=null) throw new IllegalStateException("Plan already frozen");
		List<PlanNode> result=new ArrayList<>();
		Map<Path,PlanNode> producers=new LinkedHashMap<>();
		Set<String> keys=new HashSet<>();
		// Index of the last task reading each trial path or anything below it
		Map<Path,Integer> lastConsumers=new LinkedHashMap<>();
		for(PublishableTask task:queue){
			PlanNode node=planned.get(task);
			// Each queue entry must be a declared task with a unique key. Equal identities give
			// equal keys, so two tasks with the same kind, sample, class, outputs and deletions
			// are rejected.
			if(node==null||!keys.add(node.key)) throw new IllegalArgumentException("Missing or duplicate VCF task declaration");
			int index=result.size();
			for(Path input:node.inputs){
				// Records this index for the input and for every ancestor up to and including the
				// root, so deleting a directory must come after all reads of files below it.
				for(Path current=input;current!=null&&current.startsWith(root);current=current.getParent())
					lastConsumers.put(current,index);
				// An input inside the trial needs an earlier producer in the queue, while one
				// outside needs none; a producer is listed once even when it supplies several
				// inputs.
				PlanNode producer=producers.get(input);
				if(producer!=null&&!node.dependencies.contains(producer)) node.dependencies.add(producer);
				else if(producer==null&&input.startsWith(root)) throw new IllegalArgumentException("Input has no earlier producer: "+input);
			}
			// putIfAbsent returns the earlier producer when there is one, so a path written by two
			// tasks fails.
			for(Path output:node.outputs)
				if(producers.putIfAbsent(output,node)!=null) throw new IllegalArgumentException("Multiple producers for "+output);
			result.add(node);
		}
		if(result.size()!=planned.size()) throw new IllegalArgumentException("Declared task is missing from queue");
		// A deletion must not come before the last read of that path. For example, a task at index
		// 2 that deletes a path last read at index 3 fails, while a deletion at index 3 passes.
		for(int i=0;i<result.size();i++)
			for(Path deletion:result.get(i).deletions)
				if(lastConsumers.getOrDefault(deletion,-1)>i)
					throw new IllegalArgumentException("Deletion precedes its last consumer: "+deletion);
		frozenPlan=List.copyOf(result);
	}
	PlanNode getNode(PublishableTask task){return planned.get(task);}
	List<PlanNode> getPlan(){if(frozenPlan==null) throw new IllegalStateException("Plan not frozen");return frozenPlan;}
	void describeTo(PipelineRunLog runLog){
		for(PlanNode node:getPlan())
			runLog.describe(node.task,node.sample,node.inputs,node.outputs,node.deletions);
	}
	List<Map<String,Object>> planSummary(){
		List<Map<String,Object>> result=new ArrayList<>();
		for(PlanNode node:getPlan())
			result.add(Map.of(
				"key",node.key,"kind",node.kind.name(),"sample",node.sample,
				"parameters",node.parameters.deepCopy(),
				"dependencies",node.dependencies.stream().map(dependency->dependency.key).toList()));
		return result;
	}
	Map<PlanNode,String> computeSignatures() throws InterruptedIOException{
		return computeSignatures(this::fingerprint);
	}
	// Inputs made inside the plan are keyed by their producer's key, all others by their content
	Map<PlanNode,String> computeSignatures(FileFingerprinter fingerprinter) throws InterruptedIOException{
		// Each external input is fingerprinted once per call, even if several tasks read it.
		Map<Path,Map<String,Object>> cache=new LinkedHashMap<>();
		Map<Path,PlanNode> producers=new LinkedHashMap<>();
		Map<PlanNode,String> result=new IdentityHashMap<>();
		for(PlanNode node:getPlan()){
			if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("VCF dependency planning interrupted");
			List<Object> inputs=new ArrayList<>();
			for(Path input:node.inputs){
				PlanNode producer=producers.get(input);
				if(producer!=null)
					inputs.add(Map.of("producer",result.get(producer),"output",relativeKey(input)));
				else{
					Map<String,Object> fingerprint=cache.get(input);
					if(fingerprint==null){
						fingerprint=fingerprinter.read(input);
						cache.put(input,fingerprint);
					}
					// Only size, sha256 and, for external tools, the resolved target enter the
					// signature; other fingerprint fields such as path are left out.
					Map<String,Object> exact=new LinkedHashMap<>();
					exact.put("size",fingerprint.get("size"));
					exact.put("sha256",fingerprint.get("sha256"));
					if(fingerprint.containsKey("resolved_tool_path")) exact.put("resolved_tool_path",fingerprint.get("resolved_tool_path"));
					inputs.add(exact);
				}
			}
			// Revision, key, parameters and inputs are hashed as sorted-key JSON; the inputs list
			// keeps its order, so reordering a node's inputs changes its signature.
			result.put(node,sha256Hex(toJson(Map.of(
				"revision",1,"key",node.key,"parameters",node.parameters,"inputs_in_order",inputs))));
			for(Path output:node.outputs) producers.put(output,node);
		}
		return result;
	}
	/**
	 * Flattens paths, collections of paths and path arrays, including nested collections, into one
	 * unmodifiable list; null values are skipped and any other value throws.
	 */
	static List<Path> collectPaths(Object... values){
		List<Path> result=new ArrayList<>();
		for(Object value:values){
			if(value==null) continue;
			if(value instanceof Path path) result.add(path);
			else if(value instanceof Collection<?> paths) result.addAll(collectPaths(paths.toArray()));
			else if(value instanceof Path[] paths) result.addAll(pathList(paths));
			else throw new IllegalArgumentException("Expected paths");
		}
		return List.copyOf(result);
	}
	static List<Path> pathList(Path[] paths){return List.of(paths);}
	static List<Path> hisat2IndexFiles(Path indexPrefix){
		// A prefix ending in .ht2l gives the eight files .1.ht2l to .8.ht2l; any other prefix
		// gives .1.ht2 to .8.ht2. Each file sits beside the prefix under the base name from
		// getIndexBasename.
		String suffix=indexPrefix.getFileName().toString().endsWith(".ht2l") ? ".ht2l" : ".ht2";
		String base=Hisat2Task.getIndexBasename(indexPrefix);
		return IntStream.rangeClosed(1,8)
			.mapToObj(i->indexPrefix.resolveSibling(base+"."+i+suffix)).toList();
	}
	static List<Path> scatterIntervals(Path targetIntervals,int count){
		// For count 3 this gives targetIntervals/temp_0001_of_3/scattered.interval_list through
		// temp_0003_of_3; a count of 0 gives an empty list.
		return IntStream.rangeClosed(1,count)
			.mapToObj(i->targetIntervals.resolve(String.format(Locale.ROOT,"temp_%04d_of_%d",i,count))
			.resolve("scattered.interval_list")).toList();
	}
	private static List<Path> absolutePaths(List<Path> paths){
		return paths.stream().map(path->path.toAbsolutePath().normalize()).toList();
	}
	private static List<Path> concat(List<Path> first,List<Path> second){
		List<Path> result=new ArrayList<>(first);
		result.addAll(second);
		return result;
	}
	private void requireInsideTrial(Path path){
		// The root itself is rejected too, so no task may output or delete the whole trial.
		if(path.equals(root)||!path.startsWith(root)) throw new IllegalArgumentException("VCF output/deletion outside trial: "+path);
	}
	private String relativeKey(Path path){
		// Backslashes become slashes so keys and hashes match whether the path uses Windows or
		// Unix separators.
		return root.relativize(path).toString().replace('\\','/');
	}
	String relativeOutput(Path output){Path normalized=output.toAbsolutePath().normalize();requireInsideTrial(normalized);return relativeKey(normalized);}
	/**
	 * Converts values to JSON with the keys of maps and JSON objects sorted, so equal content
	 * always serializes, and hashes, the same way; paths become absolute normalized strings and
	 * classes become their names.
	 */
	static JsonElement toJson(Object value){
		if(value instanceof Path path) return gson.toJsonTree(path.toAbsolutePath().normalize().toString());
		if(value instanceof Class<?> type) return gson.toJsonTree(type.getName());
		if(value instanceof Map<?,?> map){
			JsonObject result=new JsonObject();
			TreeMap<String,Object> sorted=new TreeMap<>();
			map.forEach((key,child)->sorted.put(key.toString(),child));
			sorted.forEach((key,child)->result.add(key,toJson(child)));
			return result;
		}
		if(value instanceof Collection<?> values){
			JsonArray result=new JsonArray();values.forEach(child->result.add(toJson(child)));return result;
		}
		if(value instanceof JsonObject object){
			TreeMap<String,JsonElement> sorted=new TreeMap<>();
			object.entrySet().forEach(entry->sorted.put(entry.getKey(),entry.getValue()));
			JsonObject result=new JsonObject();sorted.forEach((key,child)->result.add(key,toJson(child)));return result;
		}
		if(value instanceof JsonArray values){
			JsonArray result=new JsonArray();values.forEach(child->result.add(toJson(child)));return result;
		}
		if(value==null||value instanceof String||value instanceof Number||value instanceof Boolean||value instanceof JsonElement)
			return gson.toJsonTree(value);
		throw new IllegalArgumentException("Unsupported checkpoint value: "+value.getClass());
	}
	/**
	 * Hashes the compact JSON text as UTF-8 and returns 64 lowercase hex digits.
	 */
	static String sha256Hex(JsonElement value){
		try{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(value.toString().getBytes(StandardCharsets.UTF_8)));
		}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
		throw (T)thrown;
	}
}
