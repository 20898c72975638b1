/*
 * Reads the rows of one worksheet from a remote service over HTTPS and turns them into a Spark
 * dataset for the flow. execute first fetches the app credentials and the table's field list from
 * a base URL derived from the monitor URL, and maps each field's numeric type code to a Spark
 * type. getRestfulData posts a paged request, works out the page count from the first page's total
 * and fetches the remaining pages with the same body. toDatasetEvent turns every row into a JSON
 * string keyed by field name and lets Spark read and cast the strings.
 */
package zaldatix.datamining.engine.execute.node.datasource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import smartbi.net.sf.json.JSONArray;
import smartbi.net.sf.json.JSONObject;
import smartbi.util.StringUtil;

import zaldatix.datamining.engine.conf.CommonConfiguration;
import zaldatix.datamining.engine.domain.AppInfo;
import zaldatix.datamining.engine.domain.FieldInfo;
import zaldatix.datamining.engine.domain.MDYInfo;
import zaldatix.datamining.engine.domain.NodeDefine;
import zaldatix.datamining.engine.domain.RestfulRequestData;
import zaldatix.datamining.engine.execute.Event;
import zaldatix.datamining.engine.execute.FlowContext;
import zaldatix.datamining.engine.execute.event.DatasetEvent;
import zaldatix.datamining.engine.execute.exception.CheckedException;
import zaldatix.datamining.engine.execute.exception.ExecuteException;
import zaldatix.datamining.engine.execute.node.GenericNode;
import zaldatix.datamining.engine.execute.node.NodeType;
import zaldatix.datamining.engine.execute.node.bean.Column;
import zaldatix.datamining.engine.execute.node.validator.ConfigParamValidator;
import zaldatix.datamining.engine.execute.node.validator.NotEmptyParamValidator;
import zaldatix.datamining.engine.execute.node.validator.ParamValidator;
import zaldatix.datamining.engine.util.GsonUtil;
import zaldatix.datamining.engine.util.HttpConnectUtils;
import zaldatix.datamining.engine.util.HttpsUtils;

@NodeType("MINGDAOYUN_DATASOURCE")
public class MDYunDataSourceNode extends GenericNode{
	
	private static final long serialVersionUID = -2429795468797274117L;

	public MDYunDataSourceNode(NodeDefine nodeDefine) {
		super(nodeDefine);
	}
	
	protected static Logger logger = LoggerFactory.getLogger(MDYunDataSourceNode.class);
	
	/**
	 * Type-code buckets used twice: getTableField picks a Spark type from them, and toDatasetEvent
	 * picks how a value is flattened; a code in no bucket is treated as a string.
	 */
	private static final List<Integer> stringType = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 7, 9, 11, 19, 23, 24, 25, 32, 33, 41));
	private static final List<Integer> intType = new ArrayList<Integer>(Arrays.asList(28, 36));
	private static final List<Integer> doubleType = new ArrayList<Integer>(Arrays.asList(6, 8, 31, 37));
	private static final List<Integer> datetimeType = new ArrayList<Integer>(Arrays.asList(15, 16, 38));
	/**
	 * Codes whose values arrive as JSON arrays or objects; their column is declared as string, and
	 * synchronizeList reduces each value to one id or name.
	 */
	private static final List<Integer> listType = new ArrayList<Integer>(Arrays.asList(10, 26, 27, 29, 34));

	private static final int CHECK_BOX = 10;           //多选
	private static final int USER_SELECT = 26;         //成员单选
	private static final int DEPARTMENT_SELECT = 27;   //部门单选
	private static final int RELATION_WORK_SHEET = 29; //关联记录
	private static final int DETAIL_TABLE = 34;        //子表
	
	/**
	 * The first path is appended to the app's own address; the other two are appended to the
	 * prefix derived from the monitor URL, with the data source id following the query key.
	 */
	private static final String GET_LIST = "v2/open/worksheet/getFilterRows";
	private static final String GET_APPINFO = "vision/getMingdaoyunAppByDsId?dsId=";
	private static final String GET_TABLE_FIELD = "vision/getMingdaoyunFieldByDsIdAndWorksheet?dsId=";

	public void execute(FlowContext flowContext) {
		String datasourceId = nodeDefine.getConfigItemStringValue("datasourceId");

        String tableId = nodeDefine.getConfigItemStringValue("tableId");
        // Keeps only the segment after the last dot, e.g. a tableId of "a.b.c" gives worksheetId
        // "c"; a tableId with no dot is used whole.
        String worksheetId = tableId.split("\\.")[tableId.split("\\.").length-1];
		
		// Drops the last 20 characters of the monitor receive URL and uses the rest as the base
		// for both metadata requests; the URL must be longer than 20 characters or substring
		// throws.
		String prefix = CommonConfiguration.getMonitorReceiveUrl().substring(0, CommonConfiguration.getMonitorReceiveUrl().length()-20);
		String getAppInfo = prefix + GET_APPINFO + datasourceId;
		String getTableField = prefix + GET_TABLE_FIELD + datasourceId + "&worksheetId=" + worksheetId;
		
		// Both metadata bodies are fetched before the upstream-input check below, so they are
		// requested even when an input dataset makes the row fetch unnecessary.
		MDYInfo app = getMDYInfo(getAppInfo, getTableField);
		String appInfo = app.getAppInfo();
		String tableInfo = app.getTableInfo();
		
		// Credentials and the base address for row requests come from the app body, while the
		// field list from the table body fixes column order, names and types for the output.
		AppInfo appInfoBean = getAppInfo(appInfo);
		String sign = appInfoBean.getSign();
		String appKey = appInfoBean.getAppKey();
		String address = appInfoBean.getAddress();
		
		List<FieldInfo> tableFieldsAndType = getTableField(tableInfo);
		
		// These values describe page one only; getRestfulData rewrites pageIndex for each later
		// page and reuses pageSize to compute the page count.
		int pageSize = 1000;       //每页条数
		int pageIndex = 1;         //分页索引
		
		// Filters come from the config, resolved against flow parameters; single quotes are
		// stripped and Java escapes undone before the text is parsed as a JSON array, and an empty
		// string means no filter.
		String filters = nodeDefine.getConfigItemStringValue("filters", flowContext.getParameters()).replace("'", "");
		filters = StringEscapeUtils.unescapeJava(filters);
		JSONArray jsonFilter = StringUtils.isEmpty(filters)?null:new JSONArray(filters);
		
		String data = this.getReqData(appKey, sign, worksheetId, pageSize, pageIndex, jsonFilter);
		
		// An upstream dataset takes priority: rows are fetched and converted only when
		// getInputData returns null.
		DatasetEvent inputDatasetEvent = (DatasetEvent) this.getInputData(flowContext, -1);
		if(inputDatasetEvent == null) {
			RestfulRequestData[] restRequestData = getRestfulData(flowContext, address,  data, pageSize);
			inputDatasetEvent = this.toDatasetEvent(flowContext, flowContext.getSparkSession(),  restRequestData, tableFieldsAndType);
		}
		finish(flowContext, new Event[] { inputDatasetEvent });
	}
	
	public RestfulRequestData[] getRestfulData(FlowContext flowContext, String address, String data, int pageSize) { 
		// Appends a slash when it is missing, so an address with or without a trailing slash
		// yields the same request URL.
		if(!address.substring(address.length()-1).equals("/"))
			address += "/";
		String url = address + GET_LIST;
		
		// httpsPost already retries; any error_code other than 1 in the returned body stops the
		// node here.
		String json = httpsPost(url, data);
		
		Gson gson = new Gson();
		String restfulData = null;
		if(StringUtils.isNotBlank(json)){
			
			GsonUtil.useMyObjectTypeAdapter(gson);
			JSONObject restful = new JSONObject(json);
			int code = (Integer) restful.get("error_code");
			if(code != 1) 
				throw new ExecuteException("请求数据失败.");
			restfulData = restful.get("data").toString();
		}
		
		// Page one supplies total, so the page count is known before any other page is requested.
		RestfulRequestData restRequestData = gson.fromJson(restfulData, RestfulRequestData.class);
		
		int total = restRequestData.getTotal();
		// Ceiling division, e.g. a total of 2500 with pageSize 1000 gives 2 full pages plus a
		// remainder, so 3 pages; a total of 2000 gives exactly 2.
		int pageCnt = total%pageSize==0 ? total/pageSize:total/pageSize+1;
		logger.info("一共 " + total + " 条记录，每页 " + pageSize + " 条，共 " + pageCnt+ " 页");
		
		// A zero total returns null rather than an empty array, and toDatasetEvent takes null as
		// the signal to build an empty dataset with the field schema.
		if(total==0) return null;
		// Slot 0 holds the first response; the loop below fills slots 1 to pageCnt-1 in order.
		RestfulRequestData[] rData = new RestfulRequestData[pageCnt];
		rData[0] = restRequestData;
		if(pageCnt>1){
			String[] jsons = new String[pageCnt];
			// Later pages reuse the first request body with only pageIndex replaced, numbered from
			// 2. A failed page is logged and stops the node, like a failed first page.
			for(int i = 1;i<pageCnt;i++){
				// Parsing the original body afresh for each page keeps every other key, filters
				// included, identical across pages.
				JSONObject jobject =  new JSONObject(data);
				jobject.put("pageIndex", i+1);
	    	    String updateData = jobject.toString();	    	    
				try{
					jsons[i] = httpsPost(url, updateData);

			    	if(StringUtils.isNotBlank(jsons[i])){
			    		Gson gs = new Gson();
						GsonUtil.useMyObjectTypeAdapter(gs);
						JSONObject restful = new JSONObject(jsons[i]);
						if((Integer) restful.get("error_code") != 1)
							throw new ExecuteException("请求数据失败.");
						String updateRestfulData = restful.get("data").toString();
						rData[i] = gs.fromJson(updateRestfulData, RestfulRequestData.class);
					}
				}catch(Exception e){
					logger.error(e.getMessage(), e);
					throw new ExecuteException("请求数据失败.", e);
				}
			}
		}
		return rData;
	}
		
    /**
     * Works in two phases: each page row becomes a JSON string keyed by field name, then Spark
     * parses all the strings at once and casts string columns to the declared types. Every list
     * here is paired with fieldInfoList by index.
     */
    @SuppressWarnings("rawtypes")
	public static DatasetEvent toDatasetEvent(FlowContext flowContext, SparkSession sparkSession, RestfulRequestData[] restRequestData, List<FieldInfo> fieldInfoList) {
        List<String> jsonList = new ArrayList<>();
        // Insertion-ordered sets keep field order, but a repeated name or alias would collapse and
        // shift the by-index pairing with fieldInfoList. Names and aliases must be unique.
        Set<String> columnNamesSet = new LinkedHashSet<String>();
        Set<String> columnAliasSet = new LinkedHashSet<String>();
        List<DataType> columnDataTypeList = new ArrayList<DataType>();
        for(FieldInfo fi : fieldInfoList) {
            // 行数据按别名取值，别名为空时使用字段名
            String _alias =  StringUtil.isNullOrEmpty(fi.get_alias()) || fi.get_alias().equals("null")?fi.getName():fi.get_alias();
   		    columnAliasSet.add(_alias);
            columnNamesSet.add(fi.getName());
            columnDataTypeList.add(fi.getDataType());
        }
        List<String> columnNamesList = new ArrayList<String>();
        List<String> columnAliasList = new ArrayList<String>();
        columnNamesList.addAll(columnNamesSet);
        columnAliasList.addAll(columnAliasSet);
        
        List<Column> columns = new ArrayList<Column>();
        // Column metadata pairs the field name with its display label (getAlias) and the Spark
        // type name, and is returned with both the empty and the filled dataset.
        for(int i =0;i<fieldInfoList.size();i++){
        	Column col = new Column(columnNamesList.get(i),fieldInfoList.get(i).getAlias(),fieldInfoList.get(i).getDataType().toString());
        	columns.add(col);
        }
        
        //未抽取到数据时，返回一个空的结果集
        if(restRequestData == null) {
        	// The schema uses the declared types directly, so no cast step is needed, and every
        	// column is nullable.
        	StructField[] field = new StructField[columnNamesList.size()];
        	for(int i=0;i<field.length;i++){
        		field[i]=new StructField(columnNamesList.get(i), fieldInfoList.get(i).getDataType(), true, Metadata.empty());
        	}
        	StructType schema = new StructType(field);

            Dataset<Row> dset = flowContext.getSparkSession().createDataFrame(flowContext.getSparkSession().emptyDataFrame().rdd(), schema);
            return new DatasetEvent(dset, columns);
        }

		GsonBuilder gsonbuilder = new GsonBuilder();
		// serializeNulls keeps keys whose value is null in each JSON row instead of dropping them.
		gsonbuilder.serializeNulls();
		Gson gson = gsonbuilder.create();
        for(int i=0;i<restRequestData.length;i++){
        	List<Map<String, Object>> rowList = restRequestData[i].getRows();
        	for(Map<String, Object> row : rowList){
        		Map<String, Object> newRow = new HashMap<String, Object>();
				// Each value is looked up under the alias key and stored under the field name, so
				// the JSON keys match the select columns below.
				for (int j = 0; j < columnNamesList.size(); j++) {
					String colName = columnNamesList.get(j);
					Object fieldValue = row.get(columnAliasList.get(j));
					FieldInfo fInfo = fieldInfoList.get(j);
					int type = fInfo.getType();
					DataType dataType = fInfo.getDataType();
					// Timestamp strings are padded to full seconds so the later cast sees one
					// layout: date-only text gets " 00:00:00", hour-minute text gets ":00", an
					// empty string becomes null, and anything else passes through unchanged.
					if (DataTypes.TimestampType.equals(dataType) && fieldValue != null) {
						//日期型，补全为 yyyy-MM-dd HH:mm:ss 格式
						String regex1 = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
						String regex2 = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}";
						String regex3 = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
						if (fieldValue.toString().matches(regex1)) {
							newRow.put(colName, fieldValue + " 00:00:00");
						} else if (fieldValue.toString().matches(regex2)) {
							newRow.put(colName, fieldValue + ":00");
						} else if (fieldValue.toString().matches(regex3)) {
							newRow.put(colName, fieldValue);
						} else if (fieldValue.toString().isEmpty()) {//日期为空
							newRow.put(colName, null);
						} else {
							newRow.put(colName, fieldValue);
						}
					}
					//多选字段数据同步
					else if (DataTypes.StringType.equals(dataType) && listType.contains(type)) {
						synchronizeList(type, fieldValue, newRow, colName);
					} 
					//文本字段数据同步
					else if (DataTypes.StringType.equals(dataType) && stringType.contains(type)) {
						// Plain text fields never stay null in the JSON; a missing value becomes
						// an empty string.
						newRow.put(colName, fieldValue == null?"":fieldValue);
					} 
					else {
						// Numbers and dates without a value go in as received and are left to
						// Spark's JSON type inference.
						newRow.put(colName, fieldValue);
					}
				}
        		jsonList.add(gson.toJson(newRow));
        	}
        }
        String[] columnNamesStr = new String[columnNamesList.size()];
        columnNamesList.toArray(columnNamesStr);
        org.apache.spark.sql.Column[] cols = new org.apache.spark.sql.Column[columnNamesStr.length];
        for(int i = 0;i<cols.length;i++) {
        	cols[i] =new org.apache.spark.sql.Column(columnNamesStr[i]);
        }
        Dataset<String> jsonDataset = sparkSession.createDataset(jsonList, Encoders.STRING());
        // The select fixes the columns to field order, because JSON inference may order the
        // inferred fields differently.
        Dataset<Row> dataset = sparkSession.read().json(jsonDataset).select(cols);
        
        // The casts depend on the dataset's field order matching columnDataTypeList, which the
        // select above provides.
        org.apache.spark.sql.Column[] castColumns = getCastColumns(columnDataTypeList, dataset);
        Dataset<Row> selectDataSet = dataset.select(castColumns);
        return new DatasetEvent(selectDataSet, columns);
    }

	/**
	 * Pairs the i-th schema field with the i-th declared type. Only columns Spark inferred as
	 * string are cast, to the declared integer, double or timestamp type; a column inferred as
	 * another type, such as a number, is kept as inferred.
	 */
	private static org.apache.spark.sql.Column[] getCastColumns(List<DataType> columnDataTypeList, Dataset<Row> dataset) {
		List<org.apache.spark.sql.Column> castColumns = new ArrayList<org.apache.spark.sql.Column>();
		StructType schema = dataset.schema();
		StructField[] fields = schema.fields();
		for (int i = 0; i < fields.length; i++) {
			StructField field = fields[i];
		    if(field.dataType() instanceof StringType) {
		    	DataType dataType = columnDataTypeList.get(i);
		    	if(dataType instanceof IntegerType) {
		    		castColumns.add(dataset.col(field.name()).cast(DataTypes.IntegerType));
		    	} else if(dataType instanceof DoubleType) {
		    		castColumns.add(dataset.col(field.name()).cast(DataTypes.DoubleType));
		    	} else if(dataType instanceof TimestampType) {
		    		castColumns.add(dataset.col(field.name()).cast(DataTypes.TimestampType));
		    	} else {
		    		castColumns.add(dataset.col(field.name()));
		    	}
		    } else {
		    	castColumns.add(dataset.col(field.name()));
		    }
		}
		org.apache.spark.sql.Column[] columns = new org.apache.spark.sql.Column[castColumns.size()];
		for (int i = 0; i < castColumns.size(); i++) {
			columns[i] = castColumns.get(i);
		}
		return columns;
	}
    
    /**
     * Makes at most three attempts. A body whose error_code is 90001 triggers a random wait and
     * another attempt, and any other code returns the body at once. A thrown exception waits 10
     * seconds, and on the third attempt it is logged and rethrown. If all three attempts get
     * 90001, the last body is returned and the caller's error_code check rejects it.
     */
    private String httpsPost(String url, String data) {
    	String json = null;
    	int retry = 3;
		for (int i = 0; i < retry; i++) {
			try {
				// The body must parse as JSON with an integer error_code; a parse or cast failure
				// takes the same retry path as a network error.
				json = new String(HttpsUtils.doPost(url, data));
				JSONObject restful = new JSONObject(json);
				int code = (Integer) restful.get("error_code");
				if (code == 90001) {// 延迟1～10s后再重新抽取
					Random random = new Random();
					int r = random.nextInt(10) + 1;
					Thread.sleep(r * 1000);
				} else {
					return json;
				}
			} catch (Exception e) {
				if (i == retry - 1) {
					logger.error(e.getMessage(), e);
					throw new ExecuteException("获取数据异常, 详情请查看日志!", e);
				}
				logger.info("第 " + (i + 1) + " 次获取数据失败!");
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				logger.info("开始第 " + (i + 2) + " 次请求...");
			}
		}
		return json;
    }
	
	/**
	 * A failed request is logged and stops the node; the parsers below treat a blank body as
	 * no data.
	 */
	private MDYInfo getMDYInfo(String appUrl, String tableUrl) {
		MDYInfo mdyInfo = new MDYInfo();
		try {
			// The two GETs run in order, and a failure in either abandons both.
			String appInfo = HttpConnectUtils.httpGet(appUrl).getContent();
			String tableInfo = HttpConnectUtils.httpGet(tableUrl).getContent();
			mdyInfo.setAppInfo(appInfo);
			mdyInfo.setTableInfo(tableInfo);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ExecuteException("获取数据异常, 详情请查看日志!", e);
		}
		return mdyInfo;
	}
	
    /**
     * Builds the page-one request body; pageIndex is the only key getRestfulData changes for later
     * pages.
     */
    private String getReqData(String appKey, String sign, String worksheetId, int pageSize, int pageIndex, JSONArray filters) {
    	JSONObject jsonObject =  new JSONObject();
    	jsonObject.put("appKey", appKey);
        jsonObject.put("sign", sign);
        jsonObject.put("worksheetId", worksheetId);
        jsonObject.put("pageSize", pageSize);
        jsonObject.put("pageIndex", pageIndex);
        jsonObject.put("filters", filters);
        return jsonObject.toString();
    }

	/**
	 * A blank body yields a bean with nothing set; otherwise code must equal 0, and result must
	 * hold sign, appKey and address.
	 */
	private AppInfo getAppInfo(String appInfo) {
		AppInfo appInfoBean = new AppInfo();
		
		if(StringUtils.isNotBlank(appInfo)) {
			JSONObject jo = new JSONObject(appInfo);
			
			if(!jo.get("code").equals(0)) 
				throw new CheckedException("令牌信息获取失败.");
			
			String result = jo.get("result").toString();
			JSONObject jo2 = new JSONObject(result);
			String sign = jo2.get("sign").toString();
			String appKey = jo2.get("appKey").toString();
			String address = jo2.getString("address");			
			appInfoBean.setSign(sign);
			appInfoBean.setAppKey(appKey);
			appInfoBean.setAddress(address);
		}
		return appInfoBean;
	}
	
	/**
	 * Each element of result becomes one FieldInfo: controlId is the name, controlName the display
	 * alias, and alias the key used to read row values, while type picks the Spark type from the
	 * buckets. The order of the response array becomes the column order for everything downstream.
	 */
	private List<FieldInfo> getTableField(String tableInfo) {
		List<FieldInfo> tableFieldsAndType = new ArrayList<>();
		
		if(StringUtils.isNotBlank(tableInfo)) {
			JSONObject jo = new JSONObject(tableInfo);
			if(!jo.get("code").equals(0))
				throw new CheckedException("表信息获取失败.");
			JSONArray ja = new JSONArray(jo.get("result").toString());
			
			for(int i = 0; i<ja.length();i++){
				JSONObject jobj = ja.getJSONObject(i);
				String name = jobj.get("controlId").toString();
				String alias = jobj.get("controlName").toString();
				String _alias = jobj.get("alias").toString();
				int type= (Integer) jobj.get("type");
				
				DataType dataType;
				if(stringType.contains(type)){
					dataType = DataTypes.StringType;
				}else if(intType.contains(type)){
					dataType = DataTypes.IntegerType;
				}else if(doubleType.contains(type)){
					dataType = DataTypes.DoubleType;
				}else if(datetimeType.contains(type)){
					dataType = DataTypes.TimestampType;
				}else if(listType.contains(type)){
					dataType = DataTypes.StringType;
				} else {
					// Codes in no bucket default to string, the same as list codes.
					dataType = DataTypes.StringType;
				}
				FieldInfo finfo=new FieldInfo(name,alias,_alias,dataType,type);
				tableFieldsAndType.add(finfo);
			}
		}	
		return tableFieldsAndType;
	}
	
	/**
	 * 判断JSON数组是否只有一条记录
	 */
	private static boolean isSingle(String jsonArray) {
		// Unparseable input counts as not single, so the callers write an empty string for it.
		JSONArray jsonarray;
		try {
			jsonarray = JSONArray.fromString(jsonArray);
		} catch (Exception e) {
			return false;
		}
		return jsonarray.length() == 1;
	}
	
	/**
	 * 取JSON数组的第一个JSONObject
	 */
	private static JSONObject getValue(String jsonArray) {
		// Returns null when the first element is missing or is not an object; only errors from
		// getJSONObject are caught here, not parse errors.
		JSONArray ja = JSONArray.fromString(jsonArray);
		try {
			return ja.getJSONObject(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 获取字段的值
	 */
	private static String getValue(Object obj, String key) {
		// Accepts a JSON string or map-like object; anything that can't become a JSONObject, or
		// that lacks the key, gives null.
		if (obj == null)
			return null;
		JSONObject jo;
		try {
			jo = JSONObject.fromObject(obj);
		} catch (Exception e) {
			return null;
		}
		return jo.has(key) ? jo.get(key).toString() : null;
	}

	/**
	 * 多选，成员单选，部门单选，关联记录，子表字段数据同步
	 */
	private static void synchronizeList(int type, Object fieldValue, Map<String, Object> newRow, String colName) {
		if (type == CHECK_BOX || type == RELATION_WORK_SHEET || type == DETAIL_TABLE) {
			// 如果是多选，关联记录，子表数据类型处理
			synchronizeRowId(fieldValue, newRow, colName);
		} else if (type == USER_SELECT || type == DEPARTMENT_SELECT) {
			// 如果是成员单选，部门单选数据类型处理
			synchronizeFullName(fieldValue, newRow, colName);
		}
	}

	/**
	 * 获取rowid的值
	 */
	private static void synchronizeRowId(Object fieldValue, Map<String, Object> newRow, String colName) {
		// Writes exactly one entry for colName on every path: a one-element array gives its rowid,
		// or its sid when rowid is absent; an object gives its rowid; arrays of any other size,
		// non-JSON text and null give an empty string. E.g. [{"sid":"x"}] yields "x", while a
		// two-element array yields "".
		if (fieldValue == null) {
			// 无值，则置为空串
			newRow.put(colName, "");
		} else if (fieldValue.toString().startsWith("[")) {
			// 单多记录判断
			if (!isSingle(fieldValue.toString())) {
				// 多记录则置为空串
				newRow.put(colName, "");
			} else {
				Object value = null;
				// 单记录，获取rowid，没有则取sid
				if (getValue(fieldValue.toString()) != null) {
					if (getValue(fieldValue.toString()).has("rowid"))
						value = getValue(fieldValue.toString()).get("rowid");
					else if (getValue(fieldValue.toString()).has("sid"))
						value = getValue(fieldValue.toString()).get("sid");
					newRow.put(colName, value == null ? "" : value);
				} else {
					// 无值则置为空串
					newRow.put(colName, "");
				}
			}
		} else if (fieldValue.toString().startsWith("{")) {
			// 单记录{}，获取rowid
			newRow.put(colName, getValue(fieldValue, "rowid") == null ? "" : getValue(fieldValue, "rowid"));
		} else {
			newRow.put(colName, "");
		}
	}

	/**
	 * 获取fullname的值
	 */
	private static void synchronizeFullName(Object fieldValue, Map<String, Object> newRow, String colName) {
		// Follows the same shape rules as synchronizeRowId but reads fullname, with no fallback
		// key; a one-element array whose entry lacks fullname gives an empty string.
		if (fieldValue == null) {
			// 无值，则置为空串
			newRow.put(colName, "");
		} else if (fieldValue.toString().startsWith("[")) {
			// 单多记录判断
			if (!isSingle(fieldValue.toString())) {
				// 多记录则置为空串
				newRow.put(colName, "");
			} else {
				Object value = null;
				JSONObject jo = getValue(fieldValue.toString());
				// 单记录，获取fullname
				if (jo != null && jo.has("fullname"))
					value = jo.get("fullname");
				newRow.put(colName, value == null ? "" : value);
			}
		} else if (fieldValue.toString().startsWith("{")) {
			// 单记录{}，获取fullname
			newRow.put(colName, getValue(fieldValue, "fullname") == null ? "" : getValue(fieldValue, "fullname"));
		} else {
			// 无值，则置为空串
			newRow.put(colName, "");
		}
	}
	
	@Override
	public void checkConfig(FlowContext flowContext) {
		// Only presence is checked here; datasourceId and tableId aren't checked against the
		// remote service until execute.
		ConfigParamValidator.checkParam(nodeDefine.getConfigItemStringValue("datasourceId"), "datasourceId", getLang(), new ParamValidator[] { new NotEmptyParamValidator() });
		ConfigParamValidator.checkParam(nodeDefine.getConfigItemStringValue("tableId"), "tableId", getLang(), new ParamValidator[] { new NotEmptyParamValidator() });
	}


	
}
