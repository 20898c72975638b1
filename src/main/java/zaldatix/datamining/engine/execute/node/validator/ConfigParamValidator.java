package zaldatix.datamining.engine.execute.node.validator;

import zaldatix.datamining.engine.execute.exception.CheckedException;

/**
 * Checks a config item against its rules before a node runs.
 */
public class ConfigParamValidator {

	public static void checkParam(String value, String name, String lang, ParamValidator[] validators) {
		for (ParamValidator validator : validators) {
			String message = validator.check(value, name, lang);
			if (message != null)
				throw new CheckedException(message);
		}
	}

}
