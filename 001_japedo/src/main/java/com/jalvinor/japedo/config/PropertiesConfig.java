/*
 * Holds the global output and runtime options of the configuration: log level, proxy host and
 * port, output directory, format and file name, display flags and the long description target.
 * Every field is a nullable wrapper or a string, so an option left out of the XML reads as null
 * rather than as a default, and callers must handle that.
 */
package com.jalvinor.japedo.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "PropertiesConfig", propOrder = {

})
public class PropertiesConfig implements Serializable
{

	private static final long serialVersionUID = -1L;
	
	protected String logLevel;
    protected String proxyHost;
    protected Integer proxyPort;
    // The defaults of "." and HTML are schema metadata only. The getters return the raw fields, so
    // a missing element still gives null.
    @XmlElement(defaultValue = ".")
    protected String outputDirectory;
    @XmlElement(defaultValue = "HTML")
    protected String outputFormat;
    protected String outputFilename;
    protected Boolean showCounts;
    protected Boolean showAttributesOfHierarchy;
    protected PropertiesConfig.LongDescriptionTarget longDescriptionTarget;
    protected Boolean prettyPrint;

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String value) {
		this.logLevel = value;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String value) {
		this.proxyHost = value;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer value) {
		this.proxyPort = value;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String value) {
		this.outputDirectory = value;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String value) {
		this.outputFormat = value;
	}

	public String getOutputFilename() {
		return outputFilename;
	}

	public void setOutputFilename(String value) {
		this.outputFilename = value;
	}

	// Returns a Boolean, not a boolean, so null means the flag was not set. Unboxing it directly
	// in a condition would throw.
	public Boolean isShowCounts() {
		return showCounts;
	}

	public void setShowCounts(Boolean value) {
		this.showCounts = value;
	}

	public Boolean isShowAttributesOfHierarchy() {
		return showAttributesOfHierarchy;
	}

	public void setShowAttributesOfHierarchy(Boolean value) {
		this.showAttributesOfHierarchy = value;
	}

	public PropertiesConfig.LongDescriptionTarget getLongDescriptionTarget() {
		return longDescriptionTarget;
	}

	public void setLongDescriptionTarget(PropertiesConfig.LongDescriptionTarget value) {
		this.longDescriptionTarget = value;
	}

	public Boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(Boolean value) {
		this.prettyPrint = value;
	}

    // Anonymous enum type whose constants map by name to the XML strings PANEL and POPUP.
    @XmlType(name = "")
    @XmlEnum
    public static enum LongDescriptionTarget {

        PANEL,
        POPUP;

        public String value() {
            return name();
        }

        /**
         * Looks the constant up by its exact name. fromValue("PANEL") gives PANEL, while any other
         * spelling, such as "panel", throws IllegalArgumentException.
         */
        public static PropertiesConfig.LongDescriptionTarget fromValue(String v) {
            return valueOf(v);
        }

    }

}
