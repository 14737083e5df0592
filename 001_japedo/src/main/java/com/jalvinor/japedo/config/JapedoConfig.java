/*
 * Root of the configuration document, bound to the japedoConfig element. It holds optional global
 * properties, a required list of applications and a version attribute. Unmarshalling fills the
 * nested Applications wrapper, whose list holds one ApplicationConfig for each application
 * element.
 */
package com.jalvinor.japedo.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "JapedoConfig", propOrder = {
    "properties",
    "applications"
})
@XmlRootElement(name = "japedoConfig")
public class JapedoConfig implements Serializable
{

	private static final long serialVersionUID = -1L;

	protected PropertiesConfig properties;
    @XmlElement(required = true)
    protected Applications applications;
    @XmlAttribute(name = "version", required = true)
    protected String version;

	public PropertiesConfig getProperties() {
		return properties;
	}

	public void setProperties(PropertiesConfig value) {
		this.properties = value;
	}

	public Applications getApplications() {
		return applications;
	}

	public void setApplications(Applications value) {
		this.applications = value;
	}

	// An absent version attribute yields 2.0, so a document without the attribute reads the same
	// as one with version="2.0". The field itself stays null.
	public String getVersion() {
        if (version == null) {
            return "2.0";
        } else {
            return version;
        }
    }

	public void setVersion(String value) {
		this.version = value;
	}

	@XmlAccessorType(value = XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "applications"
	})
	public static class Applications implements Serializable
	{

		private static final long serialVersionUID = -1L;

		@XmlElement(name = "application", required = true)
	    protected List<ApplicationConfig> applications;
	
		// Creates the list on first access and returns the live list, never null. There is no
		// setter, so callers add entries to this list.
		public List<ApplicationConfig> getApplications() {
            if (applications == null) {
                applications = new ArrayList<ApplicationConfig>();
            }
            return this.applications;
        }

	}

}
