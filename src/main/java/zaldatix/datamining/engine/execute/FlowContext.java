package zaldatix.datamining.engine.execute;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.SparkSession;

/**
 * One run of a flow: its parameters, the Spark session and the events each finished node put out, by node id.
 */
public class FlowContext {

	private final Map<String, String> parameters;

	private final SparkSession sparkSession;

	private final Map<String, Event[]> outputs = new HashMap<String, Event[]>();

	public FlowContext(Map<String, String> parameters, SparkSession sparkSession) {
		this.parameters = parameters;
		this.sparkSession = sparkSession;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public SparkSession getSparkSession() {
		return sparkSession;
	}

	public Map<String, Event[]> getOutputs() {
		return outputs;
	}

}
