/*
 * Holds facts about the analysed database product, its driver and the connection, namely URL,
 * user, schema, catalog and connection limit. These are written to JSON under two-letter keys. It
 * has only getters and setters, and none of them checks its value, so any field that was never set
 * is null, or 0 for the connection limit.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * facts about the analysed database and the connection to it
 */
public class MetaData {

    @JsonProperty("pn")
    private String databaseProductName;

    @JsonProperty("pv")
    private String databaseProductVersion;

    @JsonProperty("dn")
    private String driverName;

    /**
     * Here "dv" means the driver version. In Column the same key holds the default value, so keys
     * only need to be unique within one class.
     */
    @JsonProperty("dv")
    private String driverVersion;

    @JsonProperty("ur")
    private String url;

    /**
     * Only the user name of the connection is kept. No password field exists here.
     */
    @JsonProperty("us")
    private String user;

    @JsonProperty("sc")
    private String schema;

    @JsonProperty("ca")
    private String catalog;

    /**
     * 0 if unknown or unlimited
     */
    @JsonProperty("mc")
    private int maxConcurrentConnections;

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public void setDatabaseProductName(String databaseProductName) {
        this.databaseProductName = databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public void setDatabaseProductVersion(String databaseProductVersion) {
        this.databaseProductVersion = databaseProductVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public int getMaxConcurrentConnections() {
        return maxConcurrentConnections;
    }

    /**
     * Any int is accepted. Per the field's rule, 0 stands for unknown or unlimited.
     */
    public void setMaxConcurrentConnections(int maxConcurrentConnections) {
        this.maxConcurrentConnections = maxConcurrentConnections;
    }

}
