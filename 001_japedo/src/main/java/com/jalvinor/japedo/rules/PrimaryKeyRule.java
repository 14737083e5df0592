/*
 * Reports every database table in the application's model that has no column flagged as primary
 * key. Each such table gives one MISSING_PRIMARYKEY error. Its {0} is bound to the table's
 * qualified name with the "db" tag.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrimaryKeyRule implements AnalyzeRule {

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();
        
        for (Table table : app.getDatabase().getTables().values()) {
            // The flag starts true and is cleared at the first primary-key column, so a table with
            // no columns is also reported.
            boolean missing = true;
            for (Column col : table.getColumns()) {
                if (col.isPrimaryKey()) {
                    missing = false;
                    break;
                }
            }
            if (missing) {
                errors.add(new AnalyzeError(ErrorType.MISSING_PRIMARYKEY,
                        "Table {0} has no primary key column",
                        Map.of(table.getQualifiedName(), "db")));
            }
        }

        return errors;
    }
}
