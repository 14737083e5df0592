/*
 * Creates and collects one single-table diagram per table it receives. The constructor first fills
 * the shared per-table sets and arrow maps with foreign-key relations, and every
 * SingleTableDiagram then generates from those same maps.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class TableDiagramCollectConsumer extends Diagram implements Consumer<Table> {

	private static final Logger LOG = Logger.getLogger(TableDiagramCollectConsumer.class.getName());

	private Collection<Diagram> diagrams = new ConcurrentLinkedDeque<>();

	private AtomicInteger count = new AtomicInteger(0);

	private Map<String, Set<Table>> usedSingleTables;

	private Map<String, Map<String, Arrow>> singleArrows;

	public TableDiagramCollectConsumer(JpaApplication app, Map<String, Set<Table>> st,
			Map<String, Map<String, Arrow>> sca) {
		super(app);
		this.usedSingleTables = st;
		this.singleArrows = sca;

		// Both maps must already hold an entry for every table that a constraint names as its
		// primary key table, since the looked-up set and map are used directly.
		generateToRelations();
	}

	@Override
	public void accept(Table tab) {
		// Logs on the first call and then once every eleven calls, because the counter returns to
		// zero after passing ten.
		if (count.get() == 0) {
			LOG.info("create table graphs for " + tab.getQualifiedName() + " and following ...");
		}
		SingleTableDiagram diagram = new SingleTableDiagram(application, tab);
		diagram.generate(usedSingleTables, singleArrows);
		diagrams.add(diagram);

		count.getAndAdd(1);
		if (count.get() > 10) {
			count.getAndSet(0);
		}
	}

	/**
	 * For each foreign key, records the referencing table under the referenced one and adds a
	 * relation arrow between them.
	 */
	private void generateToRelations() {
		for (Table table : application.getDatabase().getTables().values()) {
			for (Constraint con : table.getConstraints()) {
				if (con.getPrimaryKeyTable() == null) {
					continue;
				}
				Table current = application.getDatabase().getTables().get(con.getPrimaryKeyTable());
				Set<Table> tableSet = usedSingleTables.get(current.getQualifiedName());
				Map<String, Arrow> map = singleArrows.get(current.getQualifiedName());

				tableSet.add(table);

				// Becomes BI_DIR when the referenced table has a constraint pointing back; a
				// self-reference stays DOWN.
				ArrowDir direction = ArrowDir.DOWN;
				if (!table.getQualifiedName().equals(con.getPrimaryKeyTable())) {
					for (Constraint relCon : current.getConstraints()) {
						if (table.getQualifiedName().equals(relCon.getPrimaryKeyTable())) {
							direction = ArrowDir.BI_DIR;
						}
					}
				}

				addArrow(map, new Arrow("t_" + table.getQualifiedName(), "t_" + current.getQualifiedName(), direction,
						ArrowType.RELATION));
			}
		}
	}

	public Collection<Diagram> getDiagrams() {
		return diagrams;
	}

}
