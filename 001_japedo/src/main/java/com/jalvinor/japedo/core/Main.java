package com.jalvinor.japedo.core;

import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.JapedoConfig;
import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.diff.ModelComparer;
import com.jalvinor.japedo.model.db.Database;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.html.HtmlPresentator;
import com.jalvinor.japedo.out.json.JsonPresentator;
import com.jalvinor.japedo.out.pdf.PdfPresentator;
import com.jalvinor.japedo.sources.ClassInspector;
import com.jalvinor.japedo.sources.DatabaseInspector;
import com.jalvinor.japedo.sources.JavaDocExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * The start of the tool: reads the configuration, analyses the configured applications, loads the
 * stored ones and writes the documentation.
 */
public class Main {

	private static final Logger LOG = Logger.getLogger(Main.class.getName());

	/**
	 * the licence check: premium features run only when it is set
	 */
	public static boolean isPremium;

	/**
	 * @param args the path of the configuration file
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java -jar japedo.jar <configuration file>");
			System.exit(2);
		}
		System.exit(run(args[0]) ? 0 : 1);
	}

	/**
	 * Runs the tool with the configuration file.
	 * 
	 * @return false if the file cannot be read or an application failed
	 */
	public static boolean run(String configFile) {
		JapedoConfig config;
		try {
			config = (JapedoConfig) JAXBContext.newInstance(JapedoConfig.class).createUnmarshaller()
					.unmarshal(new File(configFile));
		} catch (JAXBException | IllegalArgumentException e) {
			// a missing file gives an IllegalArgumentException; a JAXBException names its cause
			LOG.log(LogLevel.ERROR, "Failed to read the configuration file " + configFile + ": " + e);
			return false;
		}
		return run(config);
	}

	/**
	 * Runs the tool with the configuration.
	 * 
	 * @return false if an application failed
	 */
	public static boolean run(JapedoConfig config) {
		if (config.getProperties() == null) {
			config.setProperties(new PropertiesConfig());
		}
		PropertiesConfig props = config.getProperties();
		fillDefaults(props);
		setupLogging(LogLevel.byName(props.getLogLevel()));
		if (props.getProxyHost() != null) {
			for (String protocol : List.of("http", "https")) {
				System.setProperty(protocol + ".proxyHost", props.getProxyHost());
				if (props.getProxyPort() != null) {
					System.setProperty(protocol + ".proxyPort", props.getProxyPort().toString());
				}
			}
		}
		new File(props.getOutputDirectory()).mkdirs();
		JsonFileParser parser = new JsonFileParser(props);

		List<ApplicationConfig> appConfigs = config.getApplications().getApplications();
		List<JpaApplication> appList = new ArrayList<>();
		Map<String, Set<AnalyzeError>> errors = new LinkedHashMap<>();
		for (ApplicationConfig appConfig : appConfigs) {
			if (appConfig.getDataFile() != null) {
				continue;
			}
			LOG.info("--- analyse application " + appConfig.getName() + " ---");
			try {
				JpaApplication app = analyse(appConfig, props);
				app.setRun(appList.size());
				appList.add(app);
			} catch (JapedoRuntimeException e) {
				LOG.log(LogLevel.ERROR, "Failed to analyse application " + appConfig.getName() + ": " + e.getMessage());
				errors.put(appConfig.getName(), e.getErrors() == null || e.getErrors().isEmpty()
						? Set.of(new AnalyzeError(ErrorType.INTERNAL_ERROR, e.getMessage()))
						: e.getErrors());
			}
		}
		parser.resolveStoredApplications(appList, appConfigs, errors);
		removeDuplicatedNames(appList, errors);

		try {
			ModelComparer.compareApplications(props.getOutputDirectory(), appList);
			if (!appList.isEmpty()) {
				writeOutput(appList, props);
			}
		} catch (Exception e) {
			LOG.log(LogLevel.ERROR, "Failed to write the documentation: " + e.getMessage(), e);
			errors.put("output", Set.of(new AnalyzeError(ErrorType.INTERNAL_ERROR, e.getMessage())));
		}

		for (Map.Entry<String, Set<AnalyzeError>> entry : errors.entrySet()) {
			for (AnalyzeError err : entry.getValue()) {
				LOG.log(LogLevel.ERROR, entry.getKey() + ": " + err.getPersistenceError().getName() + " "
						+ err.getFullText());
			}
		}
		return errors.isEmpty();
	}

	private static void fillDefaults(PropertiesConfig props) {
		if (props.getLogLevel() == null) {
			props.setLogLevel("INFO");
		}
		if (props.getOutputDirectory() == null) {
			props.setOutputDirectory(".");
		}
		if (props.getOutputFormat() == null) {
			props.setOutputFormat("HTML");
		}
		if (props.getOutputFilename() == null) {
			props.setOutputFilename("japedo");
		}
		if (props.isShowCounts() == null) {
			props.setShowCounts(true);
		}
		if (props.isShowAttributesOfHierarchy() == null) {
			props.setShowAttributesOfHierarchy(true);
		}
		if (props.getLongDescriptionTarget() == null) {
			props.setLongDescriptionTarget(PropertiesConfig.LongDescriptionTarget.POPUP);
		}
		if (props.isPrettyPrint() == null) {
			props.setPrettyPrint(false);
		}
	}

	/**
	 * The handler sits directly on the root logger, as the DEBUG format expects.
	 */
	private static void setupLogging(Level level) {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(level);
		handler.setFormatter(level == LogLevel.DEBUG ? new DebugLogFormat() : new InfoLogFormat());
		root.addHandler(handler);
		root.setLevel(level);
	}

	/**
	 * Analyses the application in a thread whose class loader holds the application's classpath,
	 * the sources with the documentation tool where they are configured, the compiled classes
	 * otherwise.
	 */
	private static JpaApplication analyse(ApplicationConfig appConfig, PropertiesConfig props) {
		JavaConfig java = appConfig.getJava();
		Path tempDir = null;
		ExecutorService executor = null;
		try {
			tempDir = Files.createTempDirectory("japedo_temp");
			String tempDirectory = tempDir.toString();
			executor = Executors.newSingleThreadExecutor(
					new ApplicationThreadFactory(java == null ? null : java.getBinaries(), tempDirectory));
			return executor.submit(() -> {
				JavaDocExecutor inspector = java != null && java.getSources() != null ? new JavaDocExecutor()
						: new ClassInspector();
				JpaApplication app = inspector.execute(java, tempDirectory);
				app.setName(appConfig.getName());
				app.setDescription(appConfig.getDescription());
				if (app.getDatabase() == null) {
					app.setDatabase(new Database());
				}
				app.assignKeys();
				// after assignKeys, which gives the id generators the ids that combine links
				if (appConfig.getDatabase() != null) {
					app.combine(new DatabaseInspector().execute(appConfig.getDatabase(), app));
				}
				ApplicationProcessor.process(app, props, appConfig);
				return app;
			}).get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof JapedoRuntimeException) {
				throw (JapedoRuntimeException) e.getCause();
			}
			LOG.log(LogLevel.ERROR, e.getCause().getMessage(), e.getCause());
			throw new JapedoRuntimeException(String.valueOf(e.getCause()),
					new AnalyzeError(ErrorType.INTERNAL_ERROR, String.valueOf(e.getCause())));
		} catch (IOException | InterruptedException e) {
			throw new JapedoRuntimeException(e.toString(), new AnalyzeError(ErrorType.INTERNAL_ERROR, e.toString()));
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
			deleteDirectory(tempDir);
		}
	}

	/**
	 * Keeps the first application of a name; the output files are named after it.
	 */
	private static void removeDuplicatedNames(List<JpaApplication> appList, Map<String, Set<AnalyzeError>> errors) {
		Set<String> names = new HashSet<>();
		Iterator<JpaApplication> iter = appList.iterator();
		while (iter.hasNext()) {
			JpaApplication app = iter.next();
			if (!names.add(app.getName())) {
				String err = "The application name " + app.getName() + " is used more than once";
				errors.put(app.getName(), Set.of(new AnalyzeError(ErrorType.DUPLICATED_APPLICATIONNAME, err)));
				iter.remove();
			}
		}
	}

	private static void writeOutput(List<JpaApplication> appList, PropertiesConfig props) throws Exception {
		boolean pdf = false;
		for (String format : props.getOutputFormat().split(",")) {
			switch (format.trim()) {
			case "HTML":
				new HtmlPresentator().generateOutputPresentation(appList, props);
				break;
			case "JSON":
				new JsonPresentator().generateOutputPresentation(appList, props);
				break;
			case "PDF":
			case "PDF-JPA":
			case "PDF-DB":
				pdf = true;
				break;
			default:
				LOG.log(LogLevel.WARN, "skip unknown output format " + format);
			}
		}
		if (pdf) {
			new PdfPresentator(props.getOutputFormat()).generateOutputPresentation(appList, props);
		}
	}

	private static void deleteDirectory(Path dir) {
		if (dir == null) {
			return;
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			LOG.log(LogLevel.WARN, "Failed to delete temporary directory " + dir + ": " + e.getMessage());
		}
	}

	/**
	 * Runs the executable in the given directory with the command's first word as one argument and
	 * the rest, blanks included, as another, e.g. " -xf dir with blanks/a.war". The directory is
	 * created first.
	 * 
	 * @param timeout seconds to wait for the end of the command
	 * @throws IOException if the command cannot be started, does not end in time or ends with an
	 *                     exit value other than 0
	 */
	public static void executeShellCommand(File dir, String executable, String command, int timeout)
			throws IOException, InterruptedException {
		dir.mkdirs();
		List<String> cmd = new ArrayList<>();
		cmd.add(executable);
		cmd.addAll(Arrays.asList(command.trim().split("\\s+", 2)));
		Process process = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException(executable + command + " did not end within " + timeout + " seconds");
		}
		if (process.exitValue() != 0) {
			throw new IOException(executable + command + " ended with exit value " + process.exitValue());
		}
	}
}
