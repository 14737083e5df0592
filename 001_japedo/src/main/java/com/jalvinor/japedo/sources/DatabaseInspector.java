/*
 * Reads a database schema over JDBC into a Database model. execute loads the driver, opens one
 * connection, runs the optional SQL script, records the metadata and lists the tables and views.
 * readTables then fills in their columns, keys and indexes on worker threads, each with a
 * connection of its own. Afterwards readSequences and readPartitions query INFORMATION_SCHEMA on
 * the first connection. The counter nextId is shared by tables, views, sequences and partition
 * definitions, so their ids do not repeat. driver and connectionProps must be set in execute
 * before any call to connect.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.config.DatabaseConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.ConstraintType;
import com.jalvinor.japedo.model.db.Database;
import com.jalvinor.japedo.model.db.Index;
import com.jalvinor.japedo.model.db.MetaData;
import com.jalvinor.japedo.model.db.Partition;
import com.jalvinor.japedo.model.db.PartitionDefinition;
import com.jalvinor.japedo.model.db.ReferentialRule;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Extracts the database of an application over JDBC: its tables and views with their columns, keys
 * and indexes, its sequences and partitions and the metadata. The driver is loaded by the thread's
 * context class loader, which holds the application's binaries.
 */
public class DatabaseInspector {

	private static final Logger LOG = Logger.getLogger(DatabaseInspector.class.getName());

	/**
	 * Set once in execute and used by connect for every connection, the workers' connections
	 * included.
	 */
	private Driver driver;

	/**
	 * Holds the user and, where one is configured, the password; execute fills it before the
	 * worker threads read it.
	 */
	private Properties connectionProps = new Properties();

	/** the next numeric id of a table, view, sequence or partition definition */
	private int nextId;

	/**
	 * Runs the SQL script of the configuration, then reads the configured schema.
	 * 
	 * @param cfg the database configuration
	 * @param app receives the errors and warnings of the SQL script
	 * @return the database with its metadata
	 * @throws JapedoRuntimeException with a DATABASE_ANALYSIS_ERROR if the database cannot be read
	 */
	public Database execute(DatabaseConfig cfg, JpaApplication app) {
		LOG.info("--- analyse database " + cfg.getConnectionUrl() + " ---");
		Database db = new Database();
		try {
			// The class is loaded and initialized through the context class loader. A class that
			// is not a Driver ends in the ClassCastException caught below.
			driver = (Driver) Class.forName(cfg.getDriverClassName(), true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
			connectionProps.setProperty("user", cfg.getUserName());
			if (cfg.getPassword() != null) {
				connectionProps.setProperty("password", cfg.getPassword());
			}
			// This connection serves the script, the table list, the sequences and the partitions;
			// the table details are read over the workers' own connections.
			try (Connection con = connect(cfg.getConnectionUrl())) {
				if (cfg.getSqlScript() != null) {
					// The script runs before the metadata is read, so the tables it creates are
					// documented too. Its failures go to app and do not stop the analysis.
					runScript(con, cfg.getSqlScript(), app);
				}
				DatabaseMetaData dmd = con.getMetaData();
				String catalog = con.getCatalog();
				// A configured schema takes precedence over the current schema of the connection.
				// A null schema means the JDBC calls do not narrow the search by schema.
				String schema = cfg.getSchema() != null ? cfg.getSchema() : con.getSchema();
				db.setMetaData(readMetaData(dmd, catalog, schema));
				try (ResultSet rs = dmd.getTables(catalog, schema, "%", new String[] { "TABLE", "PARTITIONED TABLE", "VIEW" })) {
					while (rs.next()) {
						Table table = new Table(rs.getString("TABLE_NAME"));
						// Tables and views get the ids 0, 1, 2 and so on in result-set order;
						// sequences and partition definitions continue from the same counter
						// later.
						table.setId(String.valueOf(nextId++));
						table.setDatabase(db);
						// Any type that contains VIEW counts as a view, while TABLE and
						// PARTITIONED TABLE both become "Table".
						table.setType(rs.getString("TABLE_TYPE").toUpperCase().contains("VIEW") ? "View" : "Table");
						table.setTableRemarks(emptyToNull(rs.getString("REMARKS")));
						("View".equals(table.getType()) ? db.getViews() : db.getTables()).put(table.getQualifiedName(), table);
					}
				}
				// Must come after the listing above, because the workers take their work from the
				// tables and views maps that the listing filled.
				readTables(cfg, db, catalog, schema);
				// the catalogue tables take the schema, or the catalog where it has no schemas
				String owner = schema != null ? schema : catalog;
				readSequences(con, db, owner);
				readPartitions(con, db, owner);
			}
		} catch (SQLException | ReflectiveOperationException | ClassCastException | InterruptedException e) {
			// e.toString() keeps the exception class name in the message.
			String err = "Failed to analyse the database " + cfg.getConnectionUrl() + ": " + e;
			LOG.log(LogLevel.ERROR, err, e);
			throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.DATABASE_ANALYSIS_ERROR, err));
		}
		LOG.info("--- found " + db.getTables().size() + " tables, " + db.getViews().size() + " views, "
				+ db.getSequences().size() + " sequences ---");
		return db;
	}

	private Connection connect(String url) throws SQLException {
		// Driver.connect returns null instead of throwing when the URL is not meant for this
		// driver. Turning that into an SQLException lets execute report it like any other
		// connection failure.
		Connection con = driver.connect(url, connectionProps);
		if (con == null) {
			throw new SQLException("The driver " + driver.getClass().getName() + " does not accept the URL " + url);
		}
		return con;
	}

	/**
	 * Runs the statements of the script one by one. They end with a semicolon at the end of a line;
	 * lines starting with "--" are left out. A failing statement does not stop the others.
	 */
	private void runScript(Connection con, String script, JpaApplication app) {
		List<String> lines;
		try {
			// A missing or unreadable file is recorded in app and the script is skipped; the
			// analysis goes on.
			lines = Files.readAllLines(Paths.get(script));
		} catch (IOException e) {
			String err = "The SQL script " + script + " could not be read: " + e;
			LOG.log(LogLevel.ERROR, err);
			app.addError(new AnalyzeError(ErrorType.SQLSCRIPT_ERROR, err));
			return;
		}
		StringBuilder text = new StringBuilder();
		// Comment lines are dropped whole, even when indented, but a "--" after code on the same
		// line stays in the statement. Each kept line gets a newline so that the split below can
		// find the line ends.
		lines.stream().filter(l -> !l.trim().startsWith("--")).forEach(l -> text.append(l).append('\n'));
		// Splits at a semicolon followed by optional whitespace and a newline. For example
		// "A;\nB;\n" gives "A" and "B", while "SELECT 1; SELECT 2\n" stays one piece because the
		// semicolon is not at a line end.
		for (String sql : text.toString().split(";\\s*\\n")) {
			// Skips pieces that hold only whitespace, such as what lies between two separators in
			// a row.
			if (sql.isBlank()) {
				continue;
			}
			try (Statement st = con.createStatement()) {
				st.execute(sql);
				// Every warning in the chain is logged and recorded as an SQLSCRIPT_WARNING, and
				// the statement still counts as run.
				for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning()) {
					String err = "The SQL statement [" + sql.trim() + "] gave the warning: " + w.getMessage();
					LOG.log(LogLevel.WARN, err);
					app.addError(new AnalyzeError(ErrorType.SQLSCRIPT_WARNING, err));
				}
			} catch (SQLException e) {
				// The trimmed statement text goes into the SQLSCRIPT_ERROR, and the loop carries
				// on with the next piece.
				String err = "The SQL statement [" + sql.trim() + "] failed: " + e.getMessage();
				LOG.log(LogLevel.ERROR, err);
				app.addError(new AnalyzeError(ErrorType.SQLSCRIPT_ERROR, err));
			}
		}
	}

	/**
	 * Product, driver, URL and user come from the driver. Catalog and schema are the ones execute
	 * resolved, not the ones the driver reports.
	 */
	private MetaData readMetaData(DatabaseMetaData dmd, String catalog, String schema) throws SQLException {
		MetaData md = new MetaData();
		md.setDatabaseProductName(dmd.getDatabaseProductName());
		md.setDatabaseProductVersion(dmd.getDatabaseProductVersion());
		md.setDriverName(dmd.getDriverName());
		md.setDriverVersion(dmd.getDriverVersion());
		md.setUrl(dmd.getURL());
		md.setUser(dmd.getUserName());
		md.setSchema(schema);
		md.setCatalog(catalog);
		// getMaxConnections gives 0 when there is no limit or the limit is unknown.
		md.setMaxConcurrentConnections(dmd.getMaxConnections());
		return md;
	}

	/**
	 * Fills the tables and views with nbThreads workers, each with its own connection. Each table
	 * is filled by one worker.
	 */
	private void readTables(DatabaseConfig cfg, Database db, String catalog, String schema)
			throws SQLException, InterruptedException {
		// poll on the ConcurrentLinkedQueue needs no lock and returns null once the queue is
		// empty, which ends the loop of each worker.
		Queue<Table> queue = new ConcurrentLinkedQueue<>(db.getTables().values());
		queue.addAll(db.getViews().values());
		// Uses the configured thread count or 4, capped at the number of tables and views but
		// never below 1. For example, 4 threads with 2 tables gives 2 threads, and an empty schema
		// gives 1 worker that finds the queue empty.
		int nbThreads = Math.max(1, Math.min(cfg.getNbThreads() == null ? 4 : cfg.getNbThreads(), queue.size()));
		ExecutorService executor = Executors.newFixedThreadPool(nbThreads);
		try {
			List<Future<Object>> workers = new ArrayList<>();
			for (int i = 0; i < nbThreads; i++) {
				workers.add(executor.submit(() -> {
					// Each worker opens its own connection because the tables are read at the same
					// time.
					try (Connection con = connect(cfg.getConnectionUrl())) {
						DatabaseMetaData dmd = con.getMetaData();
						// Each table is polled by exactly one worker. A worker keeps polling until
						// the queue is empty, so faster workers handle more tables.
						for (Table table = queue.poll(); table != null; table = queue.poll()) {
							readTable(dmd, db, catalog, schema, table);
						}
					}
					return null;
				}));
			}
			for (Future<Object> worker : workers) {
				// Waits for the workers in turn. The first failure met leaves the loop, and the
				// finally block then interrupts the workers still running.
				worker.get();
			}
		} catch (ExecutionException e) {
			// A worker's SQLException is rethrown unchanged and any other cause is wrapped in one,
			// so execute reports both as a database analysis error.
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			}
			throw new SQLException(e.getCause());
		} finally {
			// After a failure this interrupts the workers still running; after success every
			// worker is done and it only ends the pool threads.
			executor.shutdownNow();
		}
	}

	/**
	 * Runs on several workers at once, each with a different table. It writes only to its own
	 * table and reads the tables map of db, which does not change while the workers run.
	 */
	private void readTable(DatabaseMetaData dmd, Database db, String catalog, String schema, Table table)
			throws SQLException {
		String name = table.getQualifiedName();
		LOG.log(LogLevel.DEBUG, "read " + table.getType() + " " + name);
		try (ResultSet rs = dmd.getColumns(catalog, schema, name, "%")) {
			while (rs.next()) {
				// the names are patterns, in which "_" matches any character
				if (!name.equals(rs.getString("TABLE_NAME")) || !isOwner(rs, "TABLE_", catalog, schema)) {
					continue;
				}
				Column column = new Column(table, rs.getString("COLUMN_NAME"));
				column.setColumnType(rs.getString("TYPE_NAME"));
				// getInt gives 0 where COLUMN_SIZE is SQL NULL.
				column.setSize(rs.getInt("COLUMN_SIZE"));
				String defaultValue = emptyToNull(rs.getString("COLUMN_DEF"));
				// MariaDB gives NULL as the default of a nullable column without one
				column.setDefaultValue("NULL".equals(defaultValue) ? null : defaultValue);
				column.setRemark(emptyToNull(rs.getString("REMARKS")));
				// Columns whose nullability is unknown count as not nullable.
				column.setNullable(rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable);
				if (column.getRemark() != null) {
					// These flags are only set here, never cleared, so a single column with a
					// remark or a default marks the whole table.
					table.setHasColumnRemarks("1");
				}
				if (column.getDefaultValue() != null) {
					table.setHasColumnDefaults("1");
				}
				table.getColumns().add(column);
			}
		}
		// Gives one row per key column, and each row becomes its own constraint through
		// addConstraint.
		try (ResultSet rs = dmd.getPrimaryKeys(catalog, schema, name)) {
			while (rs.next()) {
				String pkName = rs.getString("PK_NAME");
				// Without a PK_NAME the name becomes "PK_" plus the table name, for example
				// "PK_ORDERS".
				Constraint pk = new Constraint(pkName != null ? pkName : "PK_" + name, ConstraintType.PRIMARY_KEY,
						rs.getString("COLUMN_NAME"));
				addConstraint(table, pk);
				// If the key column was not among the column rows read above, only the constraint
				// is kept.
				Column column = table.findColumn(pk.getColumn());
				if (column != null) {
					column.setPrimaryKey(true);
				}
			}
		}
		try (ResultSet rs = dmd.getImportedKeys(catalog, schema, name)) {
			while (rs.next()) {
				String column = rs.getString("FKCOLUMN_NAME");
				String pkTable = rs.getString("PKTABLE_NAME");
				// Foreign keys that point to views, to unlisted tables or to tables of another
				// catalog or schema are left out.
				if (!db.getTables().containsKey(pkTable) || !isOwner(rs, "PKTABLE_", catalog, schema)) {
					LOG.log(LogLevel.DEBUG, "skip foreign key of " + name + "." + column + " to " + pkTable
							+ ", which is not a table of the schema");
					continue;
				}
				String fkName = rs.getString("FK_NAME");
				// Without an FK_NAME the name becomes "FK_<table>_<column>", for example
				// "FK_ORDERS_CUSTOMER_ID".
				Constraint fk = new Constraint(fkName != null ? fkName : "FK_" + name + "_" + column,
						ConstraintType.FOREIGN_KEY, column);
				fk.setPrimaryKeyTable(pkTable);
				fk.setPrimaryKeyColumn(rs.getString("PKCOLUMN_NAME"));
				// A value outside the five JDBC rule constants gives a null rule.
				fk.setUpdateRule(ReferentialRule.byJdbcValue(rs.getShort("UPDATE_RULE")));
				fk.setDeleteRule(ReferentialRule.byJdbcValue(rs.getShort("DELETE_RULE")));
				addConstraint(table, fk);
				if (table.findColumn(column) != null) {
					table.findColumn(column).setForeignKey(true);
				}
			}
		}
		// Views stop here, so they get columns and keys but no indexes.
		if ("View".equals(table.getType())) {
			return;
		}
		// The LinkedHashMap gathers the rows of each index and keeps the indexes in the order the
		// driver first lists them.
		Map<String, Index> indexes = new LinkedHashMap<>();
		// Passing unique=false asks for all indexes, and approximate=true lets the driver answer
		// from cached statistics.
		try (ResultSet rs = dmd.getIndexInfo(catalog, schema, name, false, true)) {
			while (rs.next()) {
				String indexName = rs.getString("INDEX_NAME");
				// Rows without an INDEX_NAME, such as table statistic rows, carry no index and are
				// skipped.
				if (indexName == null) {
					continue;
				}
				// Uniqueness comes from the first row of each index; later rows of that index only
				// add columns.
				boolean unique = !rs.getBoolean("NON_UNIQUE");
				Index index = indexes.computeIfAbsent(indexName, n -> new Index(n, unique));
				// Columns that findColumn does not find are left out, so an index can end up with
				// fewer columns or with none.
				Column column = table.findColumn(rs.getString("COLUMN_NAME"));
				if (column != null) {
					index.addColumn(column);
				}
			}
		}
		for (Index index : indexes.values()) {
			table.getIndexes().add(index);
			// Only a unique index on exactly one column marks that column unique; the columns of a
			// composite unique index are unique only together. The size check also keeps get(0)
			// away from an empty index.
			if (index.isUnique() && index.getColumnList().size() == 1) {
				index.getColumnList().get(0).setUnique(true);
			}
		}
	}

	/**
	 * A constraint holds one column, and the table keeps one constraint of a name. So the further
	 * columns of a composite key are added with the column name appended to the constraint name.
	 */
	private void addConstraint(Table table, Constraint constraint) {
		// When add refuses the constraint, it is renamed and added again. For example, a key
		// PK_ORDERS on ORDER_ID and LINE_NO keeps "PK_ORDERS" for the first column and adds
		// "PK_ORDERS.LINE_NO" for the second.
		if (!table.getConstraints().add(constraint)) {
			constraint.setName(constraint.getName() + "." + constraint.getColumn());
			table.getConstraints().add(constraint);
		}
	}

	/**
	 * Reads the sequences from INFORMATION_SCHEMA.SEQUENCES where the database has it.
	 */
	private void readSequences(Connection con, Database db, String owner) {
		// Where the view or its columns do not exist, the query fails, the catch only logs at
		// debug level, and the database has no sequences.
		String sql = "SELECT SEQUENCE_NAME, START_VALUE, MINIMUM_VALUE, MAXIMUM_VALUE, INCREMENT"
				+ " FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, owner);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Sequence seq = new Sequence(rs.getString("SEQUENCE_NAME"));
					// The ids continue after those of the tables and views.
					seq.setId(String.valueOf(nextId++));
					// getLong gives 0 where a value is SQL NULL, so a missing bound is stored as
					// 0, not null.
					seq.setStartValue(rs.getLong("START_VALUE"));
					seq.setMinValue(rs.getLong("MINIMUM_VALUE"));
					seq.setMaxValue(rs.getLong("MAXIMUM_VALUE"));
					seq.setIncrementValue(rs.getLong("INCREMENT"));
					db.getSequences().put(seq.getQualifiedName(), seq);
				}
			}
		} catch (SQLException e) {
			LOG.log(LogLevel.DEBUG, "no sequences read: " + e.getMessage());
		}
	}

	/**
	 * Reads the partitions of the tables from INFORMATION_SCHEMA.PARTITIONS where the database has
	 * it, as MariaDB and MySQL do.
	 */
	private void readPartitions(Connection con, Database db, String owner) {
		// Sorting by table, partition position and sub-partition position puts each table's rows
		// together, with the sub-partitions of a partition on consecutive rows. Rows without a
		// partition name are left out.
		String sql = "SELECT TABLE_NAME, PARTITION_NAME, SUBPARTITION_NAME, PARTITION_ORDINAL_POSITION,"
				+ " SUBPARTITION_ORDINAL_POSITION, PARTITION_METHOD, SUBPARTITION_METHOD, PARTITION_EXPRESSION,"
				+ " SUBPARTITION_EXPRESSION, PARTITION_DESCRIPTION, TABLE_ROWS, AVG_ROW_LENGTH, TABLESPACE_NAME"
				+ " FROM INFORMATION_SCHEMA.PARTITIONS WHERE TABLE_SCHEMA = ? AND PARTITION_NAME IS NOT NULL"
				+ " ORDER BY TABLE_NAME, PARTITION_ORDINAL_POSITION, SUBPARTITION_ORDINAL_POSITION";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, owner);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Partitions of tables that were not listed are skipped.
					Table table = db.getTables().get(rs.getString("TABLE_NAME"));
					if (table == null) {
						continue;
					}
					// The first row of a table creates its definition from the columns that apply
					// to the whole table, and later rows only add partitions.
					PartitionDefinition pdef = db.getPartitions().get(table.getQualifiedName());
					if (pdef == null) {
						pdef = new PartitionDefinition(table.getQualifiedName());
						pdef.setId(String.valueOf(nextId++));
						pdef.setPartitionType(rs.getString("PARTITION_METHOD"));
						pdef.setSubpartitionType(rs.getString("SUBPARTITION_METHOD"));
						pdef.setTableSpace(rs.getString("TABLESPACE_NAME"));
						// The partition expression is stored as a single key entry mapped to
						// "TABLE".
						pdef.getKeyColumnNames().put(rs.getString("PARTITION_EXPRESSION"), "TABLE");
						if (rs.getString("SUBPARTITION_EXPRESSION") != null) {
							pdef.getSubpartitionKeyColumnNames().put(rs.getString("SUBPARTITION_EXPRESSION"), "TABLE");
						}
						db.getPartitions().put(table.getQualifiedName(), pdef);
						table.setPartitionId(pdef.getId());
					}
					String partitionName = rs.getString("PARTITION_NAME");
					String subPartitionName = rs.getString("SUBPARTITION_NAME");
					// Searches the partitions read so far by name, so every sub-partition row
					// after the first one of a partition finds that partition.
					Partition partition = pdef.getPartitions().stream()
							.filter(p -> p.getPartitionName().equals(partitionName)).findFirst().orElse(null);
					if (partition == null) {
						// A new partition starts with the row count and average length of its
						// first row, which is its first sub-partition when it has sub-partitions.
						pdef.getPartitions().add(readPartition(rs, partitionName, null));
					} else {
						// a further sub-partition: the partition holds the rows of all of them
						long rows = rs.getLong("TABLE_ROWS");
						long allRows = partition.getNbrOfRows() + rows;
						if (allRows > 0) {
							// Computes the average weighted by rows. For example, 100 rows of
							// average 50 plus 300 rows of average 10 gives (5000 + 3000) / 400 =
							// 20. The allRows check avoids a division by zero.
							partition.setAvgRowLength((int) ((partition.getAvgRowLength() * partition.getNbrOfRows()
									+ rs.getInt("AVG_ROW_LENGTH") * rows) / allRows));
						}
						partition.setNbrOfRows(allRows);
					}
					if (subPartitionName != null) {
						// Each sub-partition is also kept on its own, with its own row count and
						// length.
						Partition sub = readPartition(rs, partitionName, subPartitionName);
						sub.setSubPosition(rs.getInt("SUBPARTITION_ORDINAL_POSITION"));
						pdef.getSubPartitions().add(sub);
					}
					// The counts are updated on every row, so after a table's last row they hold
					// its totals.
					pdef.setPartitionCount(pdef.getPartitions().size());
					pdef.setSubpartitionCount(pdef.getSubPartitions().size());
				}
			}
		} catch (SQLException e) {
			LOG.log(LogLevel.DEBUG, "no partitions read: " + e.getMessage());
		}
	}

	private Partition readPartition(ResultSet rs, String partitionName, String subPartitionName) throws SQLException {
		Partition partition = new Partition(partitionName, subPartitionName);
		// A sub-partition gets its parent's position here, and the caller then adds its own
		// position.
		partition.setPosition(rs.getInt("PARTITION_ORDINAL_POSITION"));
		partition.setNbrOfRows(rs.getLong("TABLE_ROWS"));
		partition.setAvgRowLength(rs.getInt("AVG_ROW_LENGTH"));
		partition.setHighValue(rs.getString("PARTITION_DESCRIPTION"));
		return partition;
	}

	/**
	 * tells whether the catalog and schema of the row, where the driver gives them, are those that
	 * are read
	 */
	private static boolean isOwner(ResultSet rs, String prefix, String catalog, String schema) throws SQLException {
		// The prefix picks the column pair: "TABLE_" reads TABLE_CAT and TABLE_SCHEM, and
		// "PKTABLE_" reads PKTABLE_CAT and PKTABLE_SCHEM.
		String rowCatalog = rs.getString(prefix + "CAT");
		String rowSchema = rs.getString(prefix + "SCHEM");
		// A null on either side counts as a match, so a missing catalog or schema never excludes a
		// row on that part.
		return (rowCatalog == null || catalog == null || rowCatalog.equals(catalog))
				&& (rowSchema == null || schema == null || rowSchema.equals(schema));
	}

	private static String emptyToNull(String s) {
		// Treats the empty string that some drivers return for absent remarks or defaults the same
		// as null.
		return s == null || s.isEmpty() ? null : s;
	}
}
