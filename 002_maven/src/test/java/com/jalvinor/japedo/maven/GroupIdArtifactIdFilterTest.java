/*
 * Checks GroupIdArtifactIdFilter on four fixed artifacts, with filter building it from include and
 * exclude strings and reducing the result to groupId:artifactId text. The cases show plain entries
 * as string prefixes of the groupId, entries with a colon as exact groupId and artifactId, a null
 * include as keeping all, and excludes applied after includes.
 */
package com.jalvinor.japedo.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.junit.jupiter.api.Test;

class GroupIdArtifactIdFilterTest {

	/**
	 * org.apachex shows the prefix is a plain string one, and the two artifacts named a differ
	 * only by groupId.
	 */
	private static final Set<Artifact> ARTIFACTS = new LinkedHashSet<>(List.of(artifact("org.apache", "a"),
			artifact("org.apache.maven", "b"), artifact("org.apachex", "c"), artifact("com.example", "a")));

	private static Artifact artifact(String groupId, String artifactId) {
		return new DefaultArtifact(groupId, artifactId, "1.0", "compile", "jar", null,
				new DefaultArtifactHandler("jar"));
	}

	private static List<String> filter(String include, String exclude) throws Exception {
		return new GroupIdArtifactIdFilter(include, exclude).filter(ARTIFACTS).stream()
				.map(a -> a.getGroupId() + ":" + a.getArtifactId()).collect(Collectors.toList());
	}

	@Test
	void includesByGroupIdPrefixOrExactGroupIdAndArtifactId() throws Exception {
		assertEquals(List.of("org.apache:a", "org.apache.maven:b", "org.apachex:c"), filter("org.apache", null));
		assertEquals(List.of("com.example:a", "org.apache.maven:b"), filter("com.example:a,org.apache.maven:b", ""));
		// Nothing matches, since b's groupId is org.apache.maven, not org.apache.
		assertEquals(List.of(), filter("org.apache:b", null));
	}

	@Test
	void excludesAfterIncludes() throws Exception {
		assertEquals(List.of("org.apache:a"), filter("org.apache", "org.apache.maven,org.apachex:c"));
		assertEquals(List.of("org.apache.maven:b", "org.apachex:c"), filter(null, "org.apache:a,com"));
		assertEquals(List.of(), filter("com.example:a", "com.example"));
	}
}
