package com.jalvinor.japedo.out.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces the placeholders ${key} of a template with their values. Placeholders of unknown keys
 * stay as they are.
 */
public class TemplateSubstitutor {

	private Map<String, Object> values = new LinkedHashMap<>();

	public static TemplateSubstitutor with(String key, Object value) {
		return new TemplateSubstitutor().and(key, value);
	}

	public TemplateSubstitutor and(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public String resolveTemplate(String template) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			template = template.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return template;
	}

}
