/*
 * Holds the database route for the async queue tables; the class cannot be instantiated.
 */
package kd.bos.openapi.common.constant;

import kd.bos.db.DBRoute;

public class ApiConstant {

    /**
     * 异步队列（t_openapi_queue、t_openapi_asyncdata）所在的数据库路由
     */
    public static final DBRoute QUEUE_DB_ROUTE = DBRoute.base;

    private ApiConstant() {
    }
}
