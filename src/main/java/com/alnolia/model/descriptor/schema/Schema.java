package com.alnolia.model.descriptor.schema;

import android.content.Context;

import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Root of the descriptor tree parsed from JSON: sections hold rows, and rows may nest child rows.
 */
public class Schema extends SchemaItem {

  public String version;

  public SchemaSection[] sections;

  /** Schema loaded once from the assets and shared. */
  private static Schema appSchema = null;

  /**
   * Returns the row with the given ID (searches all).
   *
   * @param id row ID to look for
   * @return the row if found
   */
  public SchemaRow getRowWithID(String id) {
    if (id == null || sections == null) {
      return null;
    }
    for (SchemaSection section : sections) {
      if (section.rows != null) {
        for (SchemaRow row : section.rows) {
          // Searches each row and its children depth-first; the first match in section and array
          // order wins.
          SchemaRow finalRow = row.getRowWithID(id);
          if (finalRow != null) {
            return finalRow;
          }
        }
      }
    }
    return null;
  }

  @Override
  public void loadItem(Context context) {
    super.loadItem(context);
    if (sections != null) {
      for (SchemaSection section : sections) {
        section.loadItem(context);
      }
    }
  }

  /** Map a schema's row (i.e. category) to a relation. */
  public SchemaRow getRowForRelation(SchemaRelation relation) {
    // Only the top-level rows of each section are compared with relId; nested child rows are never
    // matched here.
    if (relation.relId == null || sections == null) {
      return null;
    }
    for (SchemaSection section : sections) {
      if (section.rows != null) {
        for (SchemaRow row : section.rows) {
          if (row.id != null && relation.relId.equals(row.id)) {
            return row;
          }
        }
      }
    }
    return null;
  }

  /** Utility to load schema from assets, always in single instance. */
  public static Schema load(Context context) {

    // Load locally
    if (appSchema == null) {

      InputStream inputStream;
      try {

        // Parsed and prepared only on the first call; later calls return the cached instance.
        // After an IOException, null is returned and the cache stays empty, so the next call tries
        // again.
        inputStream = context.getAssets().open("schema_v2.1.json");
        Reader reader = new InputStreamReader(inputStream);
        appSchema = Utility.gson().fromJson(reader, Schema.class);
        // Sorts every child array by ordering before the schema is cached and returned.
        appSchema.loadItem(context);
        reader.close();
      } catch (IOException e) {
        ICVLog.E("Error loading the schema.", e);
        return null;
      }
    }

    return appSchema;
  }

  public SchemaRow getSettingsRow() {
    for (SchemaSection section : sections) {
      if (section.rows != null) {
        for (SchemaRow row : section.rows) {
        }
      }
    }

    return null;
  }
}
