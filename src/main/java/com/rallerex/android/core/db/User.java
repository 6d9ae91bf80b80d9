/*
 * Holds one user table row: name and age are annotated columns, and the tests expect select to
 * fill the unannotated id.
 */
package com.rallerex.android.core.db;

import com.rallerex.android.core.db.annotation.Column;
import com.rallerex.android.core.db.annotation.ColumnType;
import com.rallerex.android.core.db.annotation.Table;

/**
 * <b>功能</b>：用户, the entity that Test selects
 */
@Table("user")
public class User {

	/**
	 * -1 means not yet stored; the tests expect update to refuse it.
	 */
	private long id = -1;

	@Column(columnName = "name")
	private String name;

	@Column(columnName = "age", type = ColumnType.INTEGER)
	private String age;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}
}
