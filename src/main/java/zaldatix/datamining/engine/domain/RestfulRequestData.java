package zaldatix.datamining.engine.domain;

import java.util.List;
import java.util.Map;

/**
 * The data part of one getFilterRows page, filled by Gson.
 */
public class RestfulRequestData {

	private int total;

	private List<Map<String, Object>> rows;

	public int getTotal() {
		return total;
	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}

}
