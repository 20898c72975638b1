package smartbi.util;

/**
 * Stand-in for the outside string helper that the node imports.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

}
