/*
 * Holds the SQL that creates TemplateFileInfo: an autoincrement row id, a Tid number and JSON
 * text.
 */
package com.torletro.spark.cache;

/**
 * Table statements of the notice cache database.
 */
final class CacheContract {
	static final class TemplateFileInfo {
		static String createStatement() {
			return "CREATE TABLE TemplateFileInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ",Tid BIGINT"
					+ ",JsonString TEXT"
					+ ");";
		}
	}
}
