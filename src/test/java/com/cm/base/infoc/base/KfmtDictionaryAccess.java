/*
 * Builds a KfmtDictionary from kfmt.dat text, passing null as the first constructor argument, and
 * returns its entries map. It sits in the base package so it can reach that package-private
 * constructor and field.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.model.DatFileItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Reads KfmtDictionary's package-private entries for the tests. */
public final class KfmtDictionaryAccess {

    private KfmtDictionaryAccess() {
    }

    public static Map<String, DatFileItem> parse(String kfmt) {
        return new KfmtDictionary(null, new ByteArrayInputStream(kfmt.getBytes(StandardCharsets.UTF_8))).entries;
    }
}
