/*
 * Loads stored analysis results from JavaScript-like data files and rebuilds JpaApplication models
 * from them. In these files a line assigns one JSON value to a key such as APP.r<run>,
 * MAP.r<run>.<kind><id> or SVG.r<run>.<id>. For each configured application,
 * resolveStoredApplications copies the file, or every file ending in -app.js below a directory,
 * into the output directory. parse then reads that copy line by line and passes the lines to one
 * section parser per key kind. All parsing goes through the static jsonMapper, which the
 * constructor sets up, so an instance must be built first. After loading, fixDuplicatedIds gives
 * clashing run numbers new values and rewrites the keys in the affected copy.
 */
package com.jalvinor.japedo.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.model.db.Database;
import com.jalvinor.japedo.model.db.PartitionDefinition;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.DomainModel;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 * represents a parser to read a Javascript file as data storage.
 *
 */
public class JsonFileParser {

	private static final Logger LOG = Logger.getLogger(JsonFileParser.class.getName());

	/**
	 * the output directory of the project
	 */
	private String targetDirectory;

	/**
	 * Shared by all instances and replaced by each constructor call; the section parsers read it,
	 * so it stays null until a JsonFileParser has been built.
	 */
	public static ObjectMapper jsonMapper = null;

	public JsonFileParser(PropertiesConfig config) {
		this.targetDirectory = config.getOutputDirectory();
		// Reading is lenient: field names may be unquoted and strings single-quoted, as in
		// JavaScript object literals; null fields are left out when writing.
		JsonMapper.Builder builder = JsonMapper.builder()
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				.configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, true)
				.configure(JsonReadFeature.ALLOW_SINGLE_QUOTES, true)
		;
		
		if (config.isPrettyPrint()) {
			builder.enable(SerializationFeature.INDENT_OUTPUT);
		}
		
		// Getters are not auto-detected as properties, and dates are read and written as
		// day.month.year - hour:minute:second.
		jsonMapper = builder.build()
				.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
				.setDateFormat(new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss"));

	}

	/**
	 * reads all configured data files
	 * 
	 * @param appList
	 *            list to which the parsed data are added
	 * @param applications
	 * @param errors
	 *            map to which errors are added
	 */
	public void resolveStoredApplications(List<JpaApplication> appList, List<ApplicationConfig> applications,
			Map<String, Set<AnalyzeError>> errors) {
		File targetDir = new File(targetDirectory);
		for (ApplicationConfig app : applications) {
			// Applications without a data file have nothing stored and are skipped.
			if (app.getDataFile() == null) {
				continue;
			}
			try {
				appList.addAll(processDataFiles(app, targetDir));
			} catch (JapedoRuntimeException e) {
				AnalyzeError err = new AnalyzeError(ErrorType.STOREDAPPLICATIONFILE_ERROR, e.getMessage());
				errors.put(app.getDataFile(), Set.of(err));
				LOG.log(LogLevel.WARN, e.getMessage(), e);
			}
		}
		// Run numbers are compared across every loaded application, so this step runs only once
		// all of them are in the list.
		fixDuplicatedIds(appList);
	}

	/**
	 * calculates the next free ID
	 * 
	 * @param idList
	 * @param tryId
	 * @return
	 */
	public int nextFreeId(Set<Integer> idList, int tryId) {
		// Probes upward one number at a time and reserves the hit by adding it to the set, so
		// later calls with the same set get different ids. Example: with set {0,1,3} and tryId 0,
		// 0 and 1 are taken, so 2 is returned and the set becomes {0,1,2,3}.
		if (idList.contains(tryId)) {
			return nextFreeId(idList, tryId + 1);
		}
		idList.add(tryId);
		return tryId;
	}

	/**
	 * reads data file of the given application from the configured data file
	 * location. If there are multiple data files in a directory, then read all
	 * data files from the directory.
	 * 
	 * @param application
	 * @param targetDir
	 * @return list of parsed applications
	 * @throws JapedoRuntimeException
	 */
	private List<JpaApplication> processDataFiles(ApplicationConfig application, File targetDir)
			throws JapedoRuntimeException {
		File dataFile = new File(application.getDataFile());
		if (dataFile.isFile()) {
			LOG.info("load stored application file " + application.getDataFile());
			// The copy in the output directory is parsed, not the source file; fixDuplicatedIds
			// later finds and rewrites that copy by its file name.
			File copiedFile = copy(targetDir, dataFile, application.getName() + "-app.js");
			return List.of(parse(application, copiedFile));
		} else if (dataFile.isDirectory()) {
			List<JpaApplication> list = new ArrayList<>();
			Path path = dataFile.toPath();
			// Walks the directory tree recursively. copy and parse throw JapedoRuntimeException,
			// which is unchecked since it can leave the lambda, so the first failure ends the walk
			// for this application.
			try (Stream<Path> walk = Files.walk(path)) {
				walk
						.filter(p -> p.toString().endsWith("-app.js"))
		                .forEach(f -> { 
							LOG.info("load stored application file " + f.toString());
							File copiedFile = copy(targetDir, f.toFile(), application.getName() + "-" + f.toFile().getName());
							list.add(parse(application, copiedFile));
						});
				return list;
			} catch (IOException e) {
				throw new JapedoRuntimeException(
						"Failed to read stored data file in directory " + dataFile.getPath() + ": " + e.getMessage());
			}
		}
		// Reached when the path is neither a regular file nor a directory, which includes a path
		// that does not exist.
		throw new JapedoRuntimeException("Stored execution file or directory " + application.getDataFile() + " is missing");
	}

	/**
	 * Copies into the output directory under the given name, replacing any file already there; an
	 * I/O failure becomes a JapedoRuntimeException.
	 */
	private File copy(File targetDir, File dataFile, String filename) throws JapedoRuntimeException {
		File copiedDataFile = new File(targetDir, filename);
		try {
			Files.copy(dataFile.toPath(), copiedDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new JapedoRuntimeException("Failed to copy stored data file " + dataFile.getPath() + " to "
					+ targetDirectory + "/" + filename + ": " + e.getMessage());
		}
		return copiedDataFile;
	}

	/**
	 * reads data file of application
	 * 
	 * @param application
	 * @param dataFile
	 * @return
	 * @throws JapedoRuntimeException
	 */
	private JpaApplication parse(ApplicationConfig application, File dataFile)
			throws JapedoRuntimeException {
		String data = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(dataFile.getPath(), StandardCharsets.UTF_8))) {
			data = reader.lines().collect(Collectors.joining("\n"));
		} catch (IOException e) {
			throw new JapedoRuntimeException("Failed to read data file " + dataFile.getPath() + ": " + e.getMessage());
		}
		// The regex is a backslash-escaped newline, so this splits the joined text back into its
		// lines.
		List<String> lines = Arrays.asList(data.split("\\\n"));

		try {
			JpaApplication jpaApp = parseApplication(lines);
			jpaApp.setDataFilename(dataFile.getName());
			jpaApp.setDescription(application.getDescription());
			// The order matters. The table, partition and sequence parsers create the database
			// before parseDiagrams looks for it. parseDomains needs the documentation map that
			// parseClasses returns.
			parsePersistenceUnits(jpaApp, lines);
			parseTables(jpaApp, lines);
			parsePartitions(jpaApp, lines);
			parseSequences(jpaApp, lines);
			Map<String, String> docMap = parseClasses(jpaApp, lines);
			parseIdGenerators(jpaApp, lines);
			parseDiagrams(jpaApp, lines);
			parseDomains(docMap, jpaApp, lines);
			return jpaApp;
		} catch (IOException e) {
			throw new JapedoRuntimeException("Failed to read and parse application data file " + dataFile.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * parses application section
	 * 
	 * @param lines
	 * @return
	 * @throws IOException
	 */
	private JpaApplication parseApplication(List<String> lines) throws IOException {
		for (String line : lines) {
			// The dots in the pattern match any character, and only the first matching line is
			// used. For APP.r12 = {...}; the run is 12, and the JSON lies between '=' and the last
			// character, which is dropped.
			if (line.matches("^APP.r\\d+.+")) {
				int pos1 = line.indexOf(".r");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 2, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				JpaApplication app = jsonMapper.readValue(json, JpaApplication.class);
                // Stored errors carry only an id, so their ErrorType is restored by looking that
                // id up.
                app.getErrors().stream().forEach(e -> e.setPersistenceError(ErrorType.byId(e.getId())));
                app.getIgnoredErrors().stream().forEach(e -> e.setPersistenceError(ErrorType.byId(e.getId())));
				app.setRun(Integer.valueOf(id));
				return app;
			}
		}
		throw new IOException("Could not find line starting with APP.r");
	}

	/**
	 * parses domain section
	 * 
	 * @param docMap
	 * @param jpaApp
	 * @param lines
	 * @throws IOException
	 */
	private void parseDomains(Map<String, String> docMap, JpaApplication jpaApp, List<String> lines)
			throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.do.+")) {
				// Example: MAP.r3.do15 = {...}; gives id 15, the text between .do and '='.
				int pos1 = line.indexOf(".do");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				ClassModel model = jsonMapper.readValue(json, ClassModel.class);
				model.setId(id);
				// Documentation ids are resolved through the map built by parseClasses; an id not
				// in that map sets null.
				if (model.getDocumentationId() != null) {
					model.setDocumentation(docMap.get(model.getDocumentationId()));	
				}
				for (AttributeModel amodel : model.getAttributes()) {
					if (amodel.getDocumentationId() != null) {
						amodel.setDocumentation(docMap.get(amodel.getDocumentationId()));	
					}					
				}
				// Each domain object is keyed by a new JpaClass built from the qualified name,
				// whose simple name is the part after the last dot.
				JpaClass cl = new JpaClass(jpaApp, model.getQualifiedName(), null);
				cl.setName(shortName(model.getQualifiedName()));
				jpaApp.getDomainObjects().put(cl, model);
			}
		}

		for (String line : lines) {
			// Domain definitions (dd lines) are keyed by their name, apart from the do lines
			// above.
			if (line.matches("^MAP.r\\d+.dd.+")) {
				int pos1 = line.indexOf(".dd");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				DomainModel dom = jsonMapper.readValue(json, DomainModel.class);
				dom.setId(id);
				jpaApp.getDomains().put(dom.getName(), dom);
			}
		}
	}

	/**
	 * 
	 * @param name
	 * @return name contains only class name without package
	 */
	private String shortName(String name) {
		int pos = name.lastIndexOf(".");
		// pos > 0 leaves names with no dot, or with only a leading dot, unchanged; a.b.Cls gives
		// Cls.
		if (pos > 0) {
			return name.substring(pos + 1);
		}
		return name;
	}

	private void parseDiagrams(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^SVG.r\\d+.+")) {
				// Searching from index 5 skips the dot in SVG.r, so pos1 is the dot after the run
				// number: SVG.r12.xta = '...'; gives id xta.
				int pos1 = line.indexOf(".", 5);
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 1, pos).trim();
				// pos + 3 skips '=' and the two characters after it, and the last two characters
				// are dropped, so SVG.r1.x = '<svg/>'; yields <svg/>.
				String svg = line.substring(pos + 3, line.length() - 2).trim();
				Diagram diagram = new Diagram(jpaApp, id, svg);
				jpaApp.getDiagrams().add(diagram);
				// The full table diagram is also stored on the database model, as FullTableDiagram does.
				if ("xta".equals(id) && jpaApp.getDatabase() != null) {
					jpaApp.getDatabase().setSvgDiagram(svg);
				}
			}
		}
	}

	private void parseIdGenerators(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.ge.+")) {
				int pos1 = line.indexOf(".ge");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				IdGenerator model = jsonMapper.readValue(json, IdGenerator.class);
				model.setId(id);
				jpaApp.getIdGenerators().put(model.getQualifiedName(), model);
			}
		}
	}

	/**
	 * @param jpaApp
	 * @param lines
	 * @return documentation map. key is the documentation id
	 * @throws IOException
	 */
	private Map<String, String> parseClasses(JpaApplication jpaApp, List<String> lines) throws IOException {
		Map<String, String> docMap = new HashMap<String, String>();
		for (String line : lines) {
			// Documentation lines are read first so that the class and attribute documentation ids
			// below can be resolved. Each one is stored twice: by id in docMap and by text in the
			// application's descriptions.
			if (line.matches("^MAP.r\\d+.ds.+")) {
				int pos1 = line.indexOf(".ds");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				// The text is cut the same way as SVG lines: MAP.r1.ds4 = "Some text"; gives id 4
				// and Some text.
				String doc = line.substring(pos + 3, line.length() - 2).trim();
				jpaApp.getDescriptions().put(doc, id);
				docMap.put(id, doc);
			}
		}

        // key is the id of the ClassModel, value ist the qualified name
        Map<String, String> nameMap = new HashMap<>();

		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.jp.+")) {
				int pos1 = line.indexOf(".jp");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				// One jp line holds an array of class models that share the line's id; the raw
				// list is kept under the first model's qualified name.
				List<ClassModel> models = Arrays.asList(jsonMapper.readValue(json, ClassModel[].class));
				jpaApp.getRawClassModels().put(models.get(0).getQualifiedName(), models);
				for (ClassModel cm : models) {
					cm.setId(id);
					// When one line has several models, nameMap keeps the last one's qualified
					// name for the shared id; the map is used below to turn hierarchy ids into
					// names.
					nameMap.put(id, cm.getQualifiedName());
					if (cm.getDocumentationId() != null) {
						cm.setDocumentation(docMap.get(cm.getDocumentationId()));	
					}
					for (AttributeModel amodel : cm.getAttributes()) {
						if (amodel.getDocumentationId() != null) {
							amodel.setDocumentation(docMap.get(amodel.getDocumentationId()));	
						}					
					}
					jpaApp.addClassModel(cm);
				}
			}
		}

		for (ClassModel model : jpaApp.getClassModels()) {
			if (model.getHierarchyList() != null && !model.getHierarchyList().isEmpty()) {
				StringBuilder b = new StringBuilder();
				for (String combinedId : model.getHierarchyList()) {
					String id = combinedId;
					// Entries may be pairs such as 3-x, and only the part before the first '-' is
					// looked up; an entry starting with '-' is looked up whole.
					int pos = combinedId.indexOf("-");
					if (pos > 0) {
						id = combinedId.substring(0, pos); // only taking id
					}
					b.append(" &rarr; " + nameMap.get(id));
				}
				// Every entry is prefixed with the 8-character separator " &rarr; ", so dropping 8
				// characters removes only the first one. Entries ["3-x","7"] naming a.A and b.B
				// give "a.A &rarr; b.B"; an id missing from nameMap appears as "null".
				model.setHierarchy(b.toString().substring(8));
			}
		}

		return docMap;
	}

	private void parsePersistenceUnits(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.pu.+")) {
				int pos1 = line.indexOf(".pu");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				JpaPersistenceUnit pu = jsonMapper.readValue(json, JpaPersistenceUnit.class);
				pu.setId(id);
				jpaApp.getPersistenceUnits().put(pu.getName(), pu);
			}
		}
	}

	private void parseTables(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.db.+")) {
				int pos1 = line.indexOf(".db");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				Table table = jsonMapper.readValue(json, Table.class);
				table.setId(id);
				// Whichever of the table, partition and sequence parsers first finds a line
				// creates the Database, and the others reuse it.
				if (jpaApp.getDatabase() == null) {
					jpaApp.setDatabase(new Database());
				}
				table.setDatabase(jpaApp.getDatabase());
				// Only the type Table goes to tables; every other type, null included, is filed as
				// a view.
				if ("Table".equals(table.getType())) {
					jpaApp.getDatabase().getTables().put(table.getQualifiedName(), table);
				} else {
					jpaApp.getDatabase().getViews().put(table.getQualifiedName(), table);
				}
			}
		}
	}

	private void parsePartitions(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.pa.+")) {
				int pos1 = line.indexOf(".pa");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				PartitionDefinition partDef = jsonMapper.readValue(json, PartitionDefinition.class);
				partDef.setId(id);
				if (jpaApp.getDatabase() == null) {
					jpaApp.setDatabase(new Database());
				}
				// Partitions are keyed by the name of the table they belong to.
				jpaApp.getDatabase().getPartitions().put(partDef.getTableName(), partDef);
			}
		}
	}

	private void parseSequences(JpaApplication jpaApp, List<String> lines) throws IOException {
		for (String line : lines) {
			if (line.matches("^MAP.r\\d+.se.+")) {
				int pos1 = line.indexOf(".se");
				int pos = line.indexOf("=");
				String id = line.substring(pos1 + 3, pos).trim();
				String json = line.substring(pos + 1, line.length() - 1).trim();
				Sequence model = jsonMapper.readValue(json, Sequence.class);
				model.setId(id);
				if (jpaApp.getDatabase() == null) {
					jpaApp.setDatabase(new Database());
				}
				jpaApp.getDatabase().getSequences().put(model.getQualifiedName(), model);

			}
		}
	}

	/**
	 * checks if there are duplicated IDs. If there are duplicated IDs, fix this and
	 * replace the duplicated IDs with new unique ones within the copied Execution
	 * File <br/>
	 * This method calls itself recursively
	 * 
	 * @param appList
	 */
	private void fixDuplicatedIds(List<JpaApplication> appList) {
		String dupId = null;
		File dupFile = null;
		int dupIndex = 0;
		// Scans pairs i < j for equal run numbers. dupIndex is at least 1 once a pair is found, so
		// it doubles as the found flag. The breaks leave only the inner loop, so the outer loop
		// goes on, and a pair found later in the scan overwrites an earlier one.
		for (int i = 0; i < appList.size(); i++) {
			for (int j = i + 1; j < appList.size(); j++) {
				if (appList.get(i).getRun() == appList.get(j).getRun()) {
					dupIndex = j;
					dupId = String.valueOf(appList.get(j).getRun());
					// The file is the copy in the output directory, found by the data file name
					// that parse stored.
					dupFile = new File(targetDirectory, appList.get(j).getDataFilename());
					break;
				}
				if (dupIndex > 0) {
					break;
				}
			}
		}
		
		if (dupIndex > 0) {
			Set<Integer> ids = appList.stream().map(a -> a.getRun()).collect(Collectors.toSet());
			// The new run is the smallest non-negative number no loaded application uses. Example:
			// runs 0, 1, 1, 3 give 2 to the later application with run 1.
			int nextId = nextFreeId(ids, 0);
			appList.get(dupIndex).setRun(nextId);
			// fix file
			String data = null;
			try (BufferedReader reader = new BufferedReader(new FileReader(dupFile, StandardCharsets.UTF_8))) {
				data = reader.lines().collect(Collectors.joining("\n"));
			} catch (IOException e) {
				throw new JapedoRuntimeException(
						"Failed to read copied execution file " + dupFile.getPath() + ": " + e.getMessage());
			}
			// Rewrites every key prefix for the old run in the copied file, so the copy on disk
			// matches the run set in memory.
			data = data.replaceAll("APP\\.r" + dupId, "APP.r" + nextId);
			data = data.replaceAll("MAP\\.r" + dupId, "MAP.r" + nextId);
			data = data.replaceAll("SVG\\.r" + dupId, "SVG.r" + nextId);
			try (PrintWriter pw = new PrintWriter(dupFile, StandardCharsets.UTF_8)) {
				pw.print(data);
				pw.close();
			} catch (IOException e) {
				throw new JapedoRuntimeException(
						"Failed to write to copied data file " + dupFile.getPath() + ": " + e.getMessage());
			}
			// Recurses with the updated list until no two applications share a run, fixing one
			// pair per pass.
			fixDuplicatedIds(appList);
		}
	}

}
