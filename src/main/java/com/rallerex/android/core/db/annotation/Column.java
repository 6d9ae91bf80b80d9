package com.rallerex.android.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据表的字段注解
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	/** 字段名称 */
	public String columnName();

	/** 字段类型 */
	public ColumnType type() default ColumnType.VARCHAR;

	/** 字段长度 */
	public int length() default 20;

	/** 为空 */
	public boolean allowNull() default true;

	/** 唯一性约束 */
	public boolean unique() default false;

}
