package com.jalvinor.japedo.maven;

import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.DatabaseConfig;
import com.jalvinor.japedo.config.JapedoConfig;
import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.artifact.filter.collection.ArtifactFilterException;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;

/**
 * Documents the project as one application: builds the configuration from the project and the
 * parameters and runs the tool with it. The compiled classes are analysed, or the sources when
 * analyseSources is set or includeSources is given.
 */
@Mojo(name = "document", defaultPhase = LifecyclePhase.PACKAGE, requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class JapedoMojo extends AbstractMojo {

	@Parameter(defaultValue = "${project}", readonly = true, required = true)
	private MavenProject project;

	@Parameter(defaultValue = "${session}", readonly = true, required = true)
	private MavenSession session;

	@Component
	private RepositorySystem repositorySystem;

	@Parameter(property = "japedo.outputDirectory", defaultValue = "${project.build.directory}/japedo")
	private File outputDirectory;

	/**
	 * HTML, JSON, PDF, PDF-JPA or PDF-DB, or a comma separated list of them
	 */
	@Parameter(property = "japedo.outputFormat", defaultValue = "HTML")
	private String outputFormat;

	@Parameter(property = "japedo.outputFilename", defaultValue = "japedo")
	private String outputFilename;

	/**
	 * INFO, DEBUG, WARN, ERROR or a java.util.logging level; -Djapedo.logLevel=DEBUG runs in DEBUG
	 * mode
	 */
	@Parameter(property = "japedo.logLevel", defaultValue = "INFO")
	private String logLevel;

	@Parameter
	private Boolean showCounts;

	@Parameter
	private Boolean showAttributesOfHierarchy;

	/**
	 * PANEL or POPUP
	 */
	@Parameter
	private PropertiesConfig.LongDescriptionTarget longDescriptionTarget;

	@Parameter
	private Boolean prettyPrint;

	@Parameter
	private String proxyHost;

	@Parameter
	private Integer proxyPort;

	/**
	 * the name of the application; artifactId-version if not set
	 */
	@Parameter(property = "japedo.name")
	private String name;

	@Parameter(defaultValue = "${project.description}")
	private String description;

	/**
	 * comma separated groupId:artifactId:version coordinates of libraries added to the binaries
	 */
	@Parameter
	private String additionalDependencies;

	/**
	 * analyse the compile source roots instead of the compiled classes
	 */
	@Parameter(property = "japedo.analyseSources", defaultValue = "false")
	private boolean analyseSources;

	/**
	 * comma separated groupId prefixes or exact groupId:artifactId of the dependencies whose source
	 * archives (classifier sources) are analysed with the project's sources
	 */
	@Parameter
	private String includeSources;

	@Parameter
	private String excludedSources;

	@Parameter(defaultValue = "${project.build.sourceEncoding}")
	private String encoding;

	/**
	 * userName, password, connectionUrl, driverClassName, schema, nbThreads and sqlScript as in the
	 * configuration file; a relative sqlScript is read from the project's folder
	 */
	@Parameter
	private DatabaseConfig database;

	/**
	 * a stored application file, loaded instead of analysing the project; a relative path is read
	 * from the project's folder
	 */
	@Parameter
	private String dataFile;

	/**
	 * Fails if the tool reports that the application or the output failed. A dependency that
	 * cannot be resolved is logged as FILE_NOT_FOUND error and left out.
	 */
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		PropertiesConfig props = new PropertiesConfig();
		props.setOutputDirectory(outputDirectory.getPath());
		props.setOutputFormat(outputFormat);
		props.setOutputFilename(outputFilename);
		props.setLogLevel(logLevel);
		props.setShowCounts(showCounts);
		props.setShowAttributesOfHierarchy(showAttributesOfHierarchy);
		props.setLongDescriptionTarget(longDescriptionTarget);
		props.setPrettyPrint(prettyPrint);
		props.setProxyHost(proxyHost);
		props.setProxyPort(proxyPort);

		List<String> binaries = new ArrayList<>();
		binaries.add(project.getBuild().getOutputDirectory());
		for (Artifact artifact : project.getArtifacts()) {
			if (artifact.getFile() != null) {
				binaries.add(artifact.getFile().getPath());
			}
		}
		if (additionalDependencies != null) {
			for (String coords : additionalDependencies.split(",")) {
				addResolved(binaries, coords.trim());
			}
		}
		JavaConfig java = new JavaConfig();
		java.setBinaries(String.join(";", binaries));
		java.setExcludedSources(excludedSources);
		if (analyseSources || includeSources != null) {
			List<String> sources = new ArrayList<>();
			for (String root : project.getCompileSourceRoots()) {
				if (new File(root).exists()) {
					sources.add(root);
				}
			}
			if (includeSources != null) {
				try {
					for (Artifact artifact : new GroupIdArtifactIdFilter(includeSources, null)
							.filter(project.getArtifacts())) {
						addResolved(sources, artifact.getGroupId() + ":" + artifact.getArtifactId() + ":jar:sources:"
								+ artifact.getVersion());
					}
				} catch (ArtifactFilterException e) {
					throw new MojoExecutionException(e.getMessage(), e);
				}
			}
			java.setSources(String.join(";", sources));
			java.setCharset(encoding);
		}

		ApplicationConfig app = new ApplicationConfig();
		app.setName(name != null ? name : project.getArtifactId() + "-" + project.getVersion());
		app.setDescription(description);
		app.setJava(java);
		// relative paths are read from the project's folder, as outputDirectory is
		if (database != null && database.getSqlScript() != null) {
			database.setSqlScript(project.getBasedir().toPath().resolve(database.getSqlScript()).toString());
		}
		app.setDatabase(database);
		app.setDataFile(dataFile == null ? null : project.getBasedir().toPath().resolve(dataFile).toString());
		JapedoConfig config = new JapedoConfig();
		config.setProperties(props);
		config.setApplications(new JapedoConfig.Applications());
		config.getApplications().getApplications().add(app);

		if (!Main.run(config)) {
			throw new MojoFailureException("Japedo failed to document " + app.getName() + ", see the log");
		}
	}

	/**
	 * Adds the file of the artifact, resolved from the project's repositories, to the list.
	 * 
	 * @param coords groupId:artifactId[:extension[:classifier]]:version
	 */
	private void addResolved(List<String> files, String coords) {
		try {
			files.add(repositorySystem.resolveArtifact(session.getRepositorySession(),
					new ArtifactRequest(new DefaultArtifact(coords), project.getRemoteProjectRepositories(), null))
					.getArtifact().getFile().getPath());
		} catch (ArtifactResolutionException | IllegalArgumentException e) {
			getLog().error(ErrorType.FILE_NOT_FOUND.getName() + ": " + coords + " is left out: " + e.getMessage());
		}
	}
}
