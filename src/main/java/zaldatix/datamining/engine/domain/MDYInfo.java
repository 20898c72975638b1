/*
 * Pairs two raw response strings, one describing an application and one describing a table, so a
 * single fetch step can hand both to the parsers.
 */
package zaldatix.datamining.engine.domain;

public class MDYInfo {
   
    private String appInfo;
    
    private String tableInfo;

    public String getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public String getTableInfo() {
		return tableInfo;
	}

	public void setTableInfo(String tableInfo) {
		this.tableInfo = tableInfo;
	}

}
