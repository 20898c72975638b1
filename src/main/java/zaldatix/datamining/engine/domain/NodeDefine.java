package zaldatix.datamining.engine.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a flow file: its id, type, config items and the ids of its upstream nodes.
 */
public class NodeDefine {

	private String id;

	private String type;

	private Map<String, String> config = new HashMap<String, String>();

	private List<String> upstream;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public List<String> getUpstream() {
		return upstream;
	}

	/**
	 * An absent item reads as "".
	 */
	public String getConfigItemStringValue(String key) {
		String value = config.get(key);
		return value == null ? "" : value;
	}

	/**
	 * The item with each ${name} replaced by the flow parameter of that name.
	 */
	public String getConfigItemStringValue(String key, Map<String, String> parameters) {
		String value = getConfigItemStringValue(key);
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			value = value.replace("${" + p.getKey() + "}", p.getValue());
		}
		return value;
	}

}
