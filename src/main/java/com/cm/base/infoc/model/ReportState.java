/*
 * Reporting modes that decide whether records are sent, cached or dropped.
 */
package com.cm.base.infoc.model;

/**
 * OPEN sends, SAVE_ONLY only caches, CLOSED drops every record.
 */
public enum ReportState {
    OPEN, CLOSED, SAVE_ONLY
}
