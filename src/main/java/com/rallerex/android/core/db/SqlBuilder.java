/*
 * Assembles one SQL statement at a time from state set beforehand: an operation, a model class,
 * optional Criteria and, for insert and update, an object. setOperate must come first because it
 * replaces the buffer that build appends to, while class, criteria and object persist across
 * builds until set again. build takes the table name from @Table; SELECT and DELETE then append a
 * where clause from the criteria, and INSERT and UPDATE read each @Column field through a getter
 * named get plus the capitalized field name. The finished text is printed to standard output and
 * returned.
 */
package com.rallerex.android.core.db;

import com.rallerex.android.core.db.annotation.Column;
import com.rallerex.android.core.db.annotation.ColumnType;
import com.rallerex.android.core.db.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * <b>功能</b>：sql构建器
 */
public class SqlBuilder {

	
	/**
	 * 操作类型
	 */
	enum Operate{
		/**
		 * toString returns the value text; build switches on the constant itself.
		 */
		SELECT(1,"SELECT"),UPDATE(2,"UPDATE"),DELETE(3,"DELETE"),INSERT(4,"INSERT");
		
		private int type;
		private String value;
		
		private Operate(int type,String value){
			this.type  = type;
			this.value = value;
		}
		
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
		public String toString(){
			return this.getValue();
		}
		
	}
	
	/**
	 * Output buffer; only setOperate clears it, so a second build without setOperate appends to
	 * the first statement.
	 */
	StringBuilder sql = new StringBuilder();
	
	
	
	/**
	 * <b>功能</b>：生成SQL<br>
	 * @return
	 * @throws DbException
	 */
	public String build() throws DbException{
		String tableName = "";
		// Without @Table the table name stays an empty string.
		Table table = this.getCls().getAnnotation(Table.class);		
		if(table != null)
			tableName = table.value();
		switch (this.getOperate()) {
		case SELECT:doSelect(tableName);break;
		case UPDATE:doUpdate(tableName);break;
		case DELETE:doDelete(tableName);break;
		case INSERT:doInsert(tableName);break;
		default:break;
		}
		System.out.println("Sqlbuilder.build = " + sql.toString());
		return sql.toString();
	}
	
	
	
	private void buildWhere(){
		// 1 = 1 lets every condition start with its logic operator, e.g. " where 1 = 1 and name =
		// 'a' ".
		sql.append(" where 1 = 1 ");
		
		if(this.getCriteria() != null){
			List<Criteria.CriteriaModel> criModelList = this.getCriteria().getModelList();
			criModelList = (criModelList == null) ? new LinkedList<Criteria.CriteriaModel>() : criModelList;
			for(Criteria.CriteriaModel m : criModelList){
				sql.append(m.logicOp + " " + m.field + " " + m.op + " " + m.val + " ");
			}
			
			
			// Order and limit are added only for SELECT and only when criteria are set; DELETE
			// ignores them.
			if(this.getOperate() == Operate.SELECT){
				List<Criteria.OrderBy> orderByList =this.getCriteria().getOrderByList();
				orderByList = (orderByList == null) ? new LinkedList<Criteria.OrderBy>() : orderByList;
				for(Criteria.OrderBy orderBy : orderByList){
					String orderStr = " asc ";
					if(orderBy.getOrder() == Criteria.Order.DESC){
						orderStr = " desc ";
					}
					// An identity check against the first entry picks the prefix, so two entries
					// give "order by age  desc , name  asc ".
					sql.append( (orderBy == orderByList.get(0) ? "order by " : ", ").concat(orderBy.getField()).concat(" ").concat(orderStr).concat(" ") );
				}
								
				Criteria.Limit limit = this.getCriteria().getLimit();
				if(limit != null){ 
					// setPage(10, 20) gives "limit 10 offset 20 ".
					sql.append( "limit ".concat(String.valueOf(limit.getLimit()).concat(" offset ").concat(String.valueOf(limit.getOffset()))).concat(" ")  );
				}
			}
		}
		
	}
	
	
	private void doSelect(String tableName){
		sql.append("select * from ").append(tableName);
		buildWhere();
	}
	
	private void doInsert(String tableName) throws DbException {
		if(this.getObj() == null){
			throw new DbException("must set obj");
		}
		
		// Column names and values are built in parallel buffers and joined at the end, e.g.
		// "insert into user(name,age) values('O''Brien',30)"; id is left out so SQLite assigns it.
		StringBuilder valuesSql = new StringBuilder();
		valuesSql.append(" values(");	
		sql.append("insert into ").append(tableName).append("(");	
		
		Field[] fields = cls.getDeclaredFields();
		for(int i=0;i<fields.length;i++){
			Field f = fields[i];
			Column col = f.getAnnotation(Column.class);
			if(col != null){
				String colName 	  = col.columnName();
				String methodName = "get" + f.getName().substring(0,1).toUpperCase().concat(f.getName().substring(1));
				ColumnType type   = col.type();
				try {
					Method method = cls.getMethod(methodName);
					//获取值
					Object result = method.invoke(this.getObj());
					sql.append(colName);
					
					if(type == ColumnType.VARCHAR){
						// A null VARCHAR becomes ''. Other types are written unquoted through
						// toString, and null as NULL.
						valuesSql.append("'" + ((result == null) ? "":result.toString().replace("'", "''")) + "'");
					}else{
						valuesSql.append(String.valueOf(result));
					}
					
					if(isLastColumn(fields, i)){
						sql.append(")");	
						valuesSql.append(")");
					}else{
						sql.append(",");	
						valuesSql.append(",");	
					}
					
				} catch (SecurityException e) {
					throw new DbException(e.getMessage());
				} catch (NoSuchMethodException e) {
					throw new DbException(e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new DbException(e.getMessage());
				} catch (IllegalAccessException e) {
					throw new DbException(e.getMessage());
				} catch (InvocationTargetException e) {
					throw new DbException(e.getMessage());
				}
			}
		}
		sql.append(valuesSql);
	}
	
	private void doDelete(String tableName){
		sql.append("delete from ").append(tableName);
		buildWhere();
	}
	
	
	
	private void doUpdate(String tableName) throws DbException{
		sql.append("update ").append(tableName).append(" set ");
		
		Field[] fields = this.getCls().getDeclaredFields();
		
		try{
			for(Field f : fields){
				
				Column col = f.getAnnotation(Column.class);
				if(col != null){
					String colName = col.columnName();
					String methodName = "get" + f.getName().substring(0, 1).toUpperCase() 
										+ f.getName().substring(1);
					Method m = this.getCls().getMethod(methodName);
					Object result = m.invoke(obj);	
					// Every value is written as a quoted literal whatever the column type; null
					// as NULL.
					sql.append(colName).append(" = ").append(result == null ? "null" : "'" + String.valueOf(result).replace("'", "''") + "'").append(",");	
				}
			}
			// Drops the trailing comma left by the last column.
			if(sql.toString().endsWith(",")){
				sql.delete(sql.length() - 1, sql.length());
			}
			
			Method getIdMethod = this.getCls().getMethod("getId");
			Object primaryKeyValue = getIdMethod.invoke(this.getObj());
			
			// getId must return a Long or a long, which invoke boxes, since the cast fails on
			// other types; null or -1 is rejected.
			if(primaryKeyValue == null || (Long)primaryKeyValue == -1){
				throw new DbException("primary key should not be empty");
			}
			
			// The statement ends like " where id  = '5'", with the id quoted.
			sql.append(" where id ").append(" = '").append(primaryKeyValue).append("'");			
		} catch (SecurityException e) {
			throw new DbException(e.getMessage());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new DbException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new DbException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new DbException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new DbException(e.getMessage());
		}
		
	}
		
	
	/**
	 * Whether no field after fields[i] has a Column annotation, so that its column closes the
	 * statement.
	 */
	static boolean isLastColumn(Field[] fields, int i){
		for(int j = i + 1; j < fields.length; j++){
			if(fields[j].getAnnotation(Column.class) != null){
				return false;
			}
		}
		return true;
	}
	
	private Class<?> cls;
	
	private Operate operate;
	
	private Criteria criteria;
		
	
	public Operate getOperate() {
		return operate;
	}

	public void setOperate(Operate operate) {
		// Resets the buffer, so each statement must begin with setOperate.
		sql = new StringBuilder();
		this.operate = operate;
	}
	
	public Class<?> getCls() {
		return cls;
	}

	public void setCls(Class<?> cls) {
		this.cls = cls;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
		// Also switches the class to the object's runtime class; a null obj throws
		// NullPointerException.
		this.setCls(obj.getClass());
	}
	private Object obj;
	
}
