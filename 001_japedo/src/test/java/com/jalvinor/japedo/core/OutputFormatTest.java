/*
 * Runs Main on the sample binaries with one output format at a time and reads the results back:
 * JSON through Jackson, and the PDF as text page by page. Its helpers sampleDatabase and pdfText
 * are also used by MainTest.
 */
package com.jalvinor.japedo.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvinor.japedo.config.DatabaseConfig;
import com.jalvinor.japedo.config.JapedoConfig;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes the sample shop as JSON and as PDF.
 */
class OutputFormatTest {

	@TempDir
	Path dir;

	/**
	 * Reuses MainTest.config with the sample binaries and changes only the output format.
	 */
	static JapedoConfig config(Path dir, String format) {
		JapedoConfig config = MainTest.config(dir, "shop", MainTest.binaries(MainTest.BINARIES));
		config.getProperties().setOutputFormat(format);
		return config;
	}

	@Test
	void writesTheApplicationsAsJsonWithItsSchema() throws Exception {
		assertTrue(Main.run(config(dir, "JSON")));

		JsonNode json = new ObjectMapper().readTree(dir.resolve("applications.json").toFile());
		JsonNode app = json.get("applications").get(0);
		assertTrue("shop".equals(app.get("name").asText()));
		assertTrue(app.get("java").toString().contains("com.jalvinor.japedo.sample.PurchaseOrder"));
		// The schema file is written next to the data; only its $schema key is checked.
		assertTrue(new ObjectMapper().readTree(dir.resolve("japedo-json-schema.json").toFile()).has("$schema"));
	}

	@Test
	void writesThePdfWithTheClassesAndTheTables() throws Exception {
		JapedoConfig config = config(dir, "PDF");
		config.getApplications().getApplications().get(0).setDatabase(sampleDatabase("pdf"));
		assertTrue(Main.run(config));

		// Index 0 is the title page, so pages[1] is the second page.
		String[] pages = pdfText(dir.resolve("japedo.pdf"));
		// the table of contents follows the title page
		assertTrue(pages[1].contains("Table of Contents") && pages[1].contains("com.jalvinor.japedo.sample.Customer"));
		assertTrue(pages[1].contains("PURCHASE_ORDER"));
		assertTrue(String.join("", pages).contains("orderDate"));
	}

	/**
	 * an in-memory database that the sample's schema script creates
	 */
	static DatabaseConfig sampleDatabase(String name) {
		DatabaseConfig database = new DatabaseConfig();
		database.setUserName("sa");
		// Each name opens a separate in-memory database, so tests in one JVM do not share tables.
		database.setConnectionUrl("jdbc:h2:mem:" + name);
		database.setDriverClassName("org.h2.Driver");
		// The sample's script creates the tables, such as PURCHASE_ORDER, that the PDF checks look
		// for.
		database.setSqlScript(MainTest.SAMPLE + "/schema.sql");
		return database;
	}

	static String[] pdfText(Path pdf) throws Exception {
		try (PdfReader reader = new PdfReader(pdf.toString())) {
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			String[] pages = new String[reader.getNumberOfPages()];
			for (int page = 0; page < pages.length; page++) {
				// The extractor counts pages from 1 and the array from 0, hence page + 1.
				pages[page] = extractor.getTextFromPage(page + 1);
			}
			return pages;
		}
	}
}
