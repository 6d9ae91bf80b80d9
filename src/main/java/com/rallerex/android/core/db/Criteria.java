/*
 * Collects the WHERE conditions, sort order and page limit of one query through chained calls, for
 * SqlBuilder to read back through the protected getters. A condition takes two calls: where, and
 * or or creates a pending CriteriaModel holding its logic operator and field, then a comparison
 * method fills in the operator and value, appends it to modelList and clears the pending model.
 * Every value is escaped and wrapped in single quotes, so it reaches SQL as a string literal. For
 * example where("name").eq("a").or("age").greaterThan(3) yields the conditions "and name = 'a'"
 * and "or age > '3'".
 */
package com.rallerex.android.core.db;

import java.util.LinkedList;
import java.util.List;

/**
 * <b>功能</b>： Sql 查询条件
 */
public class Criteria {
    /**
     * Conditions in call order; SqlBuilder emits them in this order, each prefixed by its own
     * logic operator.
     */
    private List<CriteriaModel> modelList = new LinkedList<CriteriaModel>();
    /**
     * Sort entries in call order; the first becomes "order by", and later ones are joined with
     * commas.
     */
    private List<OrderBy> orderByList = new LinkedList<Criteria.OrderBy>();
    /**
     * Condition waiting for its comparison. where, and or or sets it, and a comparison sets it
     * back to null, so a comparison called without a preceding field call throws
     * NullPointerException.
     */
    private CriteriaModel tmpModel;
    /**
     * 排序类型
     */
    public enum Order {
        ASC, DESC
    }

    /**
     * 分页
     */
    class Limit {
        /**
         * 偏移量
         */
        private int offset;
        /**
         * 查询数量
         */
        private int limit;

        /**
         * 构造器
         *
         * @param offset
         * @param limit
         */
        protected Limit(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        protected int getOffset() {
            return offset;
        }

        protected void setOffset(int offset) {
            this.offset = offset;
        }

        protected int getLimit() {
            return limit;
        }

        protected void setLimit(int limit) {
            this.limit = limit;
        }
    }

    /**
     * 排序字段封装
     */
    class OrderBy {
        /**
         * 字段
         */
        private String field;
        /**
         * 排序规则
         */
        private Order order;

        /**
         * 构造器
         *
         * @param field
         * @param order
         */
        protected OrderBy(String field, Order order) {
            this.field = field;
            this.order = order;
        }

        protected String getField() {
            return field;
        }

        protected void setField(String field) {
            this.field = field;
        }

        protected Order getOrder() {
            return order;
        }

        protected void setOrder(Order order) {
            this.order = order;
        }
    }

    /**
     * sql查询中,where 子句查询条件
     */
    class CriteriaModel {
        /**
         * logicOp, field, op and val are joined with spaces into the WHERE clause; val already
         * carries its quotes.
         */
        String logicOp;
        String field;
        String op;
        Object val;
    }

    /**
     * 分页
     */
    private Limit limit;

    /**
     * and
     *
     * @param field
     * @return
     */
    public Criteria where(final String field) {
        // Same as and: SqlBuilder always starts the clause with "where 1 = 1 ", so even the first
        // condition needs a leading "and".
        tmpModel = new CriteriaModel();
        tmpModel.logicOp = "and";
        tmpModel.field = field;
        return this;
    }

    /**
     * and
     *
     * @param field
     * @return
     */
    public Criteria and(final String field) {
        tmpModel = new CriteriaModel();
        tmpModel.logicOp = "and";
        tmpModel.field = field;
        return this;
    }

    /**
     * or
     *
     * @param field
     * @return
     */
    public Criteria or(final String field) {
        // Joins with "or" and adds no parentheses, so SQL precedence applies: a and b or c groups
        // as (a and b) or c.
        tmpModel = new CriteriaModel();
        tmpModel.logicOp = "or";
        tmpModel.field = field;
        return this;
    }

    /**
     * 等于:=
     *
     * @param val
     * @return
     */
    public Criteria eq(final Object val) {
        tmpModel.op = "=";
        // eq("O'Brien") stores 'O''Brien'; eq(null) stores 'null', because escape goes through
        // String.valueOf.
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 不等于：<>
     *
     * @param val
     * @return
     */
    public Criteria notEq(final Object val) {
        tmpModel.op = "<>";
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * like %val
     *
     * @param val
     * @return
     */
    public Criteria lLike(final Object val) {
        tmpModel.op = "like";
        // Matches values ending with val, e.g. lLike("son") stores '%son'.
        tmpModel.val = "'%" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * like val%
     *
     * @param val
     * @return
     */
    public Criteria rLike(final Object val) {
        tmpModel.op = "like";
        // Matches values starting with val, e.g. rLike("ab") stores 'ab%'.
        tmpModel.val = "'" + escape(val) + "%'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * like %val%
     *
     * @param val
     * @return
     */
    public Criteria like(final Object val) {
        tmpModel.op = "like";
        tmpModel.val = "'%" + escape(val) + "%'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * between
     *
     * @param start
     * @param end
     * @return
     */
    public Criteria between(final Object start, final Object end) {
        tmpModel.op = "between";
        // between(1, 9) stores '1' and '9', with each bound quoted and escaped separately.
        tmpModel.val = "'" + escape(start) + "' and '" + escape(end) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 大于等于 >=
     *
     * @param val
     * @return
     */
    public Criteria greaterThanOrEq(final Object val) {
        tmpModel.op = ">=";
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 大于 >
     *
     * @param val
     * @return
     */
    public Criteria greaterThan(final Object val) {
        tmpModel.op = ">";
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 小于等于
     *
     * @param val
     * @return
     */
    public Criteria lessThanOrEq(final Object val) {
        tmpModel.op = "<=";
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 小于
     *
     * @param val
     * @return
     */
    public Criteria lessThan(final Object val) {
        tmpModel.op = "<";
        tmpModel.val = "'" + escape(val) + "'";
        modelList.add(tmpModel);
        tmpModel = null;
        return this;
    }

    /**
     * 排序设置
     *
     * @param field
     * @param order
     */
    public Criteria orderBy(final String field, final Order order) {
        // The field name goes into the SQL as given; any order other than DESC, null included,
        // produces asc.
        orderByList.add(new OrderBy(field, order));
        return this;
    }

    /**
     * 设置分页
     *
     * @param limit  查询数量
     * @param offset 查询偏移
     */
    public Criteria setPage(int limit, int offset) {
        // Arguments come as (limit, offset) here but as (offset, limit) in Limit's constructor;
        // setPage(10, 20) yields "limit 10 offset 20". A later call replaces the earlier page.
        this.limit = new Limit(offset, limit);
        return this;
    }

    /**
     * 获取sql修饰列表
     *
     * @return
     */
    protected List<CriteriaModel> getModelList() {
        return modelList;
    }

    /**
     * 获取分页配置
     *
     * @return
     */
    protected Limit getLimit() {
        return limit;
    }

    /**
     * 获取排序列表
     *
     * @return
     */
    protected List<OrderBy> getOrderByList() {
        return orderByList;
    }

    /**
     * Doubles each single quote so the value stays inside one quoted literal: it's becomes it''s.
     */
    private static String escape(final Object val) {
        return String.valueOf(val).replace("'", "''");
    }
}
