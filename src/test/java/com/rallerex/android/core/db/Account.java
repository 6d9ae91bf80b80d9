package com.rallerex.android.core.db;

import com.rallerex.android.core.db.annotation.Column;
import com.rallerex.android.core.db.annotation.ColumnType;
import com.rallerex.android.core.db.annotation.Table;

/** An entity with a length, not null and unique column, a number and its id last, for the table tests. */
@Table("account")
public class Account {

	@Column(columnName = "login", length = 8, allowNull = false, unique = true)
	private String login;

	@Column(columnName = "score", type = ColumnType.INTEGER)
	private Integer score;

	private long id = -1;

	public Account() {
	}

	public Account(String login, Integer score) {
		this.login = login;
		this.score = score;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}
}
