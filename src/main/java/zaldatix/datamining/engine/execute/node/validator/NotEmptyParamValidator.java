/*
 * Rejects null, empty and whitespace-only values; the message is English only when lang is en_US,
 * and Chinese for any other lang, null included.
 */
package zaldatix.datamining.engine.execute.node.validator;

import org.apache.commons.lang.StringUtils;

/**
 * Refuses a blank item.
 */
public class NotEmptyParamValidator implements ParamValidator {

	public String check(String value, String name, String lang) {
		if (StringUtils.isNotBlank(value))
			return null;
		return "en_US".equals(lang) ? name + " must not be empty." : name + " 不能为空.";
	}

}
