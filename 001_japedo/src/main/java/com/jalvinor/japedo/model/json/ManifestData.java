/*
 * Captures a jar manifest as an archive name, a key-sorted map of its main attributes and a source
 * label, ready for JSON output. Attribute values are passed through the HTML factory's JavaScript
 * sanitizer before they are stored. Instances are ordered by name.
 */
package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.out.html.AbstractHtmlFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Logger;

public class ManifestData implements Comparable<ManifestData> {

    private static final Logger LOG = Logger.getLogger(ManifestData.class.getName());

    @JsonProperty("na")
    private String name;

    @JsonProperty("att")
    private Map<String, String> attributes = new TreeMap<String, String>();

    /**
     * Source of the manifest data information
     */
    @JsonProperty("so")
    private String source;

    public ManifestData() {
        super();
    }

    /**
     * Delegates to the manifest constructor first, then records the source.
     */
    public ManifestData(final Manifest manifest, final String source) {
        this(manifest);
        this.source = source;
    }

    /**
     * Name stays null and the attribute map empty.
     */
    public ManifestData(final String source) {
        super();
        this.source = source;
    }

    public ManifestData(final Manifest manifest) {
        // The manifest must contain a section named "an"; if it is missing, the lookup returns
        // null and getValue throws a NullPointerException.
        name = manifest.getEntries().get("an").getValue("ArchiveName");
        Attributes attr = manifest.getMainAttributes();
        Iterator<Entry<Object, Object>> iter = attr.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Object, Object> entry = iter.next();
            // A null value becomes an empty string and is not sanitized; keys are stored through
            // toString, and the TreeMap keeps them sorted.
            attributes.put(entry.getKey().toString(), entry.getValue() == null ? ""
                    : AbstractHtmlFactory.sanitizeJavascript(entry.getValue().toString()));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    @Override
    public int compareTo(final ManifestData other) {
        // Returns 1 whenever other or either name is null; otherwise it uses String order, so
        // "alpha" against "beta" gives a negative result.
        if (other == null || name == null || other.getName() == null) {
            return 1;
        } else {
            return name.compareTo(other.getName());
        }
    }

}
