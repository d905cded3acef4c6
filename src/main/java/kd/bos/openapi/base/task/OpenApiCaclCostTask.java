/*
 * Scheduled task that first deletes openapi_costdata and openapi_alarmlog records older than
 * api_log_days (default 30). It then summarises the previous day's slow calls from
 * t_openapi_log_data into openapi_costdata rows, one per api id and url. Finally it raises a
 * slow-interface alarm naming the affected urls. execute always runs both purges before the
 * aggregation. caclCost gathers urls inside the query callback and hands them to sendMsg only
 * after every row has been saved.
 */
package kd.bos.openapi.base.task;

import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.OpenApiAlarmSdkUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiCaclCostTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OpenApiCaclCostTask.class);
    /**
     * Per-call floor in ms: only log rows slower than 1000 ms enter the averages, so a 900 ms call
     * can neither lower nor raise an average.
     */
    private static final int TIMECOST_THREHOLD = 1000;// 门槛ms

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int costDataCount = cleanCostData();
        // 清理消息预警日志
        int alarmLogCount = cleanAlarmLog();
        log.info("慢接口统计数据清理数：" + costDataCount + " 消息预警日志清理数：" + alarmLogCount);
        caclCost();
    }

    private int cleanAlarmLog() {
        //清理日志
        String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
        // With "30" the cutoff is now minus 30 days; a non-numeric parameter makes parseInt throw,
        // and nothing here catches it.
        Date timeBeforeNDay = DateUtil.getDateAdd(new Date(), Calendar.DATE, -Integer.parseInt(sysDays));
        QFilter[] qFilters = new QFilter[]{new QFilter("createtime", "<", timeBeforeNDay)};
        // The exists check skips the delete when nothing matches, and the method then reports 0.
        if (QueryServiceHelper.exists("openapi_alarmlog", qFilters)) {
            return DeleteServiceHelper.delete("openapi_alarmlog", qFilters);
        }
        return 0;
    }

    private int cleanCostData() {
        //清理日志
        String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
        Date timeBeforeNDay = DateUtil.getDateAdd(new Date(), Calendar.DATE, -Integer.parseInt(sysDays));
        QFilter[] qFilters = new QFilter[]{new QFilter("createtime", "<", timeBeforeNDay)};
        if (QueryServiceHelper.exists("openapi_costdata", qFilters)) {
            return DeleteServiceHelper.delete("openapi_costdata", qFilters);
        }
        return 0;
    }

    private void caclCost() {
        try {
            // costdata_threshold is the average cost in ms an api must exceed; "0" skips the
            // statistics and the alarm, but the purges have already run.
            String threshold = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("costdata_threshold","10000");
            if ("0".equals(threshold)){
                return;
            }
            // count is the number of calls above the 1000 ms floor per api id and url, not all
            // calls, and the HAVING clause keeps only groups whose slow-call average exceeds the
            // threshold.
            String querySql = "select fapiid,furl,avg(ftimecost) as avgcost,count(fapiid) as count,max(ftimecost) as maxcost " +
                    "from t_openapi_log_data where fopdate >= ? and fopdate < ? and ftimecost > ?  group by fapiid,furl having avg(ftimecost) > ?;";
            SqlParameter[] params = new SqlParameter[4];
            Date now = new Date();
            // Both bounds have their time part removed, so a run at 02:00 covers from midnight of
            // the previous day up to midnight of today.
            Date startDate = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(now, Calendar.HOUR, -24));
            Date endDate = DateUtil.getDateWithoutHour(now);
            params[0] = new SqlParameter(":fopdate", Types.DATE, startDate);
            params[1] = new SqlParameter(":fopdate", Types.DATE, endDate);
            params[2] = new SqlParameter(":ftimecost", Types.INTEGER, TIMECOST_THREHOLD);
            params[3] = new SqlParameter(":avgcost", Types.INTEGER, threshold);
            DB.query(DBRoute.log, querySql, params, rs -> {
                // Holds each result row's full, untruncated url for the alarm text.
                List<String> urls = new ArrayList<>(8);
                while (rs.next()) {
                    DynamicObject costData = BusinessDataServiceHelper.newDynamicObject("openapi_costdata");
                    String furl = rs.getString("furl");
                    // Stored url is cut to 400 characters and apiname to 100.
                    costData.set("url", StringUtil.substring(furl,400));
                    urls.add(furl);
                    costData.set("avgcost", rs.getLong("avgcost"));
                    costData.set("count", rs.getLong("count"));
                    costData.set("maxcost", rs.getLong("maxcost"));
                    costData.set("createtime", now);
                    long fapiid = rs.getLong("fapiid");
                    // The api list is looked up by exact urlformat match for every row; it always
                    // supplies apiname, and supplies apiid only when the log's fapiid is not
                    // positive, falling back to 0 and "" when nothing matches.
                    DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist", "id,name", new QFilter[]{new QFilter("urlformat", "=", furl)});
                    if (fapiid > 0){
                        costData.set("apiid", rs.getLong("fapiid"));
                    } else {
                        costData.set("apiid", api != null ? api.getLong("id") : 0L);
                    }
                    costData.set("apiname", api != null ? StringUtil.substring(api.getString("name"),100) : "");
                    // Rows are saved one at a time, so rows saved before a failure in a later row
                    // stay saved.
                    SaveServiceHelper.save(new DynamicObject[]{costData});
                }
                // Runs once, after all rows are saved, still inside the query callback.
                sendMsg(urls);
                return null;
            });
        } catch (ParseException e) {
            // Only ParseException from the date helpers is swallowed here; other exceptions leave
            // execute.
            log.info("日期转换错误！", e);
        }
    }

    /**
     * Builds the alarm placeholders requestTime, count, accountName and requestUrl and sends them
     * as a SLOWINTERFACE alarm; an empty list sends nothing.
     */
    private void sendMsg(List<String> urls) {
        if (CollectionUtil.isEmpty(urls)){
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("requestTime", DateUtil.convertToStr("yyyy-MM-dd", DateUtil.getDateAdd(new Date(), Calendar.HOUR, -24)));
        map.put("count",String.valueOf(urls.size()));
        // The account comes from the current request context; when none is found the name is
        // empty.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        String accountName = account != null ? account.getAccountName() : "";
        map.put("accountName",accountName);
        String urlmsg = "";
        // With urls a, b, c the text is "a、b..."; with a, b it is "a、b"; with a alone it is "a".
        if (urls.size() > 2){
            urlmsg = urls.get(0) + "、" + urls.get(1) + "...";
        } else {
            urlmsg = String.join("、",urls);
        }
        map.put("requestUrl", urlmsg);
        OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, map);
    }
}
