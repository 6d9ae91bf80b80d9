package com.rallerex.android.core.db.annotation;

/**
 * 字段类型: each name is the SQLite type that createTable writes
 */
public enum ColumnType {
	/** 字符串, written with its length */
	VARCHAR,
	/** 整数, written unquoted by insert */
	INTEGER
}
