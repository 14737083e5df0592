/*
 * Renders the diagram for one ClassModel from the shared-map entries keyed by its qualified name.
 * The model itself is drawn in a stronger colour than its neighbours, and the diagram id is "doo"
 * plus the model's application key.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.Map;
import java.util.Set;

public class SingleDomainDiagram extends FullDomainDiagram {

	private ClassModel cmodel;

	public SingleDomainDiagram(JpaApplication javaApp, ClassModel cmodel) {
		super(javaApp);
		this.cmodel = cmodel;
	}

	@Override
	public void generate(Map<String, Set<ClassModel>> usedSingleDomains,
			Map<String, Map<String, Arrow>> singleDomainArrows) {
		String plantString = buildStringFromSingle(cmodel.getQualifiedName(),
				usedSingleDomains.get(cmodel.getQualifiedName()), singleDomainArrows.get(cmodel.getQualifiedName()));

		plantString = addBeginAndEndToPlantString(plantString);
		id = "doo" + application.getJpaKeys().get(cmodel.getQualifiedName());
		createDiagramCode(plantString);
	}

	/**
	 * The colour is chosen by qualified name: FB6877 for the main domain and FEC7CE for all
	 * others. Arrows are appended after every box.
	 */
	private String buildStringFromSingle(String mainDomain, Set<ClassModel> domainSet, Map<String, Arrow> arrowMap) {
		String plantString = "";
		for (ClassModel ob : domainSet) {
			String color = (ob.getQualifiedName().equals(mainDomain) ? "FB6877" : "FEC7CE");
			plantString += toPlantUml(ob, color) + "\n";
		}
		for (Arrow arrow : arrowMap.values()) {
			plantString += arrow + "\n";
		}
		return plantString;
	}

}
