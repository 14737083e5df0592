/*
 * Holds an application's Java input settings as plain strings: binaries, source charset, sources
 * and excluded sources. The empty propOrder makes the elements an unordered all-group. No value is
 * parsed or checked here, so callers must handle null and the format of each string.
 */
package com.jalvinor.japedo.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "JavaConfig", propOrder = {

})
public class JavaConfig implements Serializable
{

	private static final long serialVersionUID = -1L;

	protected String binaries;
    protected String charset;
    protected String sources;
    protected String excludedSources;

	public String getBinaries() {
		return binaries;
	}

	public void setBinaries(String value) {
		this.binaries = value;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String value) {
		this.charset = value;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String value) {
		this.sources = value;
	}

	public String getExcludedSources() {
		return excludedSources;
	}

	public void setExcludedSources(String value) {
		this.excludedSources = value;
	}

}
