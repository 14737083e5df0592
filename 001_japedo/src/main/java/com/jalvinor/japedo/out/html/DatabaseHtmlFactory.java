/*
 * Turns the database model into JavaScript statements that assign JSON objects into a MAP
 * structure, keyed by run number and object id, and builds a sorted search index over its objects.
 * Before a table is written it is enriched: its columns are resolved, its column span is set, the
 * constraints get the ids of the tables they point to, and it gets a label and entity id lists. A
 * failed serialization is logged and recorded as an internal error on the application instead of
 * being thrown, so the other objects are still emitted.
 */
package com.jalvinor.japedo.out.html;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Index;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.SearchItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public class DatabaseHtmlFactory extends AbstractHtmlFactory {

	private static final Logger LOG = Logger.getLogger(DatabaseHtmlFactory.class.getName());

	public DatabaseHtmlFactory(JpaApplication javaApp, PropertiesConfig properties) {
		super(javaApp, properties);
	}

	/**
	 * Returns one line per table, such as "\nMAP.r2.db7 = {...};" for run 2 and table id 7; an
	 * empty collection yields "".
	 */
	public String buildJSTables(Collection<Table> tables, int run) {
		String js = "";
		Iterator<Table> tableIt = tables.iterator();
		while (tableIt.hasNext()) {
			Table dbTable = tableIt.next();
			// Five base columns, plus one for each of the remarks and defaults flags that equals
			// "1", so a table with both flags gets 7.
			int colspan = 5;
			for (Column column : dbTable.getColumns()) {
				LinkageResolver.resolveSingleJCA(javaApp, column);
			}
			if ("1".equals(dbTable.getHasColumnRemarks())) {
				colspan++;
			}
			if ("1".equals(dbTable.getHasColumnDefaults())) {
				colspan++;
			}
			for (Constraint cons : dbTable.getConstraints()) {
				// The referenced table name must be a key of the database table map, since its
				// entry is dereferenced directly to take the id.
				if (cons.getPrimaryKeyTable() != null) {
					cons.setPkTableId(javaApp.getDatabase().getTables().get(cons.getPrimaryKeyTable()).getId());
				}
			}
			// These setters change the table in place before it is written, so the values are set
			// when the table is serialized below.
			dbTable.setLabel(createTableLabel(dbTable));
			dbTable.setEntityIds(createEntitiesList(dbTable.getEntities()));
			dbTable.setAssociatedEntityIds(createEntitiesList(dbTable.getAssociatedEntities()));
			dbTable.setColspan(colspan);

			// The exception is caught per table, so a failure leaves out only that table's line.
			try {
				String json = getUnquotingObjectMapper().writeValueAsString(dbTable);
				js += "\nMAP.r" + run + ".db" + dbTable.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of table " + dbTable.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}
		return js;
	}

	public String buildJSSequences(Collection<Sequence> sequences, int run) {
		String js = "";
		Iterator<Sequence> it = sequences.iterator();
		while (it.hasNext()) {
			Sequence model = it.next();
			try {
				String json = getUnquotingObjectMapper().writeValueAsString(model);
				// The "se" prefix keeps sequence keys apart from the "db" keys used for tables
				// within the same run.
				js += "\nMAP.r" + run + ".se" + model.getId() + " = " + json + ";";
			} catch (JsonProcessingException e) {
				String err = "json processing error of sequence " + model.getQualifiedName() + ": " + e.getMessage();
				LOG.log(LogLevel.ERROR, err, e);
				AnalyzeError error = new AnalyzeError(ErrorType.INTERNAL_ERROR, err);
				javaApp.addError(error);
			}
		}
		return js;
	}

	/**
	 * Associated entities take precedence over entities; a table with neither and type "TABLE" is
	 * labelled "Utility TABLE".
	 */
	private String createTableLabel(Table dbTable) {
		String tableLabel = "Domain Object ";
		if (!dbTable.getAssociatedEntities().isEmpty()) {
			tableLabel = "Association ";
		} else if (dbTable.getEntities().isEmpty()) {
			tableLabel = "Utility ";
		}
		return tableLabel + dbTable.getType();
	}

	/**
	 * Each entry is the class's JPA key, a hyphen, then jc.key(); an empty set gives null rather
	 * than an empty list.
	 */
	private List<String> createEntitiesList(Set<JpaClass> list) {
		List<String> ents = new ArrayList<>();
		for (JpaClass jc : list) {
			ents.add(javaApp.getJpaKeys().get(jc.getQualifiedName()) + "-" + jc.key());
		}
		if (!ents.isEmpty()) {
			return ents;
		} else {
			return null;
		}
	}

	public Set<SearchItem> getSearchItems() {
		// The order is type letter then label, and two items with equal type plus label count as
		// one, so only the first added is kept.
		Set<SearchItem> list = new TreeSet<>(new Comparator<SearchItem>() {
			@Override
			public int compare(SearchItem o1, SearchItem o2) {
				return (o1.getType() + o1.getLabel()).compareTo(o2.getType() + o2.getLabel());
			}
		});
		for (Sequence seq : javaApp.getDatabase().getSequences().values()) {
			list.add(new SearchItem(seq.getQualifiedName(), seq.getId(), "S"));
		}
		for (Table table : javaApp.getDatabase().getTables().values()) {
			list.add(new SearchItem(table.getQualifiedName(), table.getId(), "T"));
			for (Column column : table.getColumns()) {
				list.add(new SearchItem(column.getName() + " (" + table.getQualifiedName() + ")", table.getId(), "C"));
			}
			for (Index index : table.getIndexes()) {
				list.add(new SearchItem(index.getName() + " (" + table.getQualifiedName() + ")", table.getId(), "I"));
			}
			for (Constraint constraint : table.getConstraints()) {
				list.add(new SearchItem(constraint.getName() + " (" + table.getQualifiedName() + ")", table.getId(),
						"F"));
			}
		}
		return list;
	}

}
