/*
 * Narrows a set of Maven artifacts using comma-separated include and exclude patterns given at
 * construction. filter runs the include pass, then runs the exclude pass on its output, so an
 * artifact matching both is dropped. A pattern without a colon matches as a groupId prefix, while
 * a pattern with a colon must equal groupId:artifactId exactly.
 */
package com.jalvinor.japedo.maven;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.shared.artifact.filter.collection.AbstractArtifactsFilter;
import org.apache.maven.shared.artifact.filter.collection.ArtifactFilterException;
import org.apache.maven.shared.utils.StringUtils;

public class GroupIdArtifactIdFilter extends AbstractArtifactsFilter {

    private List<String> includes;

    private List<String> excludes;

    /**
     * A null or empty argument leaves its list null, which filter treats as no restriction for
     * that side.
     */
    public GroupIdArtifactIdFilter(String include, String exclude) {
        if (StringUtils.isNotEmpty(exclude)) {
            excludes = Arrays.asList(StringUtils.split(exclude, ","));
        }
        if (StringUtils.isNotEmpty(include)) {
            includes = Arrays.asList(StringUtils.split(include, ","));
        }
    }

    /**
     * Builds the same groupId:artifactId key that colon patterns are compared against.
     */
    protected String getArtifactFeature(Artifact artifact) {
        return artifact.getGroupId() + ":" + artifact.getArtifactId();
    }

    /**
     * When neither list is set, the caller's own set is returned rather than a copy.
     */
    public Set<Artifact> filter(Set<Artifact> artifacts) throws ArtifactFilterException {
        Set<Artifact> results = artifacts;
        if (includes != null && !includes.isEmpty()) {
            results = filterIncludes(results, includes);
        }
        if (excludes != null && !excludes.isEmpty()) {
            results = filterExcludes(results, excludes);
        }
        return results;
    }

    /**
     * Output is ordered by include entry first, then by input order, and an artifact matched by
     * several entries appears only once. Prefix matching is plain string startsWith, so
     * "org.apache" also matches groupId "org.apachex".
     */
    private Set<Artifact> filterIncludes(Set<Artifact> artifacts, List<String> theIncludes) {
        Set<Artifact> result = new LinkedHashSet<Artifact>();

        for (String include : theIncludes) {
            // an entry without ":" is a groupId prefix, otherwise an exact groupId:artifactId
            if (include.indexOf(":") == -1) {
                for (Artifact artifact : artifacts) {
                    if (artifact.getGroupId().startsWith(include)) {
                        result.add(artifact);
                    }
                }
            } else {
                for (Artifact artifact : artifacts) {
                    if ((artifact.getGroupId() + ":" + artifact.getArtifactId()).equals(include)) {
                        result.add(artifact);
                    }
                }
            }
        }
        return result;
    }

    private Set<Artifact> filterExcludes(Set<Artifact> artifacts, List<String> theExcludes) {
        Set<Artifact> result = new LinkedHashSet<Artifact>();
        // Input order is preserved, and the first matching exclude entry ends the inner loop.
        for (Artifact artifact : artifacts) {
            boolean isExclude = false;
            for (String exclude : theExcludes) {
                if (exclude.indexOf(":") == -1) {
                    if (artifact.getGroupId().startsWith(exclude)) {
                        isExclude = true;
                        break;
                    }
                } else {
                    if ((artifact.getGroupId() + ":" + artifact.getArtifactId()).equals(exclude)) {
                        isExclude = true;
                        break;
                    }
                }
            }
            if (!isExclude) {
                result.add(artifact);
            }
        }

        return result;
    }
}
