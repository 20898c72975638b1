/*
 * Runs whole flows through FlowRunner.run against a local HTTP server fed a data file written at
 * class setup, then checks the DatasetEvent each node left in FlowContext outputs. All tests share
 * one Spark session and one server.
 */
package zaldatix.datamining.engine.execute.node.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.MDYunServer;
import zaldatix.datamining.engine.domain.RestfulRequestData;
import zaldatix.datamining.engine.execute.FlowContext;
import zaldatix.datamining.engine.execute.FlowRunner;
import zaldatix.datamining.engine.execute.event.DatasetEvent;
import zaldatix.datamining.engine.execute.exception.CheckedException;
import zaldatix.datamining.engine.execute.exception.ExecuteException;

/**
 * Runs flows through FlowRunner against the stand-in server, on data written here.
 */
public class MDYunDataSourceNodeTest {

	/**
	 * BIG_ROWS is replaced in start by generated rows. Datasource refused hands out sign old, but
	 * app k2 only accepts s2, so its row requests are rejected.
	 */
	private static final String DATA = """
		{"apps": {"k1": "s1", "k2": "s2"},
		 "datasources": {
		  "sales": {"appKey": "k1", "sign": "s1", "worksheets": {
		   "big": {"fields": [{"controlId": "name", "controlName": "名称", "alias": null, "type": 2},
		     {"controlId": "n", "controlName": "序号", "alias": "num", "type": 28},
		     {"controlId": "parity", "controlName": "奇偶", "alias": "", "type": 11}], "rows": BIG_ROWS},
		   "types": {"fields": [{"controlId": "text", "controlName": "text", "alias": null, "type": 2}, {"controlId": "day", "controlName": "day", "alias": null, "type": 15}, {"controlId": "minute", "controlName": "minute", "alias": null, "type": 16},
		     {"controlId": "second", "controlName": "second", "alias": null, "type": 38}, {"controlId": "price", "controlName": "price", "alias": null, "type": 6}, {"controlId": "count", "controlName": "count", "alias": null, "type": 36},
		     {"controlId": "box", "controlName": "box", "alias": null, "type": 10}, {"controlId": "user", "controlName": "user", "alias": null, "type": 26}, {"controlId": "dept", "controlName": "dept", "alias": null, "type": 27}, {"controlId": "rel", "controlName": "rel", "alias": null, "type": 29}],
		    "rows": [{"text": null, "day": "2024-03-01", "minute": "2024-03-01 08:30", "second": "2024-03-01 08:30:15", "price": "2.5",
		      "count": 7, "box": "[{\\"sid\\":\\"s1\\"}]", "user": "[{\\"fullname\\":\\"张三\\"}]", "dept": "{\\"fullname\\":\\"销售部\\"}",
		      "rel": "[{\\"rowid\\":\\"r1\\",\\"sid\\":\\"s1\\"}]"},
		     {"text": "t", "day": "", "box": "[{\\"sid\\":\\"a\\"},{\\"sid\\":\\"b\\"}]", "user": "[]", "dept": null, "rel": "{\\"rowid\\":\\"r2\\"}"}]},
		   "empty": {"fields": [{"controlId": "name", "controlName": "name", "alias": null, "type": 2}, {"controlId": "day", "controlName": "day", "alias": null, "type": 15}], "rows": []}}},
		  "refused": {"appKey": "k2", "sign": "old", "worksheets": {"big": {"fields": [], "rows": []}}}}}
		""";

	private static SparkSession spark;

	private static HttpServer server;

	private static Path dir;

	@BeforeClass
	public static void start() throws IOException {
		// Row i gets n as the string form of i and alternating parity, so n is unique and exactly
		// 1250 of the 2500 rows are odd.
		JSONArray big = new JSONArray();
		for (int i = 0; i < 2500; i++)
			big.put(new JSONObject().put("name", "r" + i).put("n", String.valueOf(i)).put("parity", i % 2 == 0 ? "even" : "odd"));
		dir = Files.createTempDirectory("mdyun");
		Path data = Files.writeString(dir.resolve("data.json"), DATA.replace("BIG_ROWS", big.toString()));
		// Port 0 lets the OS pick a free port, which is then read back from the server address.
		server = MDYunServer.start(0, data.toString());
		// CommonConfiguration.get consults system properties on each call, so this override takes
		// effect even after the class has loaded.
		System.setProperty("monitor.receive.url", "http://localhost:" + server.getAddress().getPort() + "/monitor/receiveEvent");
		spark = FlowRunner.localSpark();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		spark.stop();
	}

	private static JSONObject node(String id, String datasourceId, String tableId) {
		// The type must equal MDYunDataSourceNode's @NodeType for createNode to find it. org.json
		// drops a key put with null, so a null tableId leaves the item absent, and it then reads
		// as an empty string.
		return new JSONObject().put("id", id).put("type", "MINGDAOYUN_DATASOURCE")
				.put("config", new JSONObject().put("datasourceId", datasourceId).put("tableId", tableId));
	}

	private static FlowContext run(JSONObject... nodes) throws IOException {
		// Each flow gets parameter p = odd; flow.json is overwritten on every call.
		JSONObject flow = new JSONObject().put("parameters", new JSONObject().put("p", "odd")).put("nodes", new JSONArray(nodes));
		return FlowRunner.run(Files.writeString(dir.resolve("flow.json"), flow.toString()).toString(), spark);
	}

	private static DatasetEvent output(FlowContext flowContext, String id) {
		return (DatasetEvent) flowContext.getOutputs().get(id)[0];
	}

	@Test
	public void extractsAllPagesInFieldOrder() throws IOException {
		DatasetEvent event = output(run(node("a", "sales", "app.sheet.big")), "a");
		Dataset<Row> dataset = event.getDataset();
		// 2500 rows with 2500 distinct n values show that no page was skipped or fetched twice.
		assertEquals(2500, dataset.count());
		assertEquals(2500, dataset.select("n").distinct().count());
		// The order follows the field list, and the names are control ids, not the alias num.
		assertEquals("[name, n, parity]", Arrays.toString(dataset.columns()));
		assertEquals("struct<name:string,n:int,parity:string>", dataset.schema().simpleString());
		// The column alias is the control name, and type 28 gives IntegerType, so the string "7"
		// reads back as int 7.
		assertEquals("序号", event.getColumns().get(1).getAlias());
		assertEquals("IntegerType", event.getColumns().get(1).getType());
		assertEquals(7, dataset.filter("name = 'r7'").first().getInt(1));
	}

	@Test
	public void escapedFilterWithParameterGoesWithEveryPage() throws IOException {
		JSONObject filtered = node("f", "sales", "big");
		// The quotes are backslash-escaped in the item text and ${p} becomes odd; 1250 rows with
		// none even show that the filter went with every page.
		filtered.getJSONObject("config").put("filters", "[{\\\"controlId\\\":\\\"parity\\\",\\\"value\\\":\\\"${p}\\\"}]");
		Dataset<Row> dataset = output(run(filtered), "f").getDataset();
		assertEquals(1250, dataset.count());
		assertEquals(0, dataset.filter("parity != 'odd'").count());
	}

	@Test
	public void emptyWorksheetKeepsSchema() throws IOException {
		DatasetEvent event = output(run(node("e", "sales", "empty")), "e");
		assertEquals(0, event.getDataset().count());
		// With no rows, the schema still comes from the field list; type 15 maps to timestamp.
		assertEquals("struct<name:string,day:timestamp>", event.getDataset().schema().simpleString());
		assertEquals(2, event.getColumns().size());
	}

	@Test
	public void upstreamDatasetIsPassedOn() throws IOException {
		JSONObject downstream = node("b", "sales", "big").put("upstream", new JSONArray().put("a"));
		FlowContext flowContext = run(node("a", "sales", "empty"), downstream);
		// The assertion checks for the same instance, so b hands on a's dataset rather than
		// reading worksheet big.
		assertSame(output(flowContext, "a").getDataset(), output(flowContext, "b").getDataset());
	}

	@Test
	public void emptyIdsAreRefusedInConfiguredLanguage() {
		// With lang unset, the engine.properties default gives the Chinese message; a null id and
		// a blank id fail alike.
		assertEquals("tableId 不能为空.", assertThrows(CheckedException.class, () -> run(node("c", "sales", null))).getMessage());
		assertEquals("datasourceId 不能为空.", assertThrows(CheckedException.class, () -> run(node("c", " ", "big"))).getMessage());
		System.setProperty("lang", "en_US");
		try {
			assertEquals("tableId must not be empty.", assertThrows(CheckedException.class, () -> run(node("c", "sales", ""))).getMessage());
		} finally {
			// Clearing the property in finally keeps English messages out of other tests even when
			// the assertion fails.
			System.clearProperty("lang");
		}
	}

	@Test
	public void serverErrorsStopTheNode() {
		// An unknown datasource or worksheet fails the config check; a rejected sign fails only
		// when rows are requested, with ExecuteException.
		assertEquals("令牌信息获取失败.", assertThrows(CheckedException.class, () -> run(node("x", "nope", "big"))).getMessage());
		assertEquals("表信息获取失败.", assertThrows(CheckedException.class, () -> run(node("x", "sales", "nope"))).getMessage());
		assertEquals("请求数据失败.", assertThrows(ExecuteException.class, () -> run(node("x", "refused", "big"))).getMessage());
	}

	@Test
	public void valuesAreCompletedFlattenedAndCast() throws IOException {
		Dataset<Row> dataset = output(run(node("t", "sales", "types")), "t").getDataset();
		// The test relies on rows coming back in the data file's order.
		Row first = dataset.collectAsList().get(0);
		Row second = dataset.collectAsList().get(1);
		// Null text becomes an empty string; a date-only value gives midnight, and a value without
		// seconds gets :00.
		assertEquals("", first.getAs("text"));
		assertEquals(Timestamp.valueOf("2024-03-01 00:00:00"), first.getAs("day"));
		assertEquals(Timestamp.valueOf("2024-03-01 08:30:00"), first.getAs("minute"));
		assertEquals(Timestamp.valueOf("2024-03-01 08:30:15"), first.getAs("second"));
		// An empty date string becomes null.
		assertEquals(null, second.getAs("day"));
		assertEquals(2.5, first.<Double>getAs("price"), 0);
		// a whole JSON number stays whole
		assertEquals(7L, (long) first.<Long>getAs("count"));
		assertEquals("[s1, 张三, 销售部, r1]", Arrays.toString(new Object[] { first.getAs("box"), first.getAs("user"), first.getAs("dept"), first.getAs("rel") }));
		// Two box entries, an empty user list and a null dept each give an empty string; rel given
		// as an object instead of a list still yields r2.
		assertEquals("[, , , r2]", Arrays.toString(new Object[] { second.getAs("box"), second.getAs("user"), second.getAs("dept"), second.getAs("rel") }));
	}

	@Test
	public void busyAnswerIsRetried() throws IOException {
		AtomicInteger calls = new AtomicInteger();
		HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		busy.createContext("/", exchange -> {
			// The first call answers busy code 90001; later calls return one page with total 1.
			String body = calls.getAndIncrement() == 0 ? "{\"error_code\":90001}" : "{\"error_code\":1,\"data\":{\"rows\":[{\"a\":\"1\"}],\"total\":1}}";
			// The bodies are ASCII, so the char count equals the byte length the header needs.
			exchange.sendResponseHeaders(200, body.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		});
		busy.start();
		try {
			// Exactly two calls show a single retry after the busy answer.
			RestfulRequestData[] pages = new MDYunDataSourceNode(null).getRestfulData(null, "http://localhost:" + busy.getAddress().getPort(), "{}", 1000);
			assertEquals(2, calls.get());
			assertEquals(1, pages[0].getTotal());
		} finally {
			busy.stop(0);
		}
	}

}
