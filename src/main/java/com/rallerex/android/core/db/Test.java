/*
 * Calls DBUtil.select for User from a plain main method.
 */
package com.rallerex.android.core.db;

public class Test {
	
	public static void main(String[] args) throws Exception{
		DBUtil util = DBUtil.getInstance();
		util.select(User.class);
	}
}
