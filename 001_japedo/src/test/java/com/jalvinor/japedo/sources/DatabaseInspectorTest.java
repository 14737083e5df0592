/*
 * Runs Main.run on a one-application configuration whose database is an in-memory H2 database
 * built from an SQL script, then reads back the written name-app.js file. The run helper keeps
 * only lines matching LINE and parses each right-hand side as JSON into a map keyed by the word
 * after MAP.r0., and tests look nodes up through find, by their na value, and through column,
 * inside a node's co array. Each test uses its own database name, so the in-memory databases stay
 * apart, and the temporary directory holds both the scripts and the output.
 */
package com.jalvinor.japedo.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.DatabaseConfig;
import com.jalvinor.japedo.config.JapedoConfig;
import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool with a database entry against in-memory H2 databases and reads the written data
 * file.
 */
class DatabaseInspectorTest {

	/**
	 * A data line such as MAP.r0.db0 = {...}; gives db0 as group 1 and the JSON text before the
	 * final semicolon as group 2.
	 */
	private static final Pattern LINE = Pattern.compile("MAP\\.r0\\.(\\w+) = (.*);");

	@TempDir
	Path dir;

	@Test
	void documentsTheSampleWithItsDatabase() throws Exception {
		Map<String, JsonNode> data = run("shop", "../sample/target/classes;../sample/target/lib",
				Path.of("../sample/schema.sql"), null);
		JsonNode customer = find(data, "CUSTOMER");
		assertEquals("Table", customer.get("ty").asText());
		assertEquals("View", find(data, "CUSTOMER_ORDERS").get("ty").asText());
		JsonNode name = column(customer, "NAME");
		assertEquals(100, name.get("si").asInt());
		assertTrue(!name.get("nu").asBoolean() && column(customer, "ID").get("pk").asBoolean());
		assertEquals("PK_ORDER_PRODUCT.PRODUCT_ID", find(data, "ORDER_PRODUCT").get("fk").get(3).get("na").asText());
		assertEquals("UX_PRODUCT_NAME", find(data, "PRODUCT").get("in").get(1).get("na").asText());
		assertTrue(column(find(data, "PRODUCT"), "NAME").get("un").asBoolean());
		// Compares by identity to find the map key that holds the very node find returned.
		String customerId = data.entrySet().stream().filter(e -> e.getValue() == customer).findFirst().get().getKey();
		JsonNode entity = data.values().stream().filter(n -> n.path(0).path("na").asText().endsWith(".Customer"))
				.findFirst().get().get(0);
		// Drops the first two characters of the key, so a key such as db5 leaves 5, which the
		// entity's ta entry for CUSTOMER must hold.
		assertEquals(customerId.substring(2), entity.get("ta").get("CUSTOMER").asText());
		JsonNode seq = find(data, "SHOP_SEQ");
		assertEquals(10, seq.get("in").asInt());
		assertEquals(1, seq.get("gi").size());
	}

	@Test
	void reportsAFailingScriptStatementAndRunsTheOthers() throws Exception {
		Path script = Files.writeString(dir.resolve("bad.sql"),
				"CREATE TABLE A (id INT PRIMARY KEY);\nCREATE TABLE BROKEN (;\nCREATE TABLE B (id INT);\n");
		// System.err is swapped for an auto-flushing buffer and put back in finally, so a throwing
		// run cannot leave later tests writing into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Map<String, JsonNode> data;
		System.setErr(new PrintStream(log, true));
		try {
			data = run("bad", null, script, null);
		} finally {
			System.setErr(err);
		}
		// The log is passed as the failure message so that a mismatch shows what was written; run
		// still had to return true, so a failing statement does not fail the tool.
		assertTrue(log.toString().contains("The SQL statement [CREATE TABLE BROKEN (] failed"), log.toString());
		// B comes after the broken statement, so finding it shows the script goes on past a
		// failure.
		assertEquals("Table", find(data, "B").get("ty").asText());
	}

	@Test
	void readsAForeignKeyToAnotherTable() throws Exception {
		Path script = Files.writeString(dir.resolve("fk.sql"), "CREATE TABLE PARENT (id INT PRIMARY KEY);\n"
				+ "CREATE TABLE CHILD (id INT, PARENT_ID INT, CONSTRAINT PK_CHILD PRIMARY KEY (id),\n"
				+ " CONSTRAINT FK_PARENT FOREIGN KEY (PARENT_ID) REFERENCES PARENT (id) ON DELETE CASCADE);\n");
		Map<String, JsonNode> data = run("fk", null, script, null);
		JsonNode child = find(data, "CHILD");
		JsonNode fk = child.get("fk").get(0);
		assertEquals("FK_PARENT", fk.get("na").asText());
		assertEquals("PARENT_ID", fk.get("co").asText());
		assertEquals("PARENT", fk.get("pt").asText());
		// pi holds the referenced table's key without its db prefix, so adding the prefix back
		// must land on the PARENT node.
		assertEquals(find(data, "PARENT"), data.get("db" + fk.get("pi").asText()));
		// importedKeyCascade is the JDBC DatabaseMetaData name for the ON DELETE CASCADE rule.
		assertEquals("importedKeyCascade", fk.get("dr").asText());
		assertTrue(column(child, "PARENT_ID").get("fk").asBoolean());
	}

	@Test
	void readsOnlyTheColumnsAndKeysOfTheTablesOwnSchema() throws Exception {
		Path script = Files.writeString(dir.resolve("schemas.sql"), "CREATE SCHEMA OTHER;\n"
				+ "CREATE TABLE PUBLIC.BOOK (BOOK_ID INT PRIMARY KEY);\nCREATE TABLE OTHER.BOOK (id INT PRIMARY KEY);\n"
				+ "CREATE TABLE OTHER.SHELF (id INT, BOOK_ID INT REFERENCES PUBLIC.BOOK (BOOK_ID));\n"
				+ "CREATE TABLE OTHER.LOAN_NOTE (id INT);\nCREATE TABLE OTHER.LOANXNOTE (STRAY_COL INT);\n");
		// Only the OTHER schema is documented while PUBLIC also holds a BOOK, so columns or keys
		// read by table name alone would mix the two.
		Map<String, JsonNode> data = run("schemas", null, script, "OTHER");
		// LOAN_NOTE, as a pattern, also names LOANXNOTE
		assertEquals(1, find(data, "LOAN_NOTE").get("co").size());
		// the key into PUBLIC.BOOK is not one to OTHER.BOOK
		assertTrue(find(data, "SHELF").path("fk").isEmpty());
	}

	/**
	 * Runs the tool on the binaries with a new in-memory database, built by the script.
	 * 
	 * @return the lines of the data file by their key, like db0
	 */
	private Map<String, JsonNode> run(String name, String binaries, Path script, String schema) throws Exception {
		// The URL carries the test's name, so each test gets a fresh in-memory database under the
		// sa user with an empty password.
		DatabaseConfig db = new DatabaseConfig();
		db.setUserName("sa");
		db.setPassword("");
		db.setConnectionUrl("jdbc:h2:mem:" + name);
		db.setDriverClassName("org.h2.Driver");
		// script must not be null here, as toString is called on it; every test passes one.
		db.setSqlScript(script.toString());
		db.setSchema(schema);
		ApplicationConfig app = new ApplicationConfig();
		app.setName(name);
		app.setDatabase(db);
		// Only the sample test passes binaries, so the other tests document the database alone,
		// without a Java configuration.
		if (binaries != null) {
			app.setJava(new JavaConfig());
			app.getJava().setBinaries(binaries);
		}
		JapedoConfig cfg = new JapedoConfig();
		cfg.setProperties(new PropertiesConfig());
		cfg.getProperties().setOutputDirectory(dir.toString());
		cfg.setApplications(new JapedoConfig.Applications());
		cfg.getApplications().getApplications().add(app);
		// A false return, the tool's failure report, fails the test before any output is read.
		assertTrue(Main.run(cfg));

		Map<String, JsonNode> data = new HashMap<>();
		// The data file is named after the application and lies in the temporary output directory.
		for (String line : Files.readAllLines(dir.resolve(name + "-app.js"))) {
			Matcher m = LINE.matcher(line);
			// matches needs the whole line to fit LINE, so other lines of the file are skipped; a
			// repeated key would replace the earlier node.
			if (m.matches()) {
				data.put(m.group(1), new ObjectMapper().readTree(m.group(2)));
			}
		}
		return data;
	}

	private static JsonNode find(Map<String, JsonNode> data, String name) {
		// path avoids a null for nodes without na; with several matching nodes the one returned
		// depends on the HashMap's order, and with none get throws NoSuchElementException, failing
		// the test.
		return data.values().stream().filter(n -> name.equals(n.path("na").asText())).findFirst().get();
	}

	private static JsonNode column(JsonNode table, String name) {
		for (JsonNode column : table.get("co")) {
			if (name.equals(column.get("na").asText())) {
				return column;
			}
		}
		// Fails the calling test when the table has no column of that name.
		throw new AssertionError("no column " + name);
	}
}
