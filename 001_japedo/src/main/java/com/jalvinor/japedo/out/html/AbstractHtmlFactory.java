package com.jalvinor.japedo.out.html;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.AttributeTypeModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Logger;

/**
 * Abstract HTML factory class.
 * 
 * Contains basic methods and constants for creating the HTML pages.
 */
public abstract class AbstractHtmlFactory {

	private static final Logger LOG = Logger.getLogger(AbstractHtmlFactory.class.getName());

	protected static final String DIV_TYPE_ENTITY = "ent";
	protected static final String DIV_TYPE_EMBEDDED = "emb";
	protected static final String DIV_TYPE_MAPPEDSUPERCLASS = "msc";

	protected JpaApplication javaApp;
	
	protected PropertiesConfig properties;

	public AbstractHtmlFactory(JpaApplication javaApp, PropertiesConfig properties) {
		super();
		this.javaApp = javaApp;
		this.properties = properties;
	}

	/**
	 * @return a mapper with the settings of the data files that writes field names without quotes,
	 *         as JavaScript object literals
	 */
	protected static ObjectMapper getUnquotingObjectMapper() {
		return createObjectMapper(JsonMapper.builder().disable(JsonWriteFeature.QUOTE_FIELD_NAMES));
	}

	/**
	 * @return a mapper with the settings of the data files that quotes field names
	 */
	protected static ObjectMapper getDefaultObjectMapper() {
		return createObjectMapper(JsonMapper.builder());
	}

	private static ObjectMapper createObjectMapper(JsonMapper.Builder builder) {
		return builder.serializationInclusion(JsonInclude.Include.NON_NULL).build()
				.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
				.setDateFormat(new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss"));
	}

	/**
	 * Find the unique ID for a Java class.
	 * 
	 * @param embedded entity class with modifier Embedded
	 * @param type     String describing the type of the class
	 * @return the ID, or an empty string if none is found
	 */
	protected String findHashId(JpaClass embedded, String type) {
		// Convenience overload; the collected name and relation are discarded.
		return findHashId(embedded, type, new StringBuilder(), new AttributeTypeModel());
	}

	/**
	 * Find the unique ID for a Java class.
	 * 
	 * @param embedded   entity class with modifier Embedded
	 * @param type       String describing the type of the class
	 * @param raw        receives the upper-case simple name of the found class
	 * @param typeModel  receives the found entity as relation
	 * @return the ID, or an empty string if none is found
	 */
	protected String findHashId(JpaClass embedded, String type, StringBuilder raw, AttributeTypeModel typeModel) {
		// Lookup order is embedded class, then entities by type, then enums. Only the embedded id
		// gets the "-" + key() suffix. The empty string is returned only when the type matches
		// neither an entity nor an enum.
		if (embedded != null) {
			raw.append(embedded.getName().toUpperCase());
			return javaApp.getJpaKeys().get(embedded.getQualifiedName()) + "-" + embedded.key();
		} else {
			List<JpaClass> entityList = javaApp.getEntities().get(type);
			if (entityList != null && !entityList.isEmpty()) {
				// When several entities share a type name, only the first one in the list is used.
				raw.append(entityList.get(0).getName().toUpperCase());
				typeModel.setRelation(entityList.get(0));
				return javaApp.getJpaKeys().get(entityList.get(0).getQualifiedName());
			} else {
				com.jalvinor.japedo.model.jpa.Enum enumType = javaApp.getEnums().get(type);
				if (enumType != null) {
					raw.append(enumType.getName().toUpperCase());
					return javaApp.getJpaKeys().get(enumType.getQualifiedName());
				} else {
					return "";
				}
			}
		}

	}

	/**
	 * Find the unique ID for a Java class.
	 * 
	 * @param embedded entity class with modifier Embedded
	 * @param type     String describing the type of the class
	 * @param raw      receives the qualified name of the found class
	 * @return the ID, or an empty string if none is found
	 */
	protected String findHashId(JpaClass embedded, String type, StringBuilder raw) {
		// Same lookup as above, but raw receives the qualified name and no relation is recorded.
		if (embedded != null) {
			raw.append(embedded.getQualifiedName());
			return javaApp.getJpaKeys().get(embedded.getQualifiedName()) + "-" + embedded.key();
		} else {
			List<JpaClass> entityList = javaApp.getEntities().get(type);
			if (entityList != null && !entityList.isEmpty()) {
				raw.append(entityList.get(0).getQualifiedName());
				return javaApp.getJpaKeys().get(entityList.get(0).getQualifiedName());
			} else {
				com.jalvinor.japedo.model.jpa.Enum enumType = javaApp.getEnums().get(type);
				if (enumType != null) {
					raw.append(enumType.getQualifiedName());
					return javaApp.getJpaKeys().get(enumType.getQualifiedName());
				} else {
					return "";
				}
			}
		}

	}

	/**
	 * True for null, an empty string, or a string made only of Character.isWhitespace characters.
	 */
	protected boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String escapeUnicode(String input) {
		StringBuilder b = new StringBuilder(input.length());
		Formatter f = new Formatter(b);
		for (char c : input.toCharArray()) {
			if (c < 128) {
				b.append(c);
			} else {
				f.format("\\u%04x", (int) c);
			}
		}
		f.close();
		return b.toString();
	}

	public static String sanitizeJavascript(String s) {
		if (s == null) {
			return s;
		}
		// In Java regex, \v matches any vertical whitespace, so line breaks become spaces. This
		// runs before escapeUnicode so that U+2028 and U+2029 are also caught.
		s = s.replaceAll("'", "&#39;").replaceAll("\\v", " ");

		s = escapeUnicode(s);

		return s;
	}

	public static String sanitizeHtml(String s) {
		if (s == null) {
			return s;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again. CRLF or LF becomes &NewLine;, but a lone CR stays. Example: "a<b\r\n" becomes
		// "a&lt;b&NewLine;".
		s = s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\\\r?\\\n",
				"&NewLine;");

		s = escapeUnicode(s);

		return s;
	}

	/**
	 * Returns null for a class without a superclass. Otherwise the list runs from the class itself
	 * up to the root, e.g. C extends B extends A gives [C, B, A].
	 */
	protected List<JpaClass> createHierarchyList(JpaClass jpaClass) {
		List<JpaClass> list = new ArrayList<>();
		if (jpaClass.getSuperClass() == null) {
			return null;
		}
		hierarchyToList(jpaClass, list);
		if (list.size() == 1) {
			return null;
		}
		return list;
	}

	/**
	 * Recursive with no cycle guard, so the superclass chain must be acyclic.
	 */
	protected void hierarchyToList(JpaClass jpaClass, List<JpaClass> list) {
		list.add(jpaClass);
		if (jpaClass.getSuperClass() != null) {
			hierarchyToList(jpaClass.getSuperClass(), list);
		}
	}

	/**
	 * Returns null for a null list. Each key uses the same "key-key()" form as embedded ids.
	 */
	protected List<String> createHierarchyKeys(List<JpaClass> list) {
		if (list == null) {
			return null;
		}
		List<String> hiList = new ArrayList<>();
		for (JpaClass s : list) {
			hiList.add(javaApp.getJpaKeys().get(s.getQualifiedName()) + "-" + s.key());
		}
		return hiList;
	}
}
