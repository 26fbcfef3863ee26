/*
 * Base for the schema nodes, holding the label resource keys, ordering and hide flag parsed from
 * JSON. Each label getter passes one of these keys to the static getLabel, which resolves it to an
 * Android string resource by name. Items compare by ordering, so parents can arrange their
 * children with Arrays.sort during loadItem.
 */
package com.alnolia.model.descriptor.schema;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** General descriptor thing. */
public class SchemaItem implements Serializable , Comparable<SchemaItem> {

  @SerializedName("label_footer")
  private String labelFooter;
  @SerializedName("label_header")
  private String labelHeader;
  @SerializedName("label_placeholder")
  private String labelPlaceholder;
  @SerializedName("label_title")
  private String labelTitle;

  public long ordering;
  public boolean hide;


  private String label;

  public String getLabel(Context context) {
    return getLabel(context, label);
  }

  public String getLabelSingle(Context context) {
    // The suffix is appended even when label is null, which string concatenation turns into the
    // key "null.single", and that key then goes through the normal lookup.
    return getLabel(context, label + ".single" );
  }

  public String getLabelGuide(Context context) {
    // Unlike the single variant, a null label returns "" here without any lookup.
    return label!= null ? getLabel(context, label + ".guide" ) : "";
  }

  public String getLabelTitle(Context context) {
    return getLabel(context, labelTitle);
  }

  public String getLabelHeader(Context context) {
    return getLabel(context, labelHeader);
  }

  public String getLabelFooter(Context context) {
    return getLabel(context, labelFooter);
  }

  public String getLabelPlaceholder(Context context) {
    return getLabel(context, labelPlaceholder);
  }


  /** Hook for subclasses to prepare themselves and their children; does nothing here. */
  public void loadItem(Context context) {
  }


  /** Resolves a string resource by name; "" for a null key, null if no such resource. */
  public static String getLabel(Context context, String label) {

    String name;

    if (label == null) {
      name = "";
    } else {
      // Lookup is by resource name in this app's package, so the keys in the JSON must match names
      // in the string resources exactly.
      int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
      if (id == 0) {
        name = null;
      } else {
        name = context.getString(id);
      }
    }
    return name;
  }


  @Override
  public int compareTo(SchemaItem another) {
    // Sorts ascending by ordering, and equal values compare as 0. Arrays.sort is stable for
    // objects, so such items keep their JSON order.
    return Long.valueOf(ordering).compareTo(another.ordering);
  }
}
