/*
 * Builds a JSON-serializable summary of one persistence unit from its parsed persistence.xml entry
 * and the URL it was loaded from. The constructor copies and normalizes the descriptor's settings
 * into strings, derives the root directory from the URL, and collects the properties with password
 * values masked. Later callers attach ORM file contents through addOrmFile and set the id,
 * effective classes and managed types. Jackson writes the annotated fields under short keys and
 * skips the ones marked to ignore.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.out.html.AbstractHtmlFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jcp.xmlns.xml.ns.persistence.Persistence;

public class JpaPersistenceUnit {

	private static final String META_INF_PERSISTENCE_XML = "META-INF/persistence.xml";

	@JsonIgnore
	private String id;
	
	@JsonProperty("na")
	private String name;

	@JsonIgnore
	private Persistence.PersistenceUnit persistenceUnit;

	/** URL of the persistence.xml */
	@JsonProperty("ur")
	private String url;
	
	@JsonProperty("pv")
	private String provider;

	@JsonProperty("tx")
	private String transactionType;

	@JsonProperty("dt")
	private String datasourceType;
	
	@JsonProperty("dn")
	private String datasourceName;

	@JsonProperty("mf")
	private Map<String, String> ormFiles = new HashMap<String, String>();

	@JsonIgnore
	private Map<String, String> ormFileContents = new HashMap<String, String>();

	@JsonProperty("jf")
	private String jarFiles;

	@JsonProperty("cl")
	private String classes;

	@JsonProperty("ex")
	private boolean excludeUnlistedClasses;

	@JsonProperty("sh")
	private String sharedCacheMode;

	@JsonProperty("va")
	private String validationMode;

	@JsonProperty("de")
	private String description;

	@JsonProperty("pr")
	private Map<String, String> properties = new TreeMap<String, String>();

	/** the directory containing META-INF/persistence.xml */
	@JsonIgnore
	private String root;
	
	@JsonIgnore
	private Map<String, String> effectiveJpaClasses = new TreeMap<String, String>();
	
	@JsonProperty("mt")
	private List<EffectiveManagedType> managedTypes = new ArrayList<EffectiveManagedType>();

	@JsonIgnore
	private Map<String, JpaApplication> ormApplications = new HashMap<String, JpaApplication>();

	public JpaPersistenceUnit() {

	}

	/**
	 * Both arguments must be non-null; pe and u are dereferenced straight away.
	 */
	public JpaPersistenceUnit(Persistence.PersistenceUnit pe, URL u) {
		name = pe.getName();
		url = u.toString();
		provider = pe.getProvider();
		// A missing transaction type is shown as "?" rather than left null.
		transactionType = pe.getTransactionType() == null ? "?" : pe.getTransactionType().name();

		datasourceType = resolveDatasourceType(pe);
		datasourceName = resolveDatasource(pe);
		
		// A missing exclude-unlisted-classes setting counts as true.
		excludeUnlistedClasses = pe.isExcludeUnlistedClasses() == null ? true : pe.isExcludeUnlistedClasses();
		sharedCacheMode = pe.getSharedCacheMode() == null ? null : pe.getSharedCacheMode().name();
		validationMode = pe.getValidationMode() == null ? null : pe.getValidationMode().name();

		description = getDescriptionProperty(pe);
		jarFiles = pe.getJarFiles().stream().sorted().collect(Collectors.joining(", "));

		// Shortens each class to its simple name before sorting, so "com.x.Foo" becomes "Foo". A
		// name whose only dot is at index 0 is kept as it is.
		classes = pe.getClazzs().stream()
				.map(s -> s.lastIndexOf(".") > 0 ? s.substring(s.lastIndexOf(".") + 1) : s).sorted()
				.collect(Collectors.joining(", "));

		persistenceUnit = pe;

		// strip the "jar:" prefix and the separator before META-INF
		int start = 0;
		int end = 1;
		// For "file:/a/b/META-INF/persistence.xml" the root is "file:/a/b". For
		// "jar:file:/a/x.jar!/META-INF/persistence.xml" the code skips four characters and cuts
		// two before META-INF, which gives "file:/a/x.jar".
		if (url.startsWith("jar:")) {
			start = 4;
			end = 2;
		}
		// The URL must contain META-INF/persistence.xml. If it does not, index is -1 and substring
		// throws StringIndexOutOfBoundsException.
		int index = url.indexOf(META_INF_PERSISTENCE_XML);
		root = url.substring(start, index - end);
		// Called last because it reads persistenceUnit, which is assigned above.
		resolveProperties();
	}

	/**
	 * Keeps everything up to and including the last slash, so "file:/a/x.jar" gives "file:/a/". A
	 * root with no slash gives "".
	 */
	public String getRootParentDirectory() {
		int index = root.lastIndexOf("/");
		return root.substring(0, index + 1);
	}

	public Persistence.PersistenceUnit getPersistenceUnit() {
		return persistenceUnit;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRoot() {
		return root;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JpaPersistenceUnit ").append(getName()).append(" [url=").append(url).append("\n");
		builder.append("getEffectiveJpaClasses()=");
		builder.append(getEffectiveJpaClasses());
		builder.append("]");
		return builder.toString();
	}

	private String resolveDatasourceType(Persistence.PersistenceUnit pu) {
		// When both data sources are declared, the JTA one takes precedence; resolveDatasource
		// uses the same order, so the type and the name always agree.
		if (pu.getJtaDataSource() != null) {
			return "JTA Datasource";
		} else if (pu.getNonJtaDataSource() != null) {
			return "Non-JTA Datasource";
		} else {
			return "";
		}
	}
	
	private String resolveDatasource(Persistence.PersistenceUnit pu) {
		if (pu.getJtaDataSource() != null) {
			return pu.getJtaDataSource();
		} else if (pu.getNonJtaDataSource() != null) {
			return pu.getNonJtaDataSource();
		} else {
			return null;
		}		
	}

	public Map<String, String> getEffectiveJpaClasses() {
		return effectiveJpaClasses;
	}

	public void setEffectiveJpaClasses(Map<String, String> effectiveJpaClasses) {
		this.effectiveJpaClasses = effectiveJpaClasses;
	}

	public Map<String, JpaApplication> getOrmApplications() {
		return ormApplications;
	}

	/**
	 * The unsanitized content is stored first; only the sanitized form is used for deduplication.
	 */
	public void addOrmFile(String name, String content, JpaApplication app) {
		ormFileContents.put(name, content);
		content = AbstractHtmlFactory.sanitizeHtml(content);

		String descrKey = null;
		// A new content gets the current map size as its key. With two entries already present, it
		// becomes "2" and the file maps to "html2". Content seen before reuses its existing key.
		if (!app.getDescriptions().containsKey(content)) {
			descrKey = String.valueOf(app.getDescriptions().size());
			app.getDescriptions().put(content, descrKey);
		} else {
			descrKey = app.getDescriptions().get(content);
		}
		ormFiles.put(name, "html" + descrKey);
	}

	private String getDescriptionProperty(Persistence.PersistenceUnit pu) {
		if (pu.getDescription() != null) {
			// The description is passed through the JavaScript sanitizer before it is stored.
			return AbstractHtmlFactory.sanitizeJavascript(pu.getDescription());
		} else {
			return null;
		}
	}

	private void resolveProperties() {
		// persistence.xml may declare no properties element
		if (persistenceUnit.getProperties() == null) {
			return;
		}
		// A property name that appears more than once keeps the last value.
		for (Persistence.PersistenceUnit.Properties.Property prop : persistenceUnit.getProperties().getProperties()) {
			String value = prop.getValue();
			// hide password values
			if (prop.getName().contains("password")) {
				value = "*****";
			}
			properties.put(prop.getName(), value);
		}
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public List<EffectiveManagedType> getManagedTypes() {
		return managedTypes;
	}

	public void setManagedTypes(List<EffectiveManagedType> managedTypes) {
		this.managedTypes = managedTypes;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getProvider() {
		return provider;
	}

	public String getDatasourceType() {
		return datasourceType;
	}
	
	public String getDatasourceName() {
		return datasourceName;
	}	

	public Map<String, String> getOrmFiles() {
		return ormFiles;
	}

	public String getJarFiles() {
		return jarFiles;
	}

	public String getClasses() {
		return classes;
	}

	public boolean isExcludeUnlistedClasses() {
		return excludeUnlistedClasses;
	}

	public String getSharedCacheMode() {
		return sharedCacheMode;
	}

	public String getValidationMode() {
		return validationMode;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, String> getOrmFileContents() {
		return ormFileContents;
	}

}
