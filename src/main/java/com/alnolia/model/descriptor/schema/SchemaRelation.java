package com.alnolia.model.descriptor.schema;

/** Link between attributes and rows. */
public class SchemaRelation extends SchemaItem {

  /** Possible target element by specified relation ID. */
  public String relId;
}
