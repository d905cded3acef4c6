// Stand-in for the host platform: the API runtime that executes a stored asynchronous request; records the run on its row of t_openapi_asyncdata.
package kd.bos.service.api;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.spi.OpenApiAsyncDataService;

public class AsyncApiRuntime implements OpenApiAsyncDataService {
    /** Runs the stored request: its row gets type, status F and execute time, and keeps its creation time. */
    @Override
    public void executeApi(ApiServiceType apiServiceType, long reqId) {
        // Only marks the row; the platform runs the request.
        int rows = DB.update(ApiConstant.QUEUE_DB_ROUTE,
                "UPDATE t_openapi_asyncdata SET fapitype = ?, fstatus = 'F', fexecutetime = ? WHERE fid = ?",
                new Object[]{apiServiceType, new Date(), reqId});
        if (rows == 0) {
            throw new IllegalStateException("No stored asynchronous request: " + reqId);
        }
    }
}
