package zaldatix.datamining.engine.domain;

/**
 * The app's token and API address, as the platform hands them out for a datasource.
 */
public class AppInfo {

	private String sign;

	private String appKey;

	private String address;

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
