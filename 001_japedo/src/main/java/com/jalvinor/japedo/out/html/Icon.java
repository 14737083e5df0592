/*
 * Declares the icons used in the generated HTML, binding each constant to one Image built from a
 * resource file name, alt text, title, CSS style and pixel size. getRelationIcon picks a relation
 * icon from the relation type and its direction, and DomainObjectFactory stores only the
 * constant's name in its attribute models.
 */
package com.jalvinor.japedo.out.html;

import com.jalvinor.japedo.model.jpa.Relation;

/**
 * here are all icon images declared.
 * 
 */
public enum Icon {

    PRIMARY_KEY(new Image("pk.png", "primary_key", "Primary Key", "vertical-align: middle;", 16, 16)),
    /**
     * Shares pk.png with PRIMARY_KEY, so both images get the same derived id "ipk". CHECKED and
     * UNIQUE likewise share an id, as do UNCHECKED and NOT_UNIQUE.
     */
    UNIQUE_ID_PK(
            new Image("pk.png", "unique_id_PK", "Unique Id / Primary Key", "vertical-align: middle;", 16, 16)),
    FOREIGN_KEY(new Image("fk.png", "foreign_key", "Foreign Key", "vertical-align: middle;", 16, 16)),
    CHECKED(new Image("checked.png", "is_nullable", "Is nullable", "float:right", 16, 16)),
    UNCHECKED(new Image("unchecked.png", "is_not_nullable", "Is not nullable", "float:right", 16, 16)),
    UNIQUE(new Image("checked.png", "unique", "Is unique", "float:right", 16, 16)),
    NOT_UNIQUE(new Image("unchecked.png", "not_unique", "Is not unique", "float:right", 16, 16)),
    /**
     * Relation icons are 23 pixels wide, against 16 for the key and flag icons.
     */
    ONETOMANY_BI(new Image("1nbi.png", "bidirectional one-to-many", "Bidirectional one-to-many relation",
            "vertical-align: middle;", 23, 16)),
    ONETOMANY_UNI(new Image("1nuni.png", "unidirectional one-to-many", "Unidirectional one-to-many relation",
            "vertical-align: middle;", 23, 16)),
    ONETOONE_BI(new Image("11bi.png", "bidirectional one-to-one", "Bidirectional one-to-one relation",
            "vertical-align: middle;", 23, 16)),
    ONETOONE_UNI(new Image("11uni.png", "unidirectional one-to-one", "Unidirectional one-to-one relation",
            "vertical-align: middle;", 23, 16)),
    MANYTOONE_BI(new Image("n1bi.png", "bidirectional many-to-one", "Bidirectional many-to-one relation",
            "vertical-align: middle;", 23, 16)),
    MANYTOONE_UNI(new Image("n1uni.png", "unidirectional many-to-one", "Unidirectional many-to-one relation",
            "vertical-align: middle;", 23, 16)),
    MANYTOMANY_BI(new Image("nmbi.png", "bidirectional many-to-many", "Bidirectional many-to-many relation",
            "vertical-align: middle;", 23, 16)),
    MANYTOMANY_UNI(new Image("nmuni.png", "unidirectional many-to-many", "Unidirectional many-to-many relation",
            "vertical-align: middle;", 23, 16)),
    MAP_UNI(new Image("map.png", "unidirectional one-to-many map", "Unidirectional one-to-many map relation",
            "vertical-align: middle;", 23, 16)),
    ELEMENTCOLLECTION_UNI(new Image("ec.png", "unidirectional one-to-many element collection",
            "Unidirectional one-to-many element collection relation", "vertical-align: middle;", 23, 16));

    /**
     * Set once by the constructor, but Image has public setters, so changing the returned object
     * changes it for every use of the constant.
     */
    private Image image;

    private Icon(Image img) {
        image = img;
    }

    public Image image() {
        return image;
    }

    /**
     * returns a relation icon image
     * 
     * @param relation the relation to get the icon for
     * @return null for an unknown relation type
     */
    public static Icon getRelationIcon(Relation relation) {
        // Element collections get one fixed icon each, whatever isBiDirectional says. Any other
        // relation type reaches default and returns null, which leaves the attribute without a
        // relation icon.
        switch (relation.getRelationType()) {
            case MANYTOMANY:
                return relation.isBiDirectional() ? MANYTOMANY_BI : MANYTOMANY_UNI;
            case MANYTOONE:
                return relation.isBiDirectional() ? MANYTOONE_BI : MANYTOONE_UNI;
            case ONETOMANY:
                return relation.isBiDirectional() ? ONETOMANY_BI : ONETOMANY_UNI;
            case ONETOONE:
                return relation.isBiDirectional() ? ONETOONE_BI : ONETOONE_UNI;
            case LIST_ELEMENTCOLLECTION:
                return ELEMENTCOLLECTION_UNI;
            case MAP_ELEMENTCOLLECTION:
                return MAP_UNI;
            default:
                return null;
        }
    }

}
