package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * a library of the analysed application with the data of its manifest
 */
public class Dependency {

    @JsonProperty("na")
    private String name;

    /**
     * path the dependency was found at
     */
    @JsonProperty("or")
    private String origin;

    @JsonProperty("ma")
    private ManifestData manifest;

    public Dependency() {
    }

    public Dependency(String name, String origin, ManifestData manifest) {
        this.name = name;
        this.origin = origin;
        this.manifest = manifest;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }

    public ManifestData getManifest() {
        return manifest;
    }

}
