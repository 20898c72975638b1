package smartbi.net.sf.json;

/**
 * Stand-in for the outside JSON array class that the node imports; org.json does the work.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray(String json) {
		super(json);
	}

	public static JSONArray fromString(String json) {
		return new JSONArray(json);
	}

	@Override
	public JSONObject getJSONObject(int index) {
		return new JSONObject(super.getJSONObject(index).toString());
	}

}
