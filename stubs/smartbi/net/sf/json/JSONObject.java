package smartbi.net.sf.json;

import java.util.Map;

/**
 * Stand-in for the outside JSON object class that the node imports; org.json does the work.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String json) {
		super(json);
	}

	/**
	 * From a JSON text or a Map.
	 */
	public static JSONObject fromObject(Object object) {
		return new JSONObject(object instanceof Map ? new org.json.JSONObject((Map<?, ?>) object).toString() : object.toString());
	}

}
