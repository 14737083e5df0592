/*
 * Compares the models of two or more applications and gathers the differences into two static
 * lists. The first holds database objects (tables, views, sequences, partitions) and the second
 * holds JPA classes and id generators. For each kind of object, compareApplications builds one map
 * per application, keyed by qualified name and kept in application order, then passes the maps to
 * a pairwise compare. That compare records objects found on one side only and hands objects found
 * on both sides to Javers. Each Javers change becomes a Difference keyed by its unique id, so a
 * change seen in several pairs merges into one entry holding a value per application.
 */
package com.jalvinor.japedo.diff;

import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.json.AbstractModel;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.ListCompareAlgorithm;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.ValueChange;

public class ModelComparer {

	private static final Logger LOG = Logger.getLogger(ModelComparer.class.getName());
	
	/**
	 * Lists inside the models are matched by edit distance, so one element inserted in the middle
	 * reports as one addition instead of a change to every later element.
	 */
	private static final Javers JAVERS = 
		    JaversBuilder.javers()
		    .withListCompareAlgorithm(ListCompareAlgorithm.LEVENSHTEIN_DISTANCE)
		    .build();

	/**
	 * Maps a model property name to the label shown for a Difference, and is filled by mapNames
	 * before any comparison reads it through mapName.
	 */
	private static Map<String, String> attributeNames = new HashMap<String, String>();

	/**
	 * Both result lists are replaced by each run that passes the early-return check and are handed
	 * out as live lists by the getters, so every caller shares the results of the last such run.
	 */
	private static List<Difference> tableDiffList = new ArrayList<Difference>();
	
	private static List<Difference> classDiffList = new ArrayList<Difference>();
	
	
	/**
	 * Builds the maps with the prepare methods before each compare call. The prepare methods stamp
	 * every model with its application name and run id, which compare later uses as the keys of a
	 * Difference's values and ids.
	 */
	public static void compareApplications(String targetDir, List<JpaApplication> appList) throws Exception {
		// With fewer than two applications there is no pair to compare, and returning here leaves
		// the lists from any earlier run unchanged.
		if (!Main.isPremium || appList.size() < 2) {
			return;
		}
		
		// Refilling the map on every call is harmless, because each put writes the same label
		// again.
		mapNames();
		
		// The position of a name in this list matches the position of its map in every list the
		// prepare methods return, because both follow appList order.
		List<String> appNames = appList.stream().map(a -> a.getName()).collect(Collectors.toList());

		
		List<Map<String, AbstractModel>> tableMaps = prepareTableMap(appList);
		Map<String, Difference> tableDiffs = compare(tableMaps, appNames);
		tableDiffList = new ArrayList<Difference>(tableDiffs.values());
		// The same Difference object is placed first in both result lists, built only from the
		// application names and an empty string.
		Difference namesDefault = new Difference(appNames, ""); 
		tableDiffList.add(0, namesDefault);
		
		List<Map<String, AbstractModel>> sequenceMaps = prepareSequenceMap(appList);
		Map<String, Difference> sequenceDiffs = compare(sequenceMaps, appNames);
		// Within each kind the values come out sorted by unique key, because compare collects them
		// in a TreeMap, and each kind is appended after the previous one.
		tableDiffList.addAll(sequenceDiffs.values());

		List<Map<String, AbstractModel>> partitionMaps = preparePartitionMap(appList);
		Map<String, Difference> partitionDiffs = compare(partitionMaps, appNames);
		tableDiffList.addAll(partitionDiffs.values());

		List<Map<String, AbstractModel>> classMaps = prepareClassModelMap(appList);
		Map<String, Difference> classDiffs = compare(classMaps, appNames);
		classDiffList = new ArrayList<Difference>(classDiffs.values());
		classDiffList.add(0, namesDefault);
		
		List<Map<String, AbstractModel>> idgeneratorMaps = prepareIdgeneratorMap(appList);
		Map<String, Difference> idgeneratorDiffs = compare(idgeneratorMaps, appNames);
		classDiffList.addAll(idgeneratorDiffs.values());

	}
	
	/**
	 * Later puts with an existing key replace the earlier label, so the last value written for a
	 * key is the one mapName returns.
	 */
	private static void mapNames() {
		attributeNames.put("type", "database type");
		attributeNames.put("tableRemarks", "table remarks");
		attributeNames.put("partitionDef", "partitions");

		attributeNames.put("columnType", "data type");
		attributeNames.put("size", "size");
		attributeNames.put("defaultValue", "default value");
		attributeNames.put("remark", "column remarks");
		attributeNames.put("nullable", "nullable");
		attributeNames.put("primaryKey", "primary key");
		attributeNames.put("foreignKey", "foreign key");
		attributeNames.put("unique", "unique");
		attributeNames.put("columnString", "column(s)");
		attributeNames.put("primaryKeyColumn", "primary key column");
		attributeNames.put("column", "column");
		attributeNames.put("deleteRule", "delete rule");
		attributeNames.put("updateRule", "update rule");

		attributeNames.put("partitionType", "partition type");
		attributeNames.put("tableSpace", "tablespace");
		attributeNames.put("subpartitionType", "sub-partition type");
		attributeNames.put("partitionCount", "partition count");
		attributeNames.put("subpartitionCount", "sub-partition count");
		attributeNames.put("interval", "interval");
		attributeNames.put("keyColumnNames", "key column names");
		attributeNames.put("subKeyColumnNames", "sub-key column names");
		attributeNames.put("partitions", "partitions");
		attributeNames.put("subPartitions", "sub-partitions");
		attributeNames.put("partitionName", "partition name");
		attributeNames.put("position", "position");
		attributeNames.put("nbrOfRows", "number of rows");
		attributeNames.put("avgRowLength", "avg row length");
		attributeNames.put("highValue", "high value");
		attributeNames.put("subPartitionName", "sub-partition name");
		attributeNames.put("subPosition", "sub-position");

		attributeNames.put("startValue", "start value");
		attributeNames.put("minValue", "minimum value");
		attributeNames.put("maxValue", "maximum value");
		attributeNames.put("incrementValue", "increment value");

		attributeNames.put("hierarchy", "hierarchy");
		attributeNames.put("discriminator", "discriminator value");
		 
		attributeNames.put("documentation", "documentation");
		attributeNames.put("ordinalNumber", "ordinal number");

		// This replaces the label of the key "type" set above, which a table's change gets by
		// name in compare.
		attributeNames.put("type", "java type");
		attributeNames.put("mapKeyType", "map key java type");
		attributeNames.put("valueType", "list/map value java type");

		attributeNames.put("idGenerationType", "id generation");
		attributeNames.put("isId", "@Id");
		attributeNames.put("isVersion", "@Version");
		attributeNames.put("enumType", "@Enumerated");
		attributeNames.put("temporalType", "@Temporal");

		attributeNames.put("relationType", "relation type");
		attributeNames.put("mappedBy", "mapped by");
		attributeNames.put("fetchType", "fetch type");
		attributeNames.put("cascadeTypes", "cascade types");
		attributeNames.put("isNotOptional", "not optional");
		attributeNames.put("generatorType", "type");
		attributeNames.put("allocationSize", "allocation size");
		attributeNames.put("initialValue", "initial value");
		attributeNames.put("pkColumnName", "primary key column");
		attributeNames.put("pkColumnValue", "primary key value");
		attributeNames.put("tableName", "table name");
		attributeNames.put("valueColumnName", "value column");
		attributeNames.put("sequenceName", "sequence name");
	}
	
	/**
	 * Falls back to the raw property name when no label is registered, so an unlisted property
	 * such as "foo" is shown as "foo".
	 */
	private static String mapName(String key) {
		String value = attributeNames.get(key);
		if (value == null) {
			value = key;
		}
		return value;
	}

	/**
	 * Changes the class models in place: it stamps them and drops some attributes before they are
	 * mapped by qualified name.
	 */
	private static List<Map<String, AbstractModel>> prepareClassModelMap(List<JpaApplication> appList) {
		List<Map<String, AbstractModel>> maps = new ArrayList<Map<String, AbstractModel>>();
		for (int i = 0; i < appList.size(); i++) {
			for (ClassModel tm : appList.get(i).getClassModels()) {
				tm.setApplicationName(appList.get(i).getName());
				tm.setRunid(appList.get(i).getRun());
				// remove attributes that have a superclass id or a depth from the attribute list
				for (Iterator<AttributeModel> iter = tm.getAttributes().iterator(); iter.hasNext();) {
					AttributeModel am = iter.next();
					// An attribute is dropped if either field is set. For example, one with a
					// depth but no superclass id is still removed before Javers sees the model.
					if (am.getSuperclassId() != null || am.getDepth() != null) {
						iter.remove();
					}
				}
			}
			// Collectors.toMap throws IllegalStateException if two class models of one application
			// share a qualified name.
			Map<String, AbstractModel> map = appList.get(i).getClassModels().stream()
					.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity()));
			maps.add(map);
		}
		return maps;
	}

	/**
	 * Works like the other prepare methods, but every application has id generators to read, so no
	 * empty-map branch is needed.
	 */
	private static List<Map<String, AbstractModel>> prepareIdgeneratorMap(List<JpaApplication> appList) {
		List<Map<String, AbstractModel>> maps = new ArrayList<Map<String, AbstractModel>>();
		for (int i = 0; i < appList.size(); i++) {
			for (IdGenerator idgen : appList.get(i).getIdGenerators().values()) {
				idgen.setApplicationName(appList.get(i).getName());
				idgen.setRunid(appList.get(i).getRun());
			}
			Map<String, AbstractModel> map = appList.get(i).getIdGenerators().values().stream()
					.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity()));
			maps.add(map);
		}
		return maps;
	}

	private static List<Map<String, AbstractModel>> preparePartitionMap(List<JpaApplication> appList) {
		List<Map<String, AbstractModel>> maps = new ArrayList<Map<String, AbstractModel>>();
		for (int i = 0; i < appList.size(); i++) {
			// An application without a database still adds an empty map, which keeps index i
			// aligned with appNames. All of its partitions then count as missing against the other
			// applications.
			if (appList.get(i).getDatabase() == null) {
				maps.add(Collections.emptyMap());
			} else {
				for (AbstractModel tm : appList.get(i).getDatabase().getPartitions().values()) {
					tm.setApplicationName(appList.get(i).getName());
					tm.setRunid(appList.get(i).getRun());
				}
				Map<String, AbstractModel> map = appList.get(i).getDatabase().getPartitions().values().stream()
						.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity()));
				maps.add(map);
			}
		}
		return maps;
	}

	/**
	 * Tables and views share one map, so a table in one application and a view in another with the
	 * same qualified name are compared against each other.
	 */
	private static List<Map<String, AbstractModel>> prepareTableMap(List<JpaApplication> appList) {
		List<Map<String, AbstractModel>> maps = new ArrayList<Map<String, AbstractModel>>();
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).getDatabase() == null) {
				maps.add(Collections.emptyMap());
			} else {
				for (AbstractModel tm : appList.get(i).getDatabase().getTables().values()) {
					tm.setApplicationName(appList.get(i).getName());
					tm.setRunid(appList.get(i).getRun());
				}
				for (AbstractModel tm : appList.get(i).getDatabase().getViews().values()) {
					tm.setApplicationName(appList.get(i).getName());
					tm.setRunid(appList.get(i).getRun());
				}
				Map<String, AbstractModel> map = appList.get(i).getDatabase().getTables().values().stream()
						.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity()));
				// Tables and views are collected separately, so a name used by both does not
				// throw. The view is put last and replaces the table in the map.
				map.putAll(appList.get(i).getDatabase().getViews().values().stream()
						.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity())));
				maps.add(map);
			}
		}
		return maps;
	}

	private static List<Map<String, AbstractModel>> prepareSequenceMap(List<JpaApplication> appList) {
		List<Map<String, AbstractModel>> maps = new ArrayList<Map<String, AbstractModel>>();
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).getDatabase() == null) {
				maps.add(Collections.emptyMap());
			} else {
				for (AbstractModel tm : appList.get(i).getDatabase().getSequences().values()) {
					tm.setApplicationName(appList.get(i).getName());
					tm.setRunid(appList.get(i).getRun());
				}
				Map<String, AbstractModel> map = appList.get(i).getDatabase().getSequences().values().stream()
						.collect(Collectors.toMap(AbstractModel::getQualifiedName, Function.identity()));
				maps.add(map);
			}
		}
		return maps;
	}

	/**
	 * Compares every pair of per-application maps and returns the merged differences keyed by
	 * unique id. An empty list of maps gives an empty map.
	 */
	private static Map<String, Difference> compare(List<Map<String, AbstractModel>> maps, List<String> appNames)
			throws Exception {
		if (maps.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Difference> classDiffs = new TreeMap<String, Difference>();

		// With three applications the pairs are (0,1), (0,2) and (1,2), so each pair is visited
		// once and never against itself.
		for (int i = 0; i < maps.size(); i++) {
			for (int j = i + 1; j < maps.size(); j++) {
				Map<String, AbstractModel> map1 = maps.get(i);
				Map<String, AbstractModel> map2 = maps.get(j);

				for (AbstractModel tm1 : map1.values()) {
					AbstractModel tm2 = map2.get(tm1.getQualifiedName());
					if (tm2 == null) {
						// The key depends only on the qualified name, so every pair that finds the
						// same object missing updates one shared entry.
						String uniqueKey = tm1.getQualifiedName() + "null" + DifferenceType.ADD_REM;
						Difference d = classDiffs.get(uniqueKey);
						if (d == null) {
							d = new Difference(appNames, tm1.getClass().getSimpleName());
							classDiffs.put(uniqueKey, d);
							d.getIds().put(tm1.getRunid(), tm1.getId());
							d.setName(tm1.getQualifiedName());
							d.setDifferenceType(DifferenceType.ADD_REM);
							d.setAttribute("");
							d.setProperty("");
						}
						// Example: table T exists in A and B but not in C. Pair (A,C) sets the
						// value for A and pair (B,C) sets the value for B, so the entry ends up
						// naming every application that has T.
						d.getValue().put(tm1.getApplicationName(), tm1.getQualifiedName());
						continue;
					}

					// Each object present on both sides is compared in depth, and the resulting
					// Differences are merged into the shared map by their unique id.
					List<Difference> diffList = compare(appNames, classDiffs, tm1, tm2);
					for (Difference td : diffList) {
						Difference mapped = classDiffs.get(td.getUniqueId());
						if (mapped == null) {
							classDiffs.put(td.getUniqueId(), td);
						} else {
							// An application's value is only overwritten while the stored one is
							// the empty string, so the first non-empty value recorded for an
							// application wins over later pairs.
							for (Map.Entry<String, Object> entry : td.getValue().entrySet()) {
								if ("".equals(mapped.getValue().get(entry.getKey()))) {
									mapped.getValue().put(entry.getKey(), entry.getValue());
								}
							}
						}
					}
				}
				
				// Mirrors the loop above for objects that only the second map has. Objects present
				// in both maps were already compared there and are skipped here.
				for (AbstractModel tm2 : map2.values()) {
					AbstractModel tm1 = map1.get(tm2.getQualifiedName());
					if (tm1 == null) {
						String uniqueKey = tm2.getQualifiedName() + "null" + DifferenceType.ADD_REM;
						Difference d = classDiffs.get(uniqueKey);
						if (d == null) {
							d = new Difference(appNames, tm2.getClass().getSimpleName());
							classDiffs.put(uniqueKey, d);
							d.getIds().put(tm2.getRunid(), tm2.getId());
							d.setName(tm2.getQualifiedName());
							d.setDifferenceType(DifferenceType.ADD_REM);
							d.setAttribute("");
							d.setProperty("");
						}
						d.getValue().put(tm2.getApplicationName(), tm2.getQualifiedName());
						continue;
					}
				}

			}
		}

		return classDiffs;
	}
	
	/**
	 * Turns every Javers change between the two models into a Difference and drops the changes
	 * that the single-change compare maps to null.
	 */
	private static List<Difference> compare(List<String> appNames, final Map<String, Difference> tableDiffs, AbstractModel tm1, AbstractModel tm2) {
		List<Difference> diffList = new ArrayList<Difference>();
		Diff diff = JAVERS.compare(tm1, tm2);
		diff.getChanges().forEach(change -> {
			Difference d = compare(appNames, change, tableDiffs, tm1, tm2);
			if (d != null) {
				diffList.add(d);
			}
		});
		return diffList;
	}

	/**
	 * Builds one Difference from a Javers change. Its values are keyed by application name and its
	 * ids are keyed by run id, taken from the two models being compared.
	 */
	private static Difference compare(List<String> appNames, Change change, final Map<String, Difference> tableDiffs, AbstractModel tm1, AbstractModel tm2) {
		Difference d;
		// the class of the changed object's master, e.g. a column of a table
		String kind;
		// Dispatches on the simple class name of the change, so only these three Javers change
		// types are reported.
		switch (change.getClass().getSimpleName()) {
		case "ValueChange":
			ValueChange vc = (ValueChange) change;
			kind = vc.getAffectedGlobalId().masterObjectId().getTypeName();
			d = new Difference(appNames, tm1.getClass().getSimpleName());
			d.getIds().put(tm1.getRunid(), tm1.getId());
			d.getIds().put(tm2.getRunid(), tm2.getId());
			d.setName(tm1.getQualifiedName());
			// "type" is the database type of a table, but the java type of a class attribute.
			d.setAttribute(tm1 instanceof ClassModel || !"type".equals(vc.getPropertyName())
					? mapName(vc.getPropertyName()) : "database type");
			// The kind of owning object is read from the class of the Javers master object, not from
			// its id, which holds qualified names. Column, constraint and index ids report their
			// local id as the property.
			if (kind.contains("Column")) {
				d.setPropertyType("column");
				d.setProperty(vc.getAffectedLocalId().toString());
			} else if (kind.contains("Constraint")) {
				d.setPropertyType("constraint");
				d.setProperty(vc.getAffectedLocalId().toString());
			} else if (kind.contains("Index")) {
				d.setPropertyType("index");
				d.setProperty(vc.getAffectedLocalId().toString());
			} else if (kind.contains("PartitionDefinition")) {
				d.setPropertyType("partitioning");
				d.setProperty(vc.getAffectedLocalId().toString());
			} else if (kind.contains("Partition")) {
				d.setPropertyType("partition");
				d.setProperty(vc.getAffectedLocalId().toString());
			} else if (kind.contains("AttributeModel")) {
				d.setPropertyType("attribute");
				String ATTRIBUTEMODEL = "AttributeModel/";
				// Keeps the text after "AttributeModel/" in the master id value. For example, an
				// id ending in "AttributeModel/customer" gives the property "customer".
				int pos = vc.getAffectedGlobalId().masterObjectId().value().indexOf(ATTRIBUTEMODEL);
				d.setProperty(vc.getAffectedGlobalId().masterObjectId().value().substring(pos + ATTRIBUTEMODEL.length()));
			} else {
				// No owning kind matched, so the property stays empty and no property type is set.
				d.setProperty("");
			}
			d.setDifferenceType(DifferenceType.MODIFIED);
			// A null side is stored as the empty string, which lets a later pair fill in that
			// application's value during the merge in compare.
			d.getValue().put(tm1.getApplicationName(), (vc.getLeft() != null) ? vc.getLeft() : "");
			d.getValue().put(tm2.getApplicationName(), (vc.getRight() != null) ? vc.getRight() : "");
			return d;
		// Javers reports a NewObject for an object present only in the second model, so only tm2's
		// application receives a value, namely the local id of the new object.
		case "NewObject":
			final NewObject no = (NewObject) change;
			kind = no.getAffectedGlobalId().masterObjectId().getTypeName();
			d = new Difference(appNames, tm1.getClass().getSimpleName());
			d.getIds().put(tm1.getRunid(), tm1.getId());
			d.getIds().put(tm2.getRunid(), tm2.getId());
			d.setName(tm1.getQualifiedName());
			d.setDifferenceType(DifferenceType.ADD_REM);
			d.setProperty(no.getAffectedLocalId().toString());
			d.setAttribute("");
			if (kind.contains("Column")) {
				d.setPropertyType("column");
			} else if (kind.contains("Constraint")) {
				d.setPropertyType("constraint");
			} else if (kind.contains("Index")) {
				d.setPropertyType("index");
			} else if (kind.contains("AttributeModel")) {
				d.setPropertyType("attribute");
			} else if (kind.contains("PartitionDefinition")) {
				d.setPropertyType("partitioning");
			} else if (kind.contains("Partition")) {
				d.setPropertyType("partition");
			}
			d.getValue().put(tm2.getApplicationName(), no.getAffectedLocalId());
			return d;
		// The counterpart of NewObject: the object exists only in the first model, so the value is
		// recorded for tm1's application.
		case "ObjectRemoved":
			final ObjectRemoved or = (ObjectRemoved) change;
			kind = or.getAffectedGlobalId().masterObjectId().getTypeName();
			d = new Difference(appNames, tm1.getClass().getSimpleName());
			d.getIds().put(tm1.getRunid(), tm1.getId());
			d.getIds().put(tm2.getRunid(), tm2.getId());
			d.setName(tm1.getQualifiedName());
			d.setDifferenceType(DifferenceType.ADD_REM);
			d.setProperty(or.getAffectedLocalId().toString());
			d.setAttribute("");
			if (kind.contains("Column")) {
				d.setPropertyType("column");
			} else if (kind.contains("Constraint")) {
				d.setPropertyType("constraint");
			} else if (kind.contains("Index")) {
				d.setPropertyType("index");
			} else if (kind.contains("AttributeModel")) {
				d.setPropertyType("attribute");
			} else if (kind.contains("PartitionDefinition")) {
				d.setPropertyType("partitioning");
			} else if (kind.contains("Partition")) {
				d.setPropertyType("partition");
			}
			d.getValue().put(tm1.getApplicationName(), or.getAffectedLocalId());
			return d;

		// Any other Javers change type, such as a reference or container change, yields null and
		// is skipped by the caller.
		default:
			return null;
		}

	}


	/**
	 * Returns the live list from the last run, or the initial empty list if no run has passed the
	 * early-return check.
	 */
	public static List<Difference> getTableDiffList() {
		return tableDiffList;
	}

	/**
	 * Like the table list, this is shared and replaced rather than copied, so changes made by a
	 * caller are seen by every other reader.
	 */
	public static List<Difference> getClassDiffList() {
		return classDiffList;
	}

	
}
