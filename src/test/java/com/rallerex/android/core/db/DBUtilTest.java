/*
 * Runs DBUtil against Robolectric's SQLite: each test starts from an emptied user table, fills it
 * through insert, and reads it back through select with a Criteria or through rawQuery, whose rows
 * are maps keyed by column name or alias. Tests that use account drop it first and expect insert
 * or createTable to build it again from Account's annotations. Name lists are compared as a List's
 * toString, so order is part of every such assertion.
 */
package com.rallerex.android.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each DBUtil operation as an app does, on Robolectric's real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

	@Before
	public void openAndClearUsers() throws DbException {
		DBUtil.init(RuntimeEnvironment.getApplication(), false);
		// All tests share one database file: start each from an empty user table.
		if (DBUtil.getInstance().tableExist(User.class)) {
			DBUtil.getInstance().from(User.class).delete();
		}
	}

	/**
	 * Arguments come as name, age pairs and must be even in count; for example ("ann", "30",
	 * "bob", "40") inserts ann, then bob.
	 */
	private static void insertUsers(String... nameAgePairs) throws DbException {
		for (int i = 0; i < nameAgePairs.length; i += 2) {
			User user = new User();
			user.setName(nameAgePairs[i]);
			user.setAge(nameAgePairs[i + 1]);
			DBUtil.getInstance().insert(user);
		}
	}

	/**
	 * Keeps select's order; a null Criteria is expected to match every row.
	 */
	private static List<String> selectNames(Criteria criteria) throws DbException {
		List<String> names = new ArrayList<String>();
		for (User user : DBUtil.getInstance().from(User.class).setCriteria(criteria).select(User.class)) {
			names.add(user.getName());
		}
		return names;
	}

	@org.junit.Test
	public void openGivesAWorkingDatabase() throws DbException {
		List<Map<String, Object>> rows = DBUtil.getInstance().rawQuery("select 1 one");
		assertEquals(1, rows.get(0).get("one"));
	}

	@org.junit.Test
	public void createTableWritesEachColumnWithItsTypeAndAnId() throws DbException {
		DBUtil.getInstance().execSQL("drop table if exists account");
		DBUtil.getInstance().createTable(Account.class);
		List<Map<String, Object>> cols = DBUtil.getInstance().rawQuery("pragma table_info(account)");
		// Three columns are expected in Account's field order, so id, declared last there, comes
		// last here too.
		assertEquals(3, cols.size());
		// Each entry reads name, type, notnull, pk: length = 8 gives VARCHAR(8), allowNull = false
		// gives notnull 1, and only id is the key.
		String[] expected = { "login VARCHAR(8) 1 0", "score INTEGER 0 0", "id INTEGER 0 1" };
		for (int i = 0; i < expected.length; i++) {
			Map<String, Object> col = cols.get(i);
			assertEquals(expected[i], col.get("name") + " " + col.get("type") + " " + col.get("notnull") + " " + col.get("pk"));
		}
		// table_info does not show autoincrement, so the stored create statement is searched for
		// it.
		String sql = (String) DBUtil.getInstance().rawQuery("select sql from sqlite_master where name = 'account'").get(0).get("sql");
		assertTrue(sql, sql.contains("autoincrement"));
	}

	@org.junit.Test
	public void uniqueColumnRefusesASecondInsert() throws DbException {
		DBUtil.getInstance().execSQL("drop table if exists account");
		// The table was just dropped, so this insert must create it; the second repeats the unique
		// login and must fail without adding a row.
		DBUtil.getInstance().insert(new Account("ann", 1));
		assertThrows(DbException.class, () -> DBUtil.getInstance().insert(new Account("ann", 2)));
		assertEquals(1, DBUtil.getInstance().rawQuery("select count(1) n from account").get(0).get("n"));
	}

	@org.junit.Test
	public void insertStoresTheColumnsAndKeepsSingleQuotes() throws DbException {
		insertUsers("O'Brien", "41");
		Map<String, Object> row = DBUtil.getInstance().rawQuery("select name, age from user").get(0);
		assertEquals("O'Brien", row.get("name"));
		// The INTEGER column turns the text "41" into the number 41, which rawQuery returns as an
		// Integer.
		assertEquals(41, row.get("age"));
		assertEquals("[O'Brien]", selectNames(new Criteria().where("name").eq("O'Brien")).toString());
	}

	@org.junit.Test
	public void tableExistByNameAndByClass() throws DbException {
		insertUsers("ann", "1");
		assertTrue(DBUtil.getInstance().tableExist("user"));
		assertTrue(DBUtil.getInstance().tableExist(User.class));
		assertFalse(DBUtil.getInstance().tableExist("no_such_table"));
	}

	@org.junit.Test
	public void selectGivesNewObjectsWithColumnsAndId() throws DbException {
		insertUsers("ann", "30", "bob", "40");
		// ann's age 30 equals the bound, so greaterThan leaves only bob.
		List<User> users = DBUtil.getInstance().from(User.class)
				.setCriteria(new Criteria().where("age").greaterThan(30)).select(User.class);
		assertEquals(1, users.size());
		assertEquals("bob", users.get(0).getName());
		assertEquals("40", users.get(0).getAge());
		Object id = DBUtil.getInstance().rawQuery("select id from user where name = 'bob'").get(0).get("id");
		assertEquals(((Integer) id).longValue(), users.get(0).getId());

		DBUtil.getInstance().execSQL("drop table if exists account");
		DBUtil.getInstance().insert(new Account("ann", 7));
		DBUtil.getInstance().insert(new Account("bob", null));
		List<Account> accounts = DBUtil.getInstance().from(Account.class)
				.setCriteria(new Criteria().orderBy("login", Criteria.Order.ASC)).select(Account.class);
		assertEquals(Integer.valueOf(7), accounts.get(0).getScore());
		// bob was stored with a null score, which must come back as null rather than 0.
		assertNull(accounts.get(1).getScore());
	}

	@org.junit.Test
	public void comparisonsAndEquality() throws DbException {
		insertUsers("ann", "30", "bob", "40", "cid", "50");
		// With ages 30, 40 and 50, only the OrEq forms include the bound 40.
		assertEquals("[ann, cid]", selectNames(new Criteria().where("name").notEq("bob")).toString());
		assertEquals("[bob, cid]", selectNames(new Criteria().where("age").greaterThanOrEq(40)).toString());
		assertEquals("[ann]", selectNames(new Criteria().where("age").lessThan(40)).toString());
		assertEquals("[ann, bob]", selectNames(new Criteria().where("age").lessThanOrEq(40)).toString());
	}

	@org.junit.Test
	public void likeMatchesAnywhereLLikeTheEndAndRLikeTheStart() throws DbException {
		insertUsers("abx", "1", "xab", "2", "xabx", "3");
		// Only xab ends with ab and only abx starts with it, so lLike anchors at the end and rLike
		// at the start.
		assertEquals("[abx, xab, xabx]", selectNames(new Criteria().where("name").like("ab")).toString());
		assertEquals("[xab]", selectNames(new Criteria().where("name").lLike("ab")).toString());
		assertEquals("[abx]", selectNames(new Criteria().where("name").rLike("ab")).toString());
	}

	@org.junit.Test
	public void betweenIsInclusiveAndOrAddsRows() throws DbException {
		insertUsers("ann", "20", "bob", "30", "cid", "40", "dan", "50");
		// Both bounds match: bob at 30 and cid at 40; the or then adds ann, and rows keep
		// insertion order.
		assertEquals("[bob, cid]", selectNames(new Criteria().where("age").between(30, 40)).toString());
		assertEquals("[ann, bob, cid]", selectNames(new Criteria().where("age").between(30, 40).or("name").eq("ann")).toString());
	}

	@org.junit.Test
	public void setPageTakesLimitThenOffsetAfterTheOrder() throws DbException {
		insertUsers("ann", "20", "bob", "30", "cid", "40", "dan", "50");
		// Sorted by age descending the rows are dan, cid, bob, ann; setPage(2, 1) skips one and
		// takes two, giving cid and bob.
		assertEquals("[cid, bob]", selectNames(new Criteria().orderBy("age", Criteria.Order.DESC).setPage(2, 1)).toString());
	}

	@org.junit.Test
	public void orderByTwoFieldsSortsByTheFirstThenTheSecond() throws DbException {
		// Ages tie in pairs, so name ascending orders each pair: ann, cid at 40, then abe, bob.
		insertUsers("bob", "30", "ann", "40", "cid", "40", "abe", "30");
		assertEquals("[ann, cid, abe, bob]", selectNames(new Criteria()
				.orderBy("age", Criteria.Order.DESC).orderBy("name", Criteria.Order.ASC)).toString());
	}

	@org.junit.Test
	public void selectOnAMissingTableGivesDbException() throws DbException {
		DBUtil.getInstance().execSQL("drop table if exists account");
		// Unlike insert, select is expected not to create the dropped table but to fail.
		assertThrows(DbException.class, () -> DBUtil.getInstance().from(Account.class).select(Account.class));
	}

	@org.junit.Test
	public void updateWritesByIdAndKeepsSingleQuotes() throws DbException {
		insertUsers("ann", "30", "bob", "40");
		User ann = DBUtil.getInstance().from(User.class)
				.setCriteria(new Criteria().where("name").eq("ann")).select(User.class).get(0);
		// The apostrophe checks quoting in update's SQL; the rawQuery below doubles it, as an SQL
		// literal needs.
		ann.setName("d'Ann");
		ann.setAge("31");
		DBUtil.getInstance().update(ann);
		assertEquals("[bob, d'Ann]", selectNames(new Criteria().orderBy("name", Criteria.Order.ASC)).toString());
		assertEquals(31, DBUtil.getInstance().rawQuery("select age from user where name = 'd''Ann'").get(0).get("age"));
		ann.setAge(null);
		// A null age must be written as NULL, not skipped, for the check below to hold.
		DBUtil.getInstance().update(ann);
		assertNull(DBUtil.getInstance().rawQuery("select age from user where name = 'd''Ann'").get(0).get("age"));
	}

	@org.junit.Test
	public void updateWithoutAnIdIsRefused() throws DbException {
		insertUsers("ann", "30");
		User user = new User();
		user.setName("bob");
		// A new User keeps id -1, so update throws and the table still holds only ann.
		assertThrows(DbException.class, () -> DBUtil.getInstance().update(user));
		assertEquals("[ann]", selectNames(null).toString());
	}

	@org.junit.Test
	public void deleteRemovesMatchedRowsOrAllWithNoCriteria() throws DbException {
		insertUsers("ann", "30", "bob", "40");
		DBUtil.getInstance().from(User.class).setCriteria(new Criteria().where("name").eq("ann")).delete();
		assertEquals("[bob]", selectNames(null).toString());
		DBUtil.getInstance().from(User.class).delete();
		assertEquals("[]", selectNames(null).toString());
	}

	@org.junit.Test
	public void execSQLRunsAStatementAndAFailureGivesDbException() throws DbException {
		insertUsers("ann", "30");
		DBUtil.getInstance().execSQL("update user set age = 31");
		assertEquals(31, DBUtil.getInstance().rawQuery("select age from user").get(0).get("age"));
		assertThrows(DbException.class, () -> DBUtil.getInstance().execSQL("update no_such_table set a = 1"));
	}

	@org.junit.Test
	public void rawQueryMapsTypesAndGivesNullWithNoRow() throws DbException {
		// 4102444800000 exceeds the int range, so it comes back as Long, and the real 1.5 as
		// Float.
		Map<String, Object> row = DBUtil.getInstance().rawQuery("select 7 i, 4102444800000 l, 1.5 f, 'x' s").get(0);
		assertEquals(Integer.valueOf(7), row.get("i"));
		assertEquals(Long.valueOf(4102444800000L), row.get("l"));
		assertEquals(Float.valueOf(1.5f), row.get("f"));
		assertEquals("x", row.get("s"));
		// A query with no rows gives null, not an empty list.
		assertNull(DBUtil.getInstance().rawQuery("select 1 from sqlite_master where name = 'no_such_table'"));
	}
}
