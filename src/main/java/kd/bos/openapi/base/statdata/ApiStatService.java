/*
 * Accumulates per-day call statistics in t_openapi_statdata, one row per date, api id and
 * third-party app id. collect first adds to an existing row and inserts a row with count 1 only
 * when the update touched none. The single shared instance is reached through getInstance.
 */
package kd.bos.openapi.base.statdata;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 接口调用统计：按天、接口、第三方应用累计调用次数、成功次数、耗时和计费次数（表 t_openapi_statdata）
 */
public class ApiStatService {

    private static final Log log = LogFactory.getLog(ApiStatService.class);

    private static final ApiStatService INSTANCE = new ApiStatService();

    private static final String UPDATE_SQL = "update t_openapi_statdata set fcnt = fcnt + 1, fsuccesscnt = fsuccesscnt + ?,"
            + " ftimecost = ftimecost + ?, fbillcnt = fbillcnt + ? where fdate = ? and fapiid = ? and fthirdid = ?";

    private static final String INSERT_SQL = "insert into t_openapi_statdata(fdate, fapiid, fthirdid, fcnt, fsuccesscnt,"
            + " ftimecost, fbillcnt) values (?, ?, ?, 1, ?, ?, ?)";

    private ApiStatService() {
    }

    public static ApiStatService getInstance() {
        return INSTANCE;
    }

    /**
     * 记一次调用
     *
     * @param apiId 接口id
     * @param thirdId 第三方应用id，无应用时为0
     * @param status 是否成功
     * @param timeCost 耗时（毫秒）
     * @param billCnt 计费次数
     */
    public synchronized void collect(long apiId, long thirdId, boolean status, long timeCost, int billCnt) {
        // Midnight of today in the server's default time zone, so all calls of one local day share
        // the fdate key.
        Date day = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        int success = status ? 1 : 0;
        try {
            // synchronized stops two calls in this process from both finding zero rows and both
            // inserting. The arguments follow the placeholders: success, timeCost and billCnt,
            // then the three key columns.
            int rows = DB.update(DBRoute.base, UPDATE_SQL, new Object[]{success, timeCost, billCnt, day, apiId, thirdId});
            if (rows == 0) {
                DB.execute(DBRoute.base, INSERT_SQL, new Object[]{day, apiId, thirdId, success, timeCost, billCnt});
            }
        } catch (Exception e) {
            // 统计失败不影响接口调用
            log.warn("ApiStatService.collect failed, apiId:" + apiId, e);
        }
    }
}
