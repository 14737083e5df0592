/*
 * Describes one JPA primary-key generator: its strategy, allocation and initial values, and the
 * sequence or key table it draws from, all written to JSON under two-letter keys. Once the schema
 * objects exist, combineSequence or combineTable links the generator to the matching database
 * object by qualified name, ignoring case. A match stores that object's id here and adds this
 * generator's id to the object. With no match, the generator logs the gap and records a
 * missing-object error on its owning application. The links and the owner are marked DiffIgnore,
 * so diffs compare only the generator's settings.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.json.AbstractModel;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.javers.core.metamodel.annotation.DiffIgnore;

public class IdGenerator extends AbstractModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(IdGenerator.class.getName());

    @JsonProperty("ty")
    private IdGenerationType generatorType;

    @JsonProperty("ad")
    private Integer allocationSize;

    @JsonProperty("iv")
    private Integer initialValue;

    @JsonProperty("cn")
    private String pkColumnName;

    @JsonProperty("cv")
    private String pkColumnValue;

    /**
     * Name of the key table. combineTable compares it with each table's qualified name ignoring
     * case, so "ID_GEN" matches a table named "id_gen".
     */
    @JsonProperty("ta")
    private String tableName = "";

    @JsonProperty("vc")
    private String valueColumnName;

    /**
     * Name of the sequence. combineSequence compares it with each sequence's qualified name
     * ignoring case.
     */
    @JsonProperty("sn")
    private String sequenceName = "";

    /**
     * Id of the matched sequence. It is set only when combineSequence finds a match, and is
     * serialized under "si".
     */
    @DiffIgnore
    @JsonProperty("si")
    private String sequenceId;

    /**
     * Id of the matched key table. It is set only when combineTable finds a match, and is
     * serialized under "ti".
     */
    @DiffIgnore
    @JsonProperty("ti")
    private String tableId;

    @DiffIgnore
    @JsonProperty("en")
    private Set<String> entityIds = new HashSet<String>();

    /**
     * Owner that receives errors when a combine method finds no match. Only the two-argument
     * constructor sets it; reading from JSON leaves it null because the field is ignored.
     */
    @DiffIgnore
    @JsonIgnore
    private JpaApplication application;

    
    public IdGenerator() {
	}
    
    
    public IdGenerator(JpaApplication app, IdGenerationType type) {
        this.application = app;
        this.generatorType = type;
    }

    /**
     * Links to the first sequence whose qualified name equals sequenceName ignoring case. It
     * copies that sequence's id into sequenceId, adds this generator's id to the sequence's
     * idGeneratorIds, and returns at once so later matches are left untouched. Both ids are copied
     * as they are at call time.
     */
    public void combineSequence(Collection<Sequence> sequences) {
        for (Sequence seq : sequences) {
            if (seq.getQualifiedName().equalsIgnoreCase(this.sequenceName)) {
                this.sequenceId = seq.getId();
                seq.getIdGeneratorIds().add(this.getId());
                return;
            }
        }
        // The log line fills {0} with this generator's qualified name. The recorded error keeps
        // the raw pattern and passes the name as a map key mapped to "ge".
        String err = "Missing sequence [" + this.sequenceName + "] for ID sequence generator {0}";
        LOG.log(LogLevel.DEBUG, MessageFormat.format(err, this.getQualifiedName()));
        application.addError(new AnalyzeError(ErrorType.MISSING_SEQUENCE, err, Map.of(this.getQualifiedName(), "ge")));
    }

    /**
     * Works like combineSequence but against tables. Because Table starts idGeneratorIds as null,
     * the set is created before this generator's id is added.
     */
    public void combineTable(Collection<Table> tables) {
        for (Table tab : tables) {
            if (tab.getQualifiedName().equalsIgnoreCase(this.tableName)) {
                this.tableId = tab.getId();
                if (tab.getIdGeneratorIds() == null) {
                    tab.setIdGeneratorIds(new HashSet<>());
                }
                tab.getIdGeneratorIds().add(this.getId());
                return;
            }
        }
        // As in combineSequence, the error is recorded, here as MISSING_TABLE, with the
        // unformatted pattern, while only the log line carries the filled-in name.
        String err = "Missing table [" + this.tableName + "] for ID table generator {0}";
        LOG.log(LogLevel.DEBUG, MessageFormat.format(err, this.getQualifiedName()));
        application.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(this.getQualifiedName(), "ge")));
    }


    public IdGenerationType getGeneratorType() {
        return generatorType;
    }

    
    public void setGeneratorType(IdGenerationType type) {
        this.generatorType = type;
    }

    
    public Integer getAllocationSize() {
        return allocationSize;
    }

    
    public void setAllocationSize(Integer allocationSize) {
        this.allocationSize = allocationSize;
    }

    
    public Integer getInitialValue() {
        return initialValue;
    }

    
    public void setInitialValue(Integer initialValue) {
        this.initialValue = initialValue;
    }

    
    public String getPkColumnName() {
        return pkColumnName;
    }

    
    public void setPkColumnName(String pkColumnName) {
        this.pkColumnName = pkColumnName;
    }

    
    public String getPkColumnValue() {
        return pkColumnValue;
    }

    
    public void setPkColumnValue(String pkColumnValue) {
        this.pkColumnValue = pkColumnValue;
    }

    
    public String getTableName() {
        return tableName;
    }

    
    public void setTableName(String table) {
        this.tableName = table;
    }

    
    public String getValueColumnName() {
        return valueColumnName;
    }

    
    public void setValueColumnName(String valueColumnName) {
        this.valueColumnName = valueColumnName;
    }

    
    public String getSequenceName() {
        return sequenceName;
    }

    
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    
    public Set<String> getEntityIds() {
        return entityIds;
    }

    
    public void setEntityIds(Set<String> entityIds) {
        this.entityIds = entityIds;
    }

}
