package zaldatix.datamining.engine.domain;

import org.apache.spark.sql.types.DataType;

/**
 * One worksheet field: control id, control name, the alias rows carry it under, Spark type and type code.
 */
public class FieldInfo {

	private String name;

	private String alias;

	private String _alias;

	private DataType dataType;

	private int type;

	public FieldInfo(String name, String alias, String _alias, DataType dataType, int type) {
		this.name = name;
		this.alias = alias;
		this._alias = _alias;
		this.dataType = dataType;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String get_alias() {
		return _alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public int getType() {
		return type;
	}

}
