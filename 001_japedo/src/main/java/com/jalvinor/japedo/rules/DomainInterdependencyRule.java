/*
 * Reports attributes of domain objects that point into a different domain. For each class model in
 * app.getDomainObjects(), it looks at every attribute whose type carries a domain relation. When
 * the two domain keys differ, both domains are looked up in app.getDomains(), and one
 * DOMAIN_INTERDEPENDENCY error is added for that attribute.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.AnalyzeErrorParameter;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.DomainModel;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * rule to detect interdependencies between domains
 */
public class DomainInterdependencyRule implements AnalyzeRule {

	private static final Logger LOG = Logger.getLogger(DomainInterdependencyRule.class.getName());
	
	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();
		
		for (Map.Entry<JpaClass, ClassModel> entry : app.getDomainObjects().entrySet()) {
			for (AttributeModel am : entry.getValue().getAttributes()) {
				// Attributes without a domain relation, or pointing into their own domain, are
				// skipped.
				if (am.getType().getDomainRelation() != null &&  
						!entry.getValue().getDomain().equals(am.getType().getDomainRelation().getDomain())) {
					// Both domain keys must be present in getDomains(), because getName() and
					// getId() are called on the results below.
					DomainModel domain1 = app.getDomains().get(entry.getValue().getDomain());
					DomainModel domain2 = app.getDomains().get(am.getType().getDomainRelation().getDomain());
					
					// Insertion order sets placeholders {0} to {3}: source domain, target domain,
					// source object, target object. Each parameter carries an id prefixed "dd" for
					// domains or "do" for domain objects, and the map values stay empty.
					Map<Object, String> map = new LinkedHashMap<>();
					map.put(new AnalyzeErrorParameter(domain1.getName(), "dd" + domain1.getId()),
							"");
					map.put(new AnalyzeErrorParameter(domain2.getName(), "dd" + domain2.getId()),
							"");
					map.put(new AnalyzeErrorParameter(entry.getValue().getSimpleName(), "do" + entry.getValue().getId()),
							"");
					map.put(new AnalyzeErrorParameter(am.getType().getDomainRelation().getSimpleName(), "do" + am.getType().getDomainRelation().getId()),
							"");
					
					errors.add(new AnalyzeError(ErrorType.DOMAIN_INTERDEPENDENCY, "Domain {0} has a dependency to domain {1} through attribute " + am.getName() 
							+ " of domain object {2} pointing to {3}",
							map));
				}
			}
		}
		
		return errors;
	}

}
