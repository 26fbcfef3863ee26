/*
 * Describes one stored attribute parsed from schema JSON: its value type, mandatory flag, length
 * and a numeric range whose getters fall back to defaults when the parsed bounds are unset or
 * inverted.
 */
package com.alnolia.model.descriptor.schema;

import com.google.gson.annotations.SerializedName;

/** Specification of an attribute to store. */
public class SchemaAttribute extends SchemaItem {

  public enum Type {
    @SerializedName("string")
    STRING,
    @SerializedName("bool")
    BOOL,
    @SerializedName("date")
    DATE,
    @SerializedName("text")
    TEXT,
    @SerializedName("segment3")
    DATE_TYPE,
    @SerializedName("segment2")
    GENDER,
    @SerializedName("float")
    FLOAT,
    @SerializedName("int")
    INT
  };

  public enum Gender {
    M,
    F
  }

  public enum DateType {
    ONE,
    BOTH,
    ONGOING
  }

  private float max;

  private float min;

  public Type type;
  public int length;

  public String name;

  public boolean mandatory;

  // GETTER
  public float getMax() {
    // A max of 0 (unset) gives 50, and so does an inverted range such as min 10 with max 5, for
    // which getMin then gives 0.
    if (max != 0.0f && !(max < min)) {
      return max;
    }
    return 50.0f;
  }

  public float getMin() {
    if (max < min) {
      return 0.0f;
    }
    return min;
  }

}
