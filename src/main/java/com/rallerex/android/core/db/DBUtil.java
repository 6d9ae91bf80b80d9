/*
 * Runs SQLite reads and writes for annotated model classes, turning SQL built by SqlBuilder into
 * database calls and cursor rows back into objects. init must run first: it stores the context and
 * creates the single SQLiteOpenHelper that every instance shares, while getInstance hands out a
 * new DBUtil with its own SqlBuilder. Queries are staged on that builder: from sets the class and
 * clears criteria, setCriteria adds conditions, and select or delete then builds and runs the
 * statement. insert creates the table on first use, and select fills objects through setters
 * matched by name to @Column fields, plus setId from the id column.
 */
package com.rallerex.android.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallerex.android.core.db.annotation.Column;
import com.rallerex.android.core.db.annotation.ColumnType;
import com.rallerex.android.core.db.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>功能</b>： 操作DB帮助类
 */
public final class DBUtil {

    /**
     * State from one call carries into the next on the same instance; for example select uses
     * whatever criteria were last set.
     */
    private SqlBuilder sqlBuilder = new SqlBuilder();
    private static String DB_NAME = "rallerex_db";
    private static int VERSION = 1;

    private static Context mContext;
    private static DBOpenHelper helper;

    private static boolean debug = false;

    /**
     * 初始化
     */
    public static void init(Context context, boolean debug) {
        mContext = context;
        // Later init calls keep the first helper, though the context and debug flag are replaced.
        if (helper == null)
            helper = new DBOpenHelper(mContext);
        DBUtil.debug = debug;
    }

    /**
     * 获取数据库操作实例
     *
     * @return
     */
    public static DBUtil getInstance() {
        return new DBUtil();
    }

    private DBUtil() {
    }

    //----------------------------------------------SELECT---------------------------------------------

    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return
     * @throws DbException
     */
    public boolean tableExist(String tableName) throws DbException {
        boolean flag = false;
        // sqlite_master lists each table; quotes in the name are doubled so it stays a single
        // literal.
        String sql = "select count(1) total from sqlite_master where type='table' and name='" + String.valueOf(tableName).replace("'", "''") + "'";
        List<Map<String, Object>> result = rawQuery(sql);
        if (result != null && result.size() > 0) {
            Map<String, Object> map = result.get(0);
            // rawQuery maps an INTEGER within int range to Integer, so this cast holds.
            int count = (Integer) map.get("total");
            if (count > 0) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 判断类对应的表是否存在
     *
     * @return
     * @throws DbException
     */
    public boolean tableExist(Class<?> cls) throws DbException {
        String tableName = getTableNameByCls(cls);
        return tableExist(tableName);
    }

    /**
     * 返回结果List<T>
     *
     * @param cls 返回集合中对象的类型
     * @return
     */
    public <T> List<T> select(Class<T> cls) throws DbException {
        // Criteria are not reset here, so those from the last from or setCriteria call apply;
        // setOperate also clears the builder's SQL buffer.
        sqlBuilder.setOperate(SqlBuilder.Operate.SELECT);
        sqlBuilder.setCls(cls);
        List<T> list = new ArrayList<T>();
        String sql = sqlBuilder.build();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // The class needs an accessible no-argument constructor; only fields declared on
                // cls itself are mapped, while getMethod also finds public inherited setters such
                // as setId.
                T obj = cls.newInstance();
                Field[] fields = cls.getDeclaredFields();
                if (fields != null && fields.length > 0) {
                    for (Field f : fields) {
                        /*使用了注解,直接用column具体对应字段,拼大小写啥的*/
                        Column col = f.getAnnotation(Column.class);
                        if (col != null) {
                            String fName = f.getName();
                            // Field age maps to setter setAge, which must be public and take
                            // exactly the field's type.
                            String methodName = "set" + fName.substring(0, 1).toUpperCase() + fName.substring(1);
                            Method method = cls.getMethod(methodName, f.getType());
                            String colName = col.columnName();
                            // Each annotated column is read as the field's type and passed to the
                            // setter.
                            Object colVal = readColumn(cursor, cursor.getColumnIndex(colName), f.getType());
                            method.invoke(obj, colVal);
                        }
                    }
                }
                // Every mapped class needs a public setId(long); id is the autoincrement key that
                // createTable appends.
                Method mSetId = cls.getMethod("setId", long.class);
                mSetId.invoke(obj, cursor.getLong(cursor.getColumnIndex("id")));
                list.add(obj);
            }
            return list;
        } catch (Exception e) {
            // Any reflection or SQL failure is rethrown as DbException carrying only the message;
            // finally still closes the cursor and the database.
            e.printStackTrace();
            throw new DbException(e.getMessage());
        } finally {
            closeCursor(cursor);
            closeDb(db);
        }

    }

    //----------------------------------------------INSERT---------------------------------------------
    public void insert(final Object obj) throws DbException {
        Class<?> cls = obj.getClass();
        // Tables are created here on first insert, since DBOpenHelper.onCreate creates none.
        if(!tableExist(cls)){
            createTable(cls);
        }
        sqlBuilder.setOperate(SqlBuilder.Operate.INSERT);
        sqlBuilder.setObj(obj);
        sqlBuilder.setCls(obj.getClass());
        execSQL(sqlBuilder.build());
    }

    //----------------------------------------------DELETE---------------------------------------------

    public void delete() throws DbException {
        // Uses the class and criteria left by from and setCriteria; with no criteria the where
        // clause is just 1 = 1, which matches every row.
        sqlBuilder.setOperate(SqlBuilder.Operate.DELETE);
        execSQL(sqlBuilder.build());
    }

    //----------------------------------------------UPDATE---------------------------------------------

    public void update(Object obj) throws DbException {
        // Criteria are cleared because UPDATE matches only on the object's id; setObj also sets
        // the class from the object.
        setCriteria(null);
        sqlBuilder.setOperate(SqlBuilder.Operate.UPDATE);
        sqlBuilder.setObj(obj);
        String sql = sqlBuilder.build();
        execSQL(sql);
    }

    //----------------------------------------------COMMON---------------------------------------------

    public DBUtil from(final Class<?> cls) {
        // Starts a new query for cls by dropping the criteria of any earlier query on this
        // instance.
        setCriteria(null);
        sqlBuilder.setCls(cls);
        return this;
    }

    public DBUtil setCriteria(Criteria criteria) {
        sqlBuilder.setCriteria(criteria);
        return this;
    }

    //----------------------------------------------------TOOLS--------------------------------------------

    /**
     * 释放资源
     *
     * @param cursor
     */
    public void closeCursor(final Cursor cursor) {
        // Accepts null, so finally blocks can pass a cursor that was never opened.
        if (cursor == null)
            return;
        try {
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
    }

    /**
     * 关闭数据库连接
     *
     * @param db
     */
    public void closeDb(final SQLiteDatabase db) {
        // Does not throw: an already closed database is skipped and close errors are only printed.
        if (db == null)
            return;
        try {
            if (db.isOpen())
                db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按字段类型读取列值; NULL stays null unless the field is primitive
     */
    private static Object readColumn(final Cursor cursor, final int index, final Class<?> type) {
        // Reflection cannot pass null to a primitive setter, so primitive fields fall through to
        // the typed getters below.
        if (cursor.isNull(index) && !type.isPrimitive())
            return null;
        if (type == int.class || type == Integer.class)
            return cursor.getInt(index);
        if (type == long.class || type == Long.class)
            return cursor.getLong(index);
        if (type == short.class || type == Short.class)
            return cursor.getShort(index);
        if (type == float.class || type == Float.class)
            return cursor.getFloat(index);
        if (type == double.class || type == Double.class)
            return cursor.getDouble(index);
        // A stored 1 or 'true' (in any case) reads as true; 0, 'false' or any other text reads as
        // false.
        if (type == boolean.class || type == Boolean.class)
            // insert writes true as 1, update as 'true'.
            return "1".equals(cursor.getString(index)) || Boolean.parseBoolean(cursor.getString(index));
        // String fields and any type not listed above receive the column's text.
        return cursor.getString(index);
    }

    /**
     * 执行sql
     *
     * @param sql
     */
    public void execSQL(final String sql) throws DbException {
        SQLiteDatabase db = null;
        try {
            // Each statement opens a writable connection and closes it in finally, so no
            // connection stays open between calls.
            db = helper.getWritableDatabase();
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DbException(e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 执行SQl查询
     *
     * @param sql
     * @return
     */
    public List<Map<String, Object>> rawQuery(String sql) throws DbException {
        SQLiteDatabase db = null;
        List<Map<String, Object>> resultList = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            // With no rows resultList stays null, so callers get null rather than an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                resultList = new ArrayList<Map<String, Object>>();
                while (cursor.moveToNext()) {
                    //获取改行所有列的列名
                    String[] colNames = cursor.getColumnNames();
                    Map<String, Object> map = new HashMap<String, Object>();
                    for (String col : colNames) {
                        //获取列名为col的索引位置
                        int index = cursor.getColumnIndex(col);
                        Object value = null;
                        // INTEGER is read as Integer, or as Long beyond the int range, and FLOAT as
                        // Float. Every other type, NULL included, goes through getString.
                        switch (cursor.getType(index)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                long longVal = cursor.getLong(index);
                                // For example 5 becomes Integer 5, while 3000000000 changes under
                                // the int cast and stays a Long.
                                value = (longVal == (int) longVal) ? (Object) (int) longVal : (Object) longVal;
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                value = cursor.getFloat(index);
                                break;
                            default:
                                value = cursor.getString(index);
                                break;
                        }
                        map.put(col, value);
                    }
                    resultList.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DbException(e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return resultList;
    }

    //-------------------------------------TABLE----------------------------------------------

    /**
     * 根据cls创建表结构
     *
     * @param cls
     */
    public void createTable(final Class<?> cls) throws DbException {
        // Columns follow declaration order; after the last annotated field, found by isLastColumn,
        // the id key is appended and the parenthesis closed.
        String tableName = getTableNameByCls(cls);
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(tableName).append("(");
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            Column col = f.getAnnotation(Column.class);
            if (col != null) {
                String colName = col.columnName();
                ColumnType type = col.type();
                boolean allowNull = col.allowNull();
                int length = col.length();
                boolean unique = col.unique();
                sql.append(colName).append(" ").append(type.toString());
                // Only VARCHAR gets a length suffix, e.g. length 20 gives (20).
                if (type == ColumnType.VARCHAR) {
                    sql.append("(").append(length).append(")");
                }
                if (!allowNull) {
                    sql.append(" not null ");
                }
                if (unique) {
                    sql.append(" unique ");
                }
                if (SqlBuilder.isLastColumn(fields, i)) {
                    sql.append(", id integer primary key autoincrement");
                    sql.append(")");
                } else {
                    sql.append(",");
                }
            }
        }
        execSQL(sql.toString());
    }

    /**
     * 根据类来获取表名称
     *
     * @param cls class
     * @return 表名
     */
    private String getTableNameByCls(Class<?> cls) {
        // Returns null when cls has no @Table annotation.
        String tableName = null;
        Table table = cls.getAnnotation(Table.class);
        if (table != null) {
            tableName = table.value();
        }
        return tableName;
    }

    /**
     * onCreate and onUpgrade do nothing: tables come from createTable, and a higher VERSION would
     * trigger no migration.
     */
    static class DBOpenHelper extends SQLiteOpenHelper {

        public DBOpenHelper(final Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    public static String getDB_NAME() {
        return DB_NAME;
    }

    public static int getVERSION() {
        return VERSION;
    }
}
