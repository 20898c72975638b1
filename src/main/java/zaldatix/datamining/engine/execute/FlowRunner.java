package zaldatix.datamining.engine.execute;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.SparkSession;

import com.google.gson.Gson;

import zaldatix.datamining.engine.domain.NodeDefine;
import zaldatix.datamining.engine.execute.event.DatasetEvent;
import zaldatix.datamining.engine.execute.exception.ExecuteException;
import zaldatix.datamining.engine.execute.node.GenericNode;
import zaldatix.datamining.engine.execute.node.NodeType;
import zaldatix.datamining.engine.execute.node.bean.Column;
import zaldatix.datamining.engine.execute.node.datasource.MDYunDataSourceNode;

/**
 * Runs a flow file: its parameters, and its nodes in order, each with id, type, config and upstream node ids.
 * Each node's config is checked, the node run and its output printed. A failure prints the node's message and
 * ends the run with status 1.
 */
public class FlowRunner {

	/** The node classes a flow file can name, found by their @NodeType. */
	private static final Class<?>[] NODE_CLASSES = { MDYunDataSourceNode.class };

	static class Flow {
		Map<String, String> parameters = new HashMap<String, String>();
		List<NodeDefine> nodes;
	}

	public static void main(String[] args) throws IOException {
		SparkSession spark = localSpark();
		int status = 0;
		try {
			run(args[0], spark);
		} catch (RuntimeException e) {
			System.out.println("FAILED: " + e.getMessage());
			status = 1;
		}
		spark.stop();
		System.exit(status);
	}

	/** A local Spark session bound to localhost. */
	public static SparkSession localSpark() {
		return SparkSession.builder().appName("flow").master("local[*]").config("spark.driver.host", "localhost")
				.config("spark.driver.bindAddress", "localhost").config("spark.ui.enabled", false).getOrCreate();
	}

	public static FlowContext run(String flowFile, SparkSession spark) throws IOException {
		Flow flow = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(flowFile)), StandardCharsets.UTF_8), Flow.class);
		FlowContext flowContext = new FlowContext(flow.parameters, spark);
		for (NodeDefine nodeDefine : flow.nodes) {
			System.out.println("== node " + nodeDefine.getId() + " (" + nodeDefine.getType() + ")");
			GenericNode node = createNode(nodeDefine);
			node.checkConfig(flowContext);
			node.execute(flowContext);
			for (Event event : flowContext.getOutputs().get(nodeDefine.getId())) {
				DatasetEvent datasetEvent = (DatasetEvent) event;
				for (Column column : datasetEvent.getColumns())
					System.out.println(column.getName() + "\t" + column.getAlias() + "\t" + column.getType());
				datasetEvent.getDataset().printSchema();
				datasetEvent.getDataset().show(20, false);
			}
		}
		return flowContext;
	}

	private static GenericNode createNode(NodeDefine nodeDefine) {
		for (Class<?> nodeClass : NODE_CLASSES) {
			if (nodeClass.getAnnotation(NodeType.class).value().equals(nodeDefine.getType())) {
				try {
					return (GenericNode) nodeClass.getConstructor(NodeDefine.class).newInstance(nodeDefine);
				} catch (ReflectiveOperationException e) {
					throw new ExecuteException(e.toString(), e);
				}
			}
		}
		throw new ExecuteException("Unknown node type " + nodeDefine.getType());
	}

}
