package com.jalvinor.japedo.model.db;

import java.sql.DatabaseMetaData;

/**
 * update or delete rule of a foreign key. The names are the keys of the rule texts of the PDF
 * output.
 */
public enum ReferentialRule {

    importedNoAction,
    importedKeyCascade,
    importedKeySetNull,
    importedKeySetDefault,
    importedKeyRestrict;

    /**
     * @param rule UPDATE_RULE or DELETE_RULE value of {@link DatabaseMetaData#getImportedKeys}
     * @return the rule, or null for an unknown value
     */
    public static ReferentialRule byJdbcValue(int rule) {
        switch (rule) {
        case DatabaseMetaData.importedKeyNoAction:
            return importedNoAction;
        case DatabaseMetaData.importedKeyCascade:
            return importedKeyCascade;
        case DatabaseMetaData.importedKeySetNull:
            return importedKeySetNull;
        case DatabaseMetaData.importedKeySetDefault:
            return importedKeySetDefault;
        case DatabaseMetaData.importedKeyRestrict:
            return importedKeyRestrict;
        default:
            return null;
        }
    }
}
