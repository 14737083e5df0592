/*
 * Detects jar files on the dependency path that share a base name but carry different versions.
 * Each .jar path is split by resolveFromFilename into a name and a version, which are collected in
 * versionMap. Any name that ends up with more than one distinct version yields one
 * DUPLICATE_DEPENDENCY error listing those versions.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule to check that no dependency is on the classpath in multiple versions
 */
public class DependencyRule implements AnalyzeRule {

	private static final Logger LOG = Logger.getLogger(DependencyRule.class.getName());
	/**
	 * The greedy first group makes the version start at the last hyphen that is followed by a
	 * digit. For example, "foo-1.0-2.0.jar" gives name "foo-1.0" and version "-2.0".
	 */
	private Pattern pattern = Pattern.compile("(.+)(-\\d.*)\\.jar");

	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		Map<String, Set<String>> versionMap = new HashMap<>();

		for (Path path : app.getDependencyPaths()) {
			if (!path.toString().endsWith(".jar")) {
				continue;
			}
			resolveFromFilename(versionMap, path);
		}

		for (Map.Entry<String, Set<String>> entry : versionMap.entrySet()) {
			// Only names seen with two or more distinct versions are reported.
			if (entry.getValue().size() > 1) {
				errors.add(new AnalyzeError(ErrorType.DUPLICATE_DEPENDENCY, "The classpath contains multiple versions of dependency " + entry.getKey()
						+ ": [" + String.join(", ", entry.getValue()) + "]"));
			}
		}

		return errors;
	}

	private void resolveFromFilename(Map<String, Set<String>> versionMap, Path path) {
		// Only the part after the last File.separator is kept. With no separator, lastIndexOf
		// returns -1, and the whole string is used.
		String filename = path.toString().substring(path.toString().lastIndexOf(File.separator) + 1);
		Matcher matcher = pattern.matcher(filename);
		// File names without a hyphen-digit version, such as "foo.jar", do not match and are
		// ignored.
		if (matcher.find()) {
			String name = matcher.group(1);
			Set<String> versions = versionMap.get(name);
			if (versions == null) {
				versions = new HashSet<>();
				versionMap.put(name, versions);
			}
			// substring(1) drops the leading hyphen, so "guava-31.1-jre.jar" records "31.1-jre"
			// under "guava". The set absorbs the same version appearing twice.
			versions.add(matcher.group(2).substring(1));
		}
	}

}
