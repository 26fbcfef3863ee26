/*
 * A schema row is a tree node carrying an id, a type string, its attributes, relations and child
 * rows. The type string is matched against the Type enum ignoring case, and isList is the
 * catch-all for types not checked elsewhere. loadItem sorts attributes and child rows by ordering
 * and recurses, and getRowWithID walks the same tree depth-first. getSectionSettings builds a
 * settings row in code rather than from JSON.
 */
package com.alnolia.model.descriptor.schema;

import android.content.Context;

import com.alnolia.model.DataItem;

import java.util.Arrays;

/** Single item - list, detail, etc. */
public class SchemaRow extends SchemaItem {


  public final static String KEY_SETTINGS = "settings";

  public SchemaRow[] rows;

  public SchemaRelation[] rels;

  public SchemaAttribute[] attrs;

  public String id;

  public String name;

  /** Name of one of {@link Type}. */
  public String type;



  public String entity;

  public String url;

  /** Row types. */
  public enum Type {
    ONE,
    FIXED,
    DIRECT_DETAIL,
    LIST,
    GROUPED_EDUCATION,
    GROUPED_POSITION,
    GROUPED_NOT_ASSOCIATED,
    SETTINGS,
    READONLY,
    FMT_VIEW,
    FIXED_EDIT,
    FONT_VIEW,
    TEXTWITHRESET,
    BASE;

    /**
     * GROUPED_EDUCATION and GROUPED_POSITION match any value containing their lowercase name, so
     * "grouped_education_list" matches GROUPED_EDUCATION. Every other constant needs an exact
     * match that ignores case.
     */
    public boolean is(String value) {
      if (value == null) {
        return false;
      }
      String compared = this.name().toLowerCase();
      switch (this) {
        case GROUPED_EDUCATION:
        case GROUPED_POSITION:
          return value.toLowerCase().contains(compared.toLowerCase());
        default:
          return compared.equalsIgnoreCase(value);
      }
    }

    /**
     * Only the two grouped types map to a DataItem key, and every other type returns null.
     */
    public DataItem.Key getKeyId(){
      switch (this) {
        case GROUPED_EDUCATION:
          return DataItem.Key.educationId;
        case GROUPED_POSITION:
          return DataItem.Key.positionId;
        default:
          return null;
      }
    }
  }

  /** Fixed names. */
  public enum Name {
    gender,
    email,
    phone,
    place,
    contact,
    photo,
    objective,
    position,
    education,
    skill,
    language,
    note,
    project,
    exam,
    certification,
    course,
    patent,
    publication,
    volunteer,
    summary,
    grcode,
    qrCode,
    website,
    base,
    signature,
    registry,
    letter;

    /**
     * Unlike Type.is, this comparison is case-sensitive, and a null name gives false because
     * equals returns false for a null argument.
     */
    public boolean is(String name) {
      return name().equals(name);
    }
  }

  public boolean isSettings() {
    return type != null && (type.equalsIgnoreCase(Type.SETTINGS.name()));
  }

  public boolean isFixed() {
    return type != null && (type.equalsIgnoreCase(Type.FIXED.name()));
  }

  public boolean isDirectDetail() {
    return type != null && (type.equalsIgnoreCase(Type.DIRECT_DETAIL.name()));
  }

  public boolean isOne() {
    return type != null && (type.equalsIgnoreCase(Type.ONE.name()));
  }

  /**
   * Any type outside the four checked ones counts as a list, including a null type and values such
   * as "readonly" or "base".
   */
  public boolean isList() {
    return !isFixed() && !isOne() && !isDirectDetail() && !isSettings();
  }

  /**
   * The type is stored lowercase as "settings", which isSettings still accepts because it ignores
   * case. The id is KEY_SETTINGS, so getRowWithID finds this row by that key once it sits in a
   * tree.
   */
  public static SchemaRow getSectionSettings(Context context) {
    SchemaRow rowSettings = new SchemaRow();
    rowSettings.id = KEY_SETTINGS;
    rowSettings.url = "/profile/exportOption";
    rowSettings.type = SchemaRow.Type.SETTINGS.name().toLowerCase();
    return rowSettings;
  }

  public void loadItem(Context context) {
    super.loadItem(context);
    if (attrs != null) {
      // Attributes and child rows are sorted before recursing, so each level ends in ascending
      // ordering, and every child then sorts its own arrays. Relations are loaded but left in
      // their JSON order.
      Arrays.sort(attrs);
      for (SchemaAttribute schemaAttribute : attrs) {
        schemaAttribute.loadItem(context);
      }
    }
    if (rels != null) {
      for (SchemaRelation schemaRelation : rels) {
        schemaRelation.loadItem(context);
      }
    }
    if (rows != null) {
      Arrays.sort(rows);
      for (SchemaRow schemaRow : rows) {
        schemaRow.loadItem(context);
      }
    }
  }

  /**
   * Get icon for the row.
   *
   * @param context
   * @return drawable resource ID, 0 if none
   */
  public int getIcon(Context context) {
    if (id == null) {
      return 0;
    }
    // The drawable is looked up by the lowercased id, so an id "Education" resolves a drawable
    // named "education", and the result is 0 when no such drawable exists.
    return context
        .getResources()
        .getIdentifier(id.toLowerCase(), "drawable", context.getPackageName());
  }

  /**
   * Returns the row with the given ID (searches includes child rows).
   *
   * @param id row ID to look for
   * @return the row if found
   */
  public SchemaRow getRowWithID(String id) {
    // The search is a depth-first pre-order walk: this row wins over its children, and among
    // children the first match in array order is returned. Once loadItem has run, that order is
    // the sorted one.
    if (this.id != null && this.id.equals(id)) {
      return this;
    } else if (rows != null) {
      for (SchemaRow row : rows) {
        SchemaRow foundItem = row.getRowWithID(id);
        if (foundItem != null) {
          return foundItem;
        }
      }
    }
    return null;
  }
}
