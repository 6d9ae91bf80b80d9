/*
 * Checked exception that DBUtil and SqlBuilder throw, carrying only the message of the underlying
 * failure.
 */
package com.rallerex.android.core.db;

/**
 * <b>功能</b>：数据库异常类
 */
public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * 带异常信息的构造函数
     *
     * @param msg 异常信息
     */
    public DbException(final String msg) {
        super(msg);
    }
}
