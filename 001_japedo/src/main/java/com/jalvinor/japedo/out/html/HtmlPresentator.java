/*
 * Builds a static HTML documentation site from analyzed JPA applications.
 * generateOutputPresentation first copies the bundled web resources into the output directory,
 * then writes one JavaScript data file per application, an optional compare.js and
 * ignoredIssues.js, the filled-in HTML page, and finally patches the copied functions.js in place.
 * The order matters: functions.js and errorTypes.js live in the copied resources folder, and the
 * HTML page links the data file names that generateDatafile stores on each application. Many parts
 * depend on the static Main.isPremium flag. Serialization failures are recorded as errors on the
 * application rather than thrown.
 */
package com.jalvinor.japedo.out.html;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JsonFileParser;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.diff.ModelComparer;
import com.jalvinor.japedo.model.db.PartitionDefinition;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.DomainModel;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HtmlPresentator {

	private static final Logger LOG = Logger.getLogger(HtmlPresentator.class.getName());

	/**
	 * Appended to the output directory string rather than resolved as a child, so it starts with
	 * the platform separator; buildJSErrorTypeFile builds the same folder by hand.
	 */
	private static final String RESOURCE_OUT_PATH = File.separator + "resources";

	/**
	 * Injected into the page only in premium mode.
	 */
	private static final String SEARCHFIELD = "<div style=\"margin-top: 7px; margin-right:100px; float: left\">\r\n"
			+ "\t\t\t\t\t\t<label for=\"search\">Search:</label>\r\n"
			+ "\t\t\t\t\t\t<input id=\"search\">\r\n"
			+ "\t\t\t\t\t</div>";

	private static final String PERSISTENCEUNIT_TYPES_LINK = "<li><a class=\"pertypes\" id=\"t-pus\">Persistence Units</a>"
			+ "<div class=\"showCounts\" id=\"puCount\" style=\"float:right\"></div>"
			+ "</li>";

	private static final String COMPARE_MENUITEM = "<li><div>Compare</div></li>";

	private static final String ERRORREPORT_MENUITEM = "<li><div>Issue Report</div></li>";

	private static final String PARTITIONINGS = "<li><a class=\"pertypes\" id=\"t-par\">Partitionings</a>"
			+ "<div class=\"showCounts\" id=\"partCount\" style=\"float:right\"></div>"
			+ "</li>";

	/**
	 * The four %s placeholders are filled by String.format in writeSettingsDiv, in this order:
	 * popup radio, panel radio, super class checkbox, counts checkbox. Each gets either a checked
	 * attribute or an empty string. Adding a placeholder needs a matching argument there, and a
	 * literal percent sign must be written as %%.
	 */
	private static final String SETTINGS_POPUP = " <div id=\"settingsPopup\" title=\"Settings\">\r\n"
			+ "          <table><tr>"
			+ "            <td><label>Show long texts in</label></td>"
			+ "           <td><input type=\"radio\" id=\"showD-POPUP\" name=\"showLoDescr\" value=\"POPUP\" %s></td>"
			+ "            <td style=\"text-align:left;\">Popup</td>"
			+ "           <td><input type=\"radio\" id=\"showD-PANEL\" name=\"showLoDescr\" value=\"PANEL\" %s></td>"
			+ "           <td style=\"text-align:left;\">Panel</td>" + "           </tr>\r\n"
			+ "          <tr>"
			+ "            <td><label>Super class attributes</label></td>"
			+ "           <td colspan=\"4\"><input type=\"checkbox\" id=\"showSuper\" name=\"showSuper\" value=\"showSuper\" %s></td>"
			+ "            </tr>" + "          <tr><td><label>Show counts</label></td>\r\n"
			+ "           <td colspan=\"4\"><input type=\"checkbox\" id=\"showCounts\" name=\"showCounts\" value=\"showCounts\" %s></td>"
			+ "            </tr>" + "          </table>\r\n" + "   </div>\r\n";

	public void generateOutputPresentation(final List<JpaApplication> appList, PropertiesConfig properties) throws Exception {
		// Must run first: prepareFunctionsJS reads functions.js from the copied folder, and each
		// generateDatafile call writes errorTypes.js into it.
		copyHtmlResources(properties.getOutputDirectory());
		// Sets each application's data filename, which prepareHtmlPage later turns into script
		// tags.
		appList.stream().forEach(app -> generateDatafile(app, properties));
		// The result decides both the compare menu item and the compare.js script tag.
		boolean diffsExist = prepareCompareJS(properties.getOutputDirectory());
		prepareIgnoredIssuesJS(appList, properties.getOutputDirectory());
		prepareHtmlPage(appList, properties, diffsExist);
		prepareFunctionsJS(appList, properties);
	}

	/**
	 * Collects the distinct hash codes of ignored errors across all applications, keeping
	 * first-seen order. The codes are written as one comma-separated string in the global IGNORED.
	 */
	private void prepareIgnoredIssuesJS(final List<JpaApplication> appList, String outputDirectory) throws Exception {
		if (!Main.isPremium) {
			return;
		}

		List<String> list = new ArrayList<>();
		for (JpaApplication app : appList) {
			for (AnalyzeError err : app.getIgnoredErrors()) {
				if (!list.contains(err.getAbsHashcode())) {
					list.add(err.getAbsHashcode());
				}
			}
		}

		String js = "";
		// Prefixes every item with ", " and then strips the first two characters; ids 12 and 34
		// give ", 12, 34" and then "12, 34". With no ids the result is IGNORED = "".
		for (String item : list) {
			js = js + ", " + item;
		}
		if (js.length() > 0) {
			js = js.substring(2);
		}
		js = "// Add the IDs of issues that should be ignored as a comma separated list\n" + "IGNORED = \"" + js + "\";";

		File jsfile = new File(outputDirectory, "ignoredIssues.js");
		try (PrintWriter pw = new PrintWriter(jsfile)) {
			pw.print(js);
			pw.close();
		}
	}

	/**
	 * Reads the diff lists from ModelComparer's static state. When both lists are empty, nothing
	 * is written and false is returned. Otherwise both lists are serialized to JSON and assigned
	 * to the globals TABLEDIFF and CLASSDIFF.
	 */
	private boolean prepareCompareJS(String targetDir) throws Exception {
		if (ModelComparer.getClassDiffList().isEmpty() && ModelComparer.getTableDiffList().isEmpty()) {
			return false;
		}

		String tableJson = JsonFileParser.jsonMapper.writeValueAsString(ModelComparer.getTableDiffList());
		String classJson = JsonFileParser.jsonMapper.writeValueAsString(ModelComparer.getClassDiffList());
		LOG.info("write compare data file compare.js");
		File jsfile = new File(targetDir, "compare.js");

		try (PrintWriter pw = new PrintWriter(jsfile)) {
			pw.print("TABLEDIFF = " + tableJson);
			pw.print(";\n");
			pw.print("CLASSDIFF = " + classJson);
			pw.print(";");
			pw.close();
		}
		return true;
	}

	/**
	 * Rewrites the functions.js copy in the output resources folder by plain text replacement of
	 * placeholders. It depends on copyHtmlResources having run, and on each placeholder appearing
	 * in that file exactly as spelled here.
	 */
	private void prepareFunctionsJS(List<JpaApplication> appList, PropertiesConfig properties) throws IOException {
		Path path = Paths.get(properties.getOutputDirectory() + RESOURCE_OUT_PATH, "functions.js");
		String js = Files.readString(path);
		js = js.replace("%longDescriptionTarget%", properties.getLongDescriptionTarget().name().toUpperCase());
		// String.valueOf(true).toUpperCase() gives TRUE, and false gives FALSE.
		js = js.replace("%showSuperclassAttributes%",
				String.valueOf(properties.isShowAttributesOfHierarchy()).toUpperCase());
		js = js.replace("%showCounts%", String.valueOf(properties.isShowCounts()).toUpperCase());
		if (Main.isPremium) {
			String code = "isPremium = 1;";
			String runIdsJs = "";
			for (JpaApplication appl : appList) {
				// Single quotes in names are escaped because each name sits inside a single-quoted
				// JS literal. For apps "A" run 1 and "B" run 2 this produces RUNIDS = [{na:'A',
				// id:1}, {na:'B', id:2}].
				runIdsJs = runIdsJs + ", {na:'" + appl.getName().replace("'", "\\'") + "', id:" + appl.getRun() + "}";
			}
			// substring(2) drops the leading ", " and get(0) makes the first application's run the
			// initial one; both require a non-empty appList.
			code = code + "\nRUNIDS = [" + runIdsJs.substring(2) + "];";
			code = code + "\nvar currentRun = 'r" + appList.get(0).getRun() + "';";
			js = js.replace("isPremiumPlaceholder;", code);
			String execHtml = "";
			for (JpaApplication appl : appList) {
				// Each branch starts with "else if", so the generated text only parses as a
				// continuation of a preceding if block. The compared text is the application name
				// as shown in the switch menu built by createSwitchHtml.
				execHtml = execHtml + "else if (ui.item.text() == '" + appl.getName().replace("'", "\\'") + "') {\n" + "\t\t\t\tcurrentRun = 'r"
						+ appl.getRun() + "';\n" + "\t\t\t\tinit();\n" + "\t\t\t} ";
			}
			js = js.replace("executionsPlaceholder", execHtml);
		} else {
			// Outside premium mode, currentRun is fixed to run 0 and no switch branches are
			// generated.
			js = js.replace("isPremiumPlaceholder;", "var currentRun = 'r0';");
			js = js.replace("executionsPlaceholder", "");
		}
		// TRUNCATE_EXISTING keeps leftover bytes of the longer original file from trailing the
		// shorter rewritten content.
		Files.write(path, js.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	private void prepareHtmlPage(final List<JpaApplication> appList, PropertiesConfig properties, boolean diffsExist)
			throws IOException {
		// The template comes from the classpath root. Joining the lines with "\n" normalizes the
		// template's line endings.
		InputStream input = this.getClass().getResourceAsStream("/japedo.html");
		String template = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)).lines()
				.collect(Collectors.joining("\n"));
		input.close();
		boolean partitioningsExist = false;
		// Partitionings are offered if any application has at least one partition definition.
		for (JpaApplication appl : appList) {
			if (!appl.getDatabase().getPartitions().isEmpty()) {
				partitioningsExist = true;
			}
		}

		// Every named placeholder gets either its HTML fragment or an empty string. The premium
		// conditions here match those under which the referenced files and data are produced.
		String html = TemplateSubstitutor.with("puTypesLink", getPersistenceUnitsLabel())
				.and("domainObjectTypesLink", Main.isPremium ? "<p class=\"typesLabel\">Domain Design</p>"
						+ "<ul id=\"t-ul\" style=\"padding-left: 15px\">"
						+ "<li><a class=\"pertypes\" id=\"t-domain\">Domains</a></li>"
						+ "<li><a class=\"pertypes\" id=\"t-allDomain\">Domain Objects</a></li></ul>" : "")
				.and("settings", writeSettingsDiv(properties))
				.and("searchField", Main.isPremium ? SEARCHFIELD : "")
				.and("errorReportLink", Main.isPremium ? ERRORREPORT_MENUITEM : "")
				.and("switch_menuitem", Main.isPremium ? createSwitchHtml(appList) : "")
				.and("downloads", Main.isPremium ? createDownloads(properties) : "")
				.and("partitionings", partitioningsExist ? PARTITIONINGS : "")
				.and("compare_menuitem", Main.isPremium && diffsExist ? COMPARE_MENUITEM : "")
				.resolveTemplate(template);

		// Script tags are inserted right after the marker comment: data files in appList order,
		// then compare.js, then ignoredIssues.js. These are the same conditions under which those
		// files were written, so no tag points to a missing file.
		String files = "";
		for (JpaApplication appl : appList) {
			files = files + "\n\t<script src=\"" + appl.getDataFilename() + "\"></script>";
		}
		if (diffsExist) {
			files = files + "\n\t<script src=\"compare.js\"></script>";
		}
		if (Main.isPremium) {
			files = files + "\n\t<script src=\"ignoredIssues.js\"></script>";
		}
		html = html.replace("<!-- japedo data files -->", "<!-- japedo data files -->" + files);

		File file = new File(properties.getOutputDirectory(), properties.getOutputFilename() + ".html");
		// The output file name may contain subfolders, so its parent is created if it does not
		// exist yet.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		LOG.info("Output html documentation to: " + file.getAbsolutePath());

		try (PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8)) {
			pw.print(html);
			pw.close();
		}
	}

	/**
	 * A fixed Download submenu with links relative to the HTML page. Neither linked file is
	 * written by this class.
	 */
	private Object createDownloads(PropertiesConfig properties) {
		String html = "<li><div>Download</div><ul>";
		html = html + "<li><div><a href=\"applications.json\" download>JSON</a></div></li>";
		html = html + "<li><div><a href=\"japedo-json-schema.json\" download>Japedo JSON Schema</a></div></li>";
		html = html + "</ul></li>";
		return html;
	}

	/**
	 * With fewer than two applications, switching is shown as a disabled item. Otherwise each name
	 * becomes a submenu entry, inserted as raw text; its text is what the generated functions.js
	 * branches compare against.
	 */
	private String createSwitchHtml(List<JpaApplication> appList) {
		if (appList.size() < 2) {
			return "<li class=\"ui-state-disabled\"><div>Switch Application</div></li>";
		} else {
			String html = "<li><div>Switch Application</div><ul>";
			for (JpaApplication appl : appList) {
				html = html + "<li><div>" + appl.getName() + "</div></li>";
			}
			html = html + "</ul></li>";
			return html;
		}
	}

	/**
	 * Writes one data file per application. An early return when a filename is already set means
	 * repeated calls write the file only once. Objects are assigned under MAP.r<run> with a type
	 * prefix plus id, for example run 3 and table id 7 give "MAP.r3.db7 = {...};". The pu, do, dd
	 * and pa entries appear only in premium mode.
	 */
	public void generateDatafile(final JpaApplication javaApp, PropertiesConfig properties) {
		if (javaApp.getDataFilename() != null) {
			return;
		}

		// MAP.r<run> must be created before any property assignments on it.
		String jsData = "\n\nMAP.r" + javaApp.getRun() + " = {};";
		if (Main.isPremium) {
			jsData = jsData + buildJSPersistenceUnits(javaApp, javaApp.getRun());
			jsData = jsData + buildJSDomains(javaApp, javaApp.getRun());
			jsData = jsData + buildJSPartitions(javaApp, javaApp.getRun());
		}
		jsData = jsData + buildJSTables(javaApp, javaApp.getRun());
		jsData = jsData + buildJSSequences(javaApp, javaApp.getRun());
		jsData = jsData + buildJSJpaClasses(javaApp, javaApp.getRun());
		jsData = jsData + buildJSGenerators(javaApp, javaApp.getRun());
		jsData = jsData + buildJSDescriptions(javaApp, javaApp.getRun());
		jsData = jsData + "\n\nSVG.r" + javaApp.getRun() + " = {};";
		jsData = jsData + buildJsDiagrams(javaApp, javaApp.getRun());
		// Built last but prepended, so APP.r<run> comes first in the file. By then any errors that
		// the builders above added to javaApp are already on the object.
		jsData = buildJSApplication(javaApp, javaApp.getRun()) + jsData;

		// The filename is stored before writing, so on a write failure the HTML still references
		// it and later calls do not retry.
		String jsDataFilename = sanitizeFilename(javaApp.getName());
		javaApp.setDataFilename(jsDataFilename);
		LOG.info("write data file " + jsDataFilename);
		File jsfile = new File(properties.getOutputDirectory(), jsDataFilename);
		try (PrintWriter pw = new PrintWriter(jsfile, StandardCharsets.UTF_8)) {
			pw.print(jsData);
			pw.close();
		} catch (IOException e) {
			String err = "writing error of file " + jsDataFilename + ": " + e.getMessage();
			LOG.log(LogLevel.ERROR, err, e);
			AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
			javaApp.addError(error);
		}

		// Runs once per application against the same resources/errorTypes.js, so each call
		// overwrites the file and the last application's map remains.
		buildJSErrorTypeFile(javaApp, properties);
	}

	/**
	 * Writes each entry of the application's error type map as "ERD.<key> = <json>" on its own
	 * line. Any failure, including a JSON error, is logged and recorded as an internal error on
	 * the application.
	 */
	private void buildJSErrorTypeFile(final JpaApplication javaApp, PropertiesConfig properties) {
		String jsData = "";
		File jsfile = new File(properties.getOutputDirectory() + File.separator + "resources", "errorTypes.js");
		try (PrintWriter pw = new PrintWriter(jsfile)) {

			for (Map.Entry<String, ErrorType> en : javaApp.getErrorTypeMap().entrySet()) {
				String json = JsonFileParser.jsonMapper.writeValueAsString(en.getValue());
				jsData = jsData + "\nERD." + en.getKey() + " = " + json;
			}
			pw.print(jsData);
			pw.close();
		} catch (Exception e) {
			String err = "writing error of file errorTypes.js: " + e.getMessage();
			LOG.log(LogLevel.ERROR, err, e);
			AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
			javaApp.addError(error);
		}
	}

	/**
	 * listFiles returns null when the resolved path is not an existing directory.
	 * copyHtmlResources uses that null to switch to jar extraction.
	 */
	private static File[] getResourceFolderFiles(String folder) {
		return getResourceFile(folder).listFiles();
	}

	/**
	 * A resource of the thread's class loader as a file. A resource inside a jar gives a path that
	 * does not exist.
	 */
	protected static File getResourceFile(String name) {
		// For a jar URL, getPath yields text like "file:/.../app.jar!/japedo-resources", which is
		// not an existing file on disk.
		URL url = Thread.currentThread().getContextClassLoader().getResource(name);
		// A file URL is percent-encoded, e.g. a blank as %20.
		return new File("file".equals(url.getProtocol()) ? Paths.get(URI.create(url.toString())).toString() : url.getPath());
	}

	/**
	 * Copies only the top-level entries of japedo-resources, overwriting earlier copies. A failed
	 * copy is logged as a warning and the remaining files are still copied.
	 */
	private void copyHtmlResources(String targetDirectory) throws IOException {
		File file = new File(targetDirectory + RESOURCE_OUT_PATH);
		LOG.log(LogLevel.DEBUG, "copy html resources to " + file.getAbsolutePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		File[] fileList = getResourceFolderFiles("japedo-resources");
		if (fileList != null) {
			for (File resourceFile : fileList) {
				try {
					Files.copy(resourceFile.toPath(), new File(file, resourceFile.getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LOG.log(LogLevel.WARN, "Failed to copy html resources: " + e.getMessage(), e);
				}
			}
		} else {
			// resources are not a plain directory, so they are packaged inside a jar
			extractResourcesFromJar(targetDirectory);
		}
	}

	/**
	 * Opens the jar as a zip file system to list the resource folder. Each file is then copied
	 * through a JarURLConnection rather than through this file system.
	 */
	private void extractResourcesFromJar(String targetDirectory) throws IOException {
		String resourceDir = "/japedo-resources";
		URI uri = null;
		try {
			uri = HtmlPresentator.class.getResource(resourceDir).toURI();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

		try (FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
			Path path = fileSystem.getPath(resourceDir);

			// A walk of depth 1 yields the folder itself and its direct children. The folder is
			// skipped by comparing its name.
			try (Stream<Path> walk = Files.walk(path, 1)) {

				Iterator<Path> it = walk.iterator();
				while (it.hasNext()) {
					Path p = it.next();
					if (!"japedo-resources".equals(p.getFileName().toString())) {
						extractFileFromJar(uri, p.getFileName().toString(), targetDirectory + RESOURCE_OUT_PATH);
					}
				}
			}
		}
	}

	/**
	 * Copies one jar entry to targetDirectory/filename, overwriting any existing file. Given a
	 * folder URI such as "jar:file:/a.jar!/japedo-resources" and "functions.js", it opens
	 * ".../japedo-resources/functions.js".
	 */
	protected void extractFileFromJar(URI uri, String filename, String targetDirectory) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The URI of the resource folder in a jar has no trailing slash.
			URL url = new URL(uri.toString() + "/" + filename);
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			JarFile jarfile = conn.getJarFile();
			JarEntry jarEntry = conn.getJarEntry();
			in = new BufferedInputStream(jarfile.getInputStream(jarEntry));
			out = new BufferedOutputStream(new FileOutputStream(targetDirectory + File.separator + filename));

			// Copies in 2048-byte chunks until read reports end of stream (-1).
			byte[] buffer = new byte[2048];
			for (;;) {
				int nBytes = in.read(buffer);
				if (nBytes <= 0) {
					break;
				}
				out.write(buffer, 0, nBytes);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	/**
	 * Replaces each whitespace character and each of < > : , ; | + ' # * ( ) with an underscore,
	 * then appends "-app.js". For example, "My App (v2)" becomes "My_App__v2_-app.js". A null name
	 * is returned unchanged.
	 */
	private String sanitizeFilename(String s) {
		if (s == null) {
			return s;
		}
		return s.replaceAll("[<>\\h\\v\\s:,;|+'#\\*\\(\\)]", "_") + "-app.js";
	}

	/**
	 * Exactly one radio button is checked: PANEL only for the PANEL target, popup for any other
	 * value. The arguments passed to String.format follow the order of the placeholders in
	 * SETTINGS_POPUP.
	 */
	private String writeSettingsDiv(PropertiesConfig properties) {
		String popup = "";
		String panel = "";
		String showSuper = "";
		String showCount = "";

		if (properties.getLongDescriptionTarget() == PropertiesConfig.LongDescriptionTarget.PANEL) {
			panel = "checked=\"checked\"";
		} else {
			popup = "checked=\"checked\"";
		}
		if (properties.isShowAttributesOfHierarchy()) {
			showSuper = "checked=\"checked\"";
		} else {
			showSuper = "";
		}
		if (properties.isShowCounts()) {
			showCount = "checked=\"checked\"";
		} else {
			showCount = "";
		}

		return String.format(SETTINGS_POPUP, popup, panel, showSuper, showCount);
	}

	private String getPersistenceUnitsLabel() {
		if (Main.isPremium) {
			return PERSISTENCEUNIT_TYPES_LINK;
		} else {
			return "";
		}
	}

	/**
	 * Follows the pattern shared by the builders below: each object is serialized with the shared
	 * jsonMapper and emitted as "MAP.r<run>.<prefix><id> = <json>;". An object that fails to
	 * serialize is skipped and recorded as an internal error, and the loop continues with the
	 * rest.
	 */
	private String buildJSPersistenceUnits(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (JpaPersistenceUnit pu : javaApp.getPersistenceUnits().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(pu);
				js = js + "\nMAP.r" + run + ".pu" + pu.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of persistence unit " + pu.getPersistenceUnit().getName() + ": "
						+ e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * Returns only a newline outside premium mode. Domain objects use the prefix do and domains
	 * use dd, both in one returned string.
	 */
	private String buildJSDomains(final JpaApplication javaApp, int run) {
		if (!Main.isPremium) {
			return "\n";
		}

		String js = "";

		for (ClassModel domainObject : javaApp.getDomainObjects().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(domainObject);
				js = js + "\nMAP.r" + run + ".do" + domainObject.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of domain object " + domainObject.getQualifiedName() + ": "
						+ e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		for (DomainModel dom : javaApp.getDomains().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(dom);
				js = js + "\nMAP.r" + run + ".dd" + dom.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of domain " + dom.getName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * Partition definitions use the prefix pa and are emitted only in premium mode.
	 */
	private String buildJSPartitions(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (PartitionDefinition pdef : javaApp.getDatabase().getPartitions().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(pdef);
				js = js + "\nMAP.r" + run + ".pa" + pdef.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of partition of table " + pdef.getTableName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * Tables and views share the db prefix, so their ids must not overlap for both to remain in
	 * MAP.
	 */
	private String buildJSTables(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (Table table : javaApp.getDatabase().getTables().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(table);
				js = js + "\nMAP.r" + run + ".db" + table.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of table " + table.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		for (Table table : javaApp.getDatabase().getViews().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(table);
				js = js + "\nMAP.r" + run + ".db" + table.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of table " + table.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	private String buildJSSequences(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (Sequence sequence : javaApp.getDatabase().getSequences().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(sequence);
				js = js + "\nMAP.r" + run + ".se" + sequence.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of sequence " + sequence.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * Each map value is a list of class models written as one JSON array. Its key comes from
	 * getJpaKeys, looked up by the first model's qualified name, so every list must be non-empty.
	 * A missing key ends up as the literal text "null" in the property name.
	 */
	private String buildJSJpaClasses(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (List<ClassModel> models : javaApp.getRawClassModels().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(models);
				js = js + "\nMAP.r" + run + ".jp" + javaApp.getJpaKeys().get(models.get(0).getQualifiedName()) + " = "
						+ json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of " + models.get(0).getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		for (List<ClassModel> models : javaApp.getRawEnumClassModels().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(models);
				js = js + "\nMAP.r" + run + ".jp" + javaApp.getJpaKeys().get(models.get(0).getQualifiedName()) + " = "
						+ json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of " + models.get(0).getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * Id generators use the prefix ge.
	 */
	private String buildJSGenerators(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (IdGenerator generator : javaApp.getIdGenerators().values()) {
			try {
				String json = JsonFileParser.jsonMapper.writeValueAsString(generator);
				js = js + "\nMAP.r" + run + ".ge" + generator.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of generator " + generator.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}

		return js;
	}

	/**
	 * The map is keyed by the description text, with the id as its value. The text goes into a
	 * single-quoted literal without any escaping here.
	 */
	private String buildJSDescriptions(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (Map.Entry<String, String> entry : javaApp.getDescriptions().entrySet()) {
			js = js + "\nMAP.r" + run + ".ds" + entry.getValue() + " = '" + entry.getKey() + "';";
		}

		return js;
	}

	/**
	 * Each diagram's SVG text goes into a single-quoted literal under SVG.r<run>, keyed by the
	 * bare diagram id with no type prefix.
	 */
	private String buildJsDiagrams(final JpaApplication javaApp, int run) {
		String js = "\n";

		for (Diagram diagram : javaApp.getDiagrams()) {
			js = js + "\nSVG.r" + run + "." + diagram.getId() + " = '" + diagram.getDiagram() + "';";
		}

		return js;
	}

	/**
	 * On failure, an empty string is returned, so the data file lacks the APP entry but still
	 * holds all the MAP and SVG entries.
	 */
	private String buildJSApplication(final JpaApplication javaApp, int run) {
		try {
			String json = JsonFileParser.jsonMapper.writeValueAsString(javaApp);
			return "APP.r" + run + " = " + json + ";";
		} catch (JsonProcessingException e) {
			String err = "json processing error of application " + javaApp.getName() + ": " + e.getMessage();
			LOG.log(LogLevel.ERROR, err, e);
			AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
			javaApp.addError(error);
			return "";
		}
	}
}
