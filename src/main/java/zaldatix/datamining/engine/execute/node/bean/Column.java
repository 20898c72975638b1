package zaldatix.datamining.engine.execute.node.bean;

import java.io.Serializable;

/**
 * A column of a node's output: its name in the dataset, the name shown for it and its type.
 */
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String alias;

	private String type;

	public Column(String name, String alias, String type) {
		this.name = name;
		this.alias = alias;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

}
