/*
 * Mutable holder for one kfmt.dat line; id stays -1 until the line is parsed.
 */
package com.cm.base.infoc.model;

import java.util.List;

/**
 * One kfmt.dat line: its key (the text before the first colon) and the line itself, until the
 * serializer parses it into the table id and its "name:type" fields.
 */
public class DatFileItem {
    public String key;
    public String line;
    public String name;
    public int id = -1;
    public List<String> fields;
}
