/*
 * Turns the list of analysed JPA applications into one JSON document and writes it, together with
 * its JSON schema, into the configured output directory. generateOutputPresentation wraps the list
 * in an Applications object and serialises it with the shared Jackson mapper held by
 * JsonFileParser. Only after the data file is written does it call copySchemafile, so the schema
 * is not copied when the write fails.
 */
package com.jalvinor.japedo.out.json;

import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.JsonFileParser;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.html.HtmlPresentator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;

/**
 * This presentator writes a file in JSON format.
 *
 */
public class JsonPresentator extends HtmlPresentator {

	private static final Logger LOG = Logger.getLogger(JsonPresentator.class.getName());

	/**
	 * Writes applications.json into the output directory and then copies the JSON schema next to
	 * it. A write failure is logged and thrown on.
	 */
	@Override
	public void generateOutputPresentation(List<JpaApplication> appList, PropertiesConfig properties) throws Exception {

		Applications jsonApps = new Applications(appList);

		String filename = "applications.json";
		LOG.info("write data file " + filename);
		File jsfile = new File(properties.getOutputDirectory(), filename);
		// The writer encodes as UTF-8 whatever the platform default is, and replaces any existing
		// applications.json.
		try (PrintWriter pw = new PrintWriter(jsfile, StandardCharsets.UTF_8)) {
			// The whole document is built in memory as one string before any character is printed.
			String json = JsonFileParser.jsonMapper.writeValueAsString(jsonApps);
			pw.print(json);
			pw.close();
		} catch (IOException e) {
			String err = "writing error of file " + filename + ": " + e.getMessage();
			LOG.log(LogLevel.ERROR, err, e);
			// Rethrowing after logging ends the method before the schema copy.
			throw e;
		}
		copySchemafile(properties.getOutputDirectory());
	}

	/**
	 * Copies japedo-json-schema.json from the resources into targetDirectory, overwriting an older
	 * copy. A failed copy in the file branch is only logged as a warning, but exceptions from the
	 * jar branch are not caught here and reach the caller.
	 */
	private void copySchemafile(String targetDirectory) throws Exception {
		File file = getResourceFile("japedo-resources/japedo-json-schema.json");
		// When the resource is not a plain file on disk, the work goes to extractFileFromJar with
		// the URI of the /japedo-resources folder.
		if (file.exists()) {
			try {
				Files.copy(file.toPath(), new File(targetDirectory, file.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LOG.log(LogLevel.WARN, "Failed to copy json schema file: " + e.getMessage(), e);
			}
		} else {
			// We're likely within a JAR
			extractFileFromJar(JsonPresentator.class.getResource("/japedo-resources").toURI(), "japedo-json-schema.json",
					targetDirectory);
		}
	}

}
