/*
 * Builds one SingleDomainDiagram for each domain object it receives and collects them in a
 * thread-safe deque, so a parallel stream can feed it. Before any call, its constructor adds to
 * the shared maps each domain object that points to another, plus the arrows for those links, so
 * each single diagram also shows what refers to it.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class DomainDiagramCollectConsumer extends Diagram implements Consumer<ClassModel> {

	private static final Logger LOG = Logger.getLogger(DomainDiagramCollectConsumer.class.getName());

	private Collection<Diagram> diagrams = new ConcurrentLinkedDeque<>();

	/**
	 * Counts calls only to limit logging.
	 */
	private AtomicInteger count = new AtomicInteger(0);

	private Map<String, Set<ClassModel>> usedSingleDomains;

	private Map<String, Map<String, Arrow>> singleDomainArrows;

	public DomainDiagramCollectConsumer(JpaApplication app, Map<String, Set<ClassModel>> singleDomains,
			Map<String, Map<String, Arrow>> sca) {
		super(app);
		this.usedSingleDomains = singleDomains;
		this.singleDomainArrows = sca;

		generateToRelations();
	}

	@Override
	public void accept(ClassModel cm) {

		// When calls come one after another, the message shows on the 1st, 12th and 23rd call: the
		// count climbs to 11 and is then reset to 0.
		if (count.get() == 0) {
			LOG.info("create domain graphs for " + cm.getSimpleName() + " and following ...");
		}

		SingleDomainDiagram diagram = new SingleDomainDiagram(application, cm);
		diagram.generate(usedSingleDomains, singleDomainArrows);
		diagrams.add(diagram);

		count.getAndAdd(1);
		if (count.get() > 10) {
			count.getAndSet(0);
		}
	}

	/**
	 * For each attribute that points to another domain object, adds the owner to the target's set
	 * and a DOWN arrow, plus an UP arrow when the target points back. The target's qualified name
	 * must already be a key of both maps.
	 */
	private void generateToRelations() {
		for (Entry<JpaClass, ClassModel> entry : application.getDomainObjects().entrySet()) {
			for (AttributeModel am : entry.getValue().getAttributes()) {
				if (am.getType().getDomainRelation() != null) {
					Set<ClassModel> currentDo = usedSingleDomains.get(am.getType().getDomainRelation().getQualifiedName());
					currentDo.add(entry.getValue());
					
					Map<String, Arrow> currentAr = singleDomainArrows.get(am.getType().getDomainRelation().getQualifiedName());            
					addArrow(currentAr, new Arrow("d_" + entry.getValue().getQualifiedName(), "d_" + am.getType().getDomainRelation().getQualifiedName(), ArrowDir.DOWN, ArrowType.RELATION));

                    for (AttributeModel am2: am.getType().getDomainRelation().getAttributes()) {
                        if (am2.getType().getDomainRelation() != null && am2.getType().getDomainRelation().getQualifiedName().equals(entry.getValue().getQualifiedName())) {
                            addArrow(currentAr, new Arrow("d_" + entry.getValue().getQualifiedName(), "d_" + am.getType().getDomainRelation().getQualifiedName(), ArrowDir.UP, ArrowType.RELATION));
                        }
                    }
				}
			}
		}
	}

	public Collection<Diagram> getDiagrams() {
		return diagrams;
	}
}
