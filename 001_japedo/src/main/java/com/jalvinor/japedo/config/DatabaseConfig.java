/*
 * Carries one application's database connection settings: credentials, connection URL, driver
 * class, optional schema, thread count and SQL script. The empty propOrder binds them as an
 * unordered all-group, so the child elements may come in any order.
 */
package com.jalvinor.japedo.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DatabaseConfig", propOrder = {

})
public class DatabaseConfig implements Serializable
{

	private static final long serialVersionUID = -1L;

	// The four required elements are marked mandatory in the generated schema only. Nothing in
	// this class checks them, so an unvalidated document can leave them null.
	@XmlElement(required = true)
    protected String userName;
    @XmlElement(required = true)
    protected String password;
    @XmlElement(required = true)
    protected String connectionUrl;
    @XmlElement(required = true)
    protected String driverClassName;
    protected String schema;
    // The default of 4 lives only in the schema metadata. The getter returns the field as it is,
    // so an absent element gives null here.
    @XmlElement(defaultValue = "4")
    protected Integer nbThreads;
    protected String sqlScript;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String value) {
		this.connectionUrl = value;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String value) {
		this.driverClassName = value;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String value) {
		this.schema = value;
	}

	public Integer getNbThreads() {
		return nbThreads;
	}

	public void setNbThreads(Integer value) {
		this.nbThreads = value;
	}

	public String getSqlScript() {
		return sqlScript;
	}

	public void setSqlScript(String value) {
		this.sqlScript = value;
	}

}
