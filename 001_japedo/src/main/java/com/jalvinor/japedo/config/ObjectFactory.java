/*
 * Registry that JAXB uses to find and create this package's configuration types. Each method
 * returns a new, empty instance, and Applications is created through its enclosing JapedoConfig
 * type.
 */
package com.jalvinor.japedo.config;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

	public ObjectFactory() {
	}

	public PropertiesConfig createPropertiesConfig() {
        return new PropertiesConfig();
    }

	public JapedoConfig createJapedoConfig() {
        return new JapedoConfig();
    }

	public JapedoConfig.Applications createJapedoConfigApplications() {
        return new JapedoConfig.Applications();
    }

	public JavaConfig createJavaConfig() {
        return new JavaConfig();
    }

	public DatabaseConfig createDatabaseConfig() {
        return new DatabaseConfig();
    }

	public ApplicationConfig createApplicationConfig() {
        return new ApplicationConfig();
    }

}
