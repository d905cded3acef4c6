// Stand-in for the host platform: the API runtime that executes a stored asynchronous request; records the run on t_openapi_asyncdata.
package kd.bos.service.api;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.spi.OpenApiAsyncDataService;

public class AsyncApiRuntime implements OpenApiAsyncDataService {
    @Override
    public void executeApi(ApiServiceType apiServiceType, long reqId) {
        DB.execute(ApiConstant.QUEUE_DB_ROUTE,
                "MERGE INTO t_openapi_asyncdata (fid, fcreatetime, fapitype, fstatus, fexecutetime) KEY (fid) VALUES (?, ?, ?, 'F', ?)",
                new Object[]{reqId, new Date(), apiServiceType, new Date()});
    }
}
