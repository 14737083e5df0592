/*
 * Holds one application's settings as bound from XML: a free description, nested Java and database
 * blocks, ignored issues, a data file and a required name attribute. JAXB reads and writes the
 * fields directly, so the getters and setters serve program code only. The child elements must
 * appear in the propOrder sequence.
 */
package com.jalvinor.japedo.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "ApplicationConfig", propOrder = {
    "description",
    "java",
    "database",
    "ignoredIssues",
    "dataFile"
})
public class ApplicationConfig implements Serializable
{

	private static final long serialVersionUID = -1L;
	
	protected String description;
    protected JavaConfig java;
    protected DatabaseConfig database;
    protected String ignoredIssues;
    protected String dataFile;
    // The name is an XML ID whose whitespace the adapter collapses, so it must be unique within
    // the document and can be the target of IDREF references.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String name;

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public JavaConfig getJava() {
		return java;
	}

	public void setJava(JavaConfig value) {
		this.java = value;
	}

	public DatabaseConfig getDatabase() {
		return database;
	}

	public void setDatabase(DatabaseConfig value) {
		this.database = value;
	}

	public String getIgnoredIssues() {
		return ignoredIssues;
	}

	public void setIgnoredIssues(String value) {
		this.ignoredIssues = value;
	}

	public String getDataFile() {
		return dataFile;
	}

	public void setDataFile(String value) {
		this.dataFile = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
