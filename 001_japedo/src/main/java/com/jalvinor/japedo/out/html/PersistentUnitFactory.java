/*
 * Emits each persistence unit as a JavaScript assignment of its JSON into MAP, keyed by run number
 * and unit id. Before a unit is serialized, one EffectiveManagedType is added to it for each
 * effective class entry. The entry is linked to a JPA class id when the class is found, and
 * otherwise keeps the bare name and records an error. Serialization failures are logged and
 * recorded as internal errors, and the loop goes on.
 */
package com.jalvinor.japedo.out.html;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.EffectiveManagedType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Logger;

public class PersistentUnitFactory extends AbstractHtmlFactory {

	private static final Logger LOG = Logger.getLogger(PersistentUnitFactory.class.getName());

	public PersistentUnitFactory(JpaApplication javaApp, PropertiesConfig properties) {
		super(javaApp, properties);
	}

	public String buildJSPersistenceUnits(int run) {
		String js = "";
		for (JpaPersistenceUnit pu : javaApp.getPersistenceUnits().values()) {
			LOG.info("persistence unit " + pu.getPersistenceUnit().getName());
			// Runs before serialization so the added managed types are already in the unit when
			// its JSON is written.
			resolveEffectiveTypes(pu);

			try {
				String json = getDefaultObjectMapper().writeValueAsString(pu);
				js += "\nMAP.r" + run + ".pu" + pu.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of persistence unit " + pu.getPersistenceUnit().getName() + ": "
						+ e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}
		return js;
	}

	private void resolveEffectiveTypes(JpaPersistenceUnit pu) {
		for (Map.Entry<String, String> entry : pu.getEffectiveJpaClasses().entrySet()) {
			EffectiveManagedType effType = new EffectiveManagedType();
			pu.getManagedTypes().add(effType);
			effType.setSource(entry.getValue());
			// Replaces every "$" with ".", so "a.Outer$Inner" is looked up as "a.Outer.Inner".
			String name = entry.getKey().replaceAll("\\$", ".");
			JpaClass jc = javaApp.getAllJpaClasses().get(name);
			if (jc == null) {
				// The "{0}" placeholder is filled with the unit name only for the log; the
				// recorded error gets the raw pattern and a map from the unit name to "pu".
				String err = "Failed to resolve managed persistent type " + entry.getKey()
						+ " referenced in persistence unit [{0}]";
				LOG.log(LogLevel.DEBUG, MessageFormat.format(err, pu.getPersistenceUnit().getName()));
				javaApp.addError(new AnalyzeError(ErrorType.UNKNOWN_MANAGEDTYPE, err,
						Map.of(pu.getPersistenceUnit().getName(), "pu")));
				// Only one of name or id is set: the name when the lookup fails, the id when it
				// succeeds.
				effType.setName(name);
			} else {
				effType.setId(javaApp.getJpaKeys().get(jc.getQualifiedName()));
			}
		}
	}

}
