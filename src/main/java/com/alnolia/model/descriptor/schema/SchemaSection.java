package com.alnolia.model.descriptor.schema;

import android.content.Context;

import java.util.Arrays;

/** Section I.e. personals, education, etc. */
public class SchemaSection extends SchemaItem {

  public String id;

  public String url;

  public SchemaRow[] rows;


  @Override
  public void loadItem(Context context) {
    super.loadItem(context);

    if (rows != null) {
      // Rows are sorted by ordering before each one prepares its own children.
      Arrays.sort(rows);
      for (SchemaRow schemaRow : rows) {
        schemaRow.loadItem(context);
      }
    }
  }

  /** Returns the row with the given ID among this section's rows and their children. */
  public SchemaRow getRowWithID(String id) {
    // Returns null when the section has no rows; nested rows are searched depth-first.
    if (rows != null) {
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
