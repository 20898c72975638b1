/*
 * Holds a node's output Spark dataset together with its column list; GenericNode.finish stores it
 * under the node id, and FlowRunner and downstream nodes read both parts.
 */
package zaldatix.datamining.engine.execute.event;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import zaldatix.datamining.engine.execute.Event;
import zaldatix.datamining.engine.execute.node.bean.Column;

/**
 * A dataset with the description of its columns.
 */
public class DatasetEvent implements Event {

	private static final long serialVersionUID = 1L;

	private final Dataset<Row> dataset;

	private final List<Column> columns;

	public DatasetEvent(Dataset<Row> dataset, List<Column> columns) {
		this.dataset = dataset;
		this.columns = columns;
	}

	public Dataset<Row> getDataset() {
		return dataset;
	}

	public List<Column> getColumns() {
		return columns;
	}

}
