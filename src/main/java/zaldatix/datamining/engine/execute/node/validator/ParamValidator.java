package zaldatix.datamining.engine.execute.node.validator;

/**
 * A rule for one config item.
 */
public interface ParamValidator {

	/**
	 * The message, in language lang, that refuses value for the item name; null when value passes.
	 */
	String check(String value, String name, String lang);

}
