/*
 * Scheduled cleanup that runs five purges in a fixed order: detail logs through LogORM, API call
 * logs, queue entries, async intermediate data and expired DB idempotency keys. cleanFullLog and
 * cleanApiLog catch and log their exceptions, and clearDBIdempotency catches any Throwable.
 * clearOpenQueueLog and clearAsyncApiData rethrow after logging, so a failure in either stops the
 * steps after it for that run. Retention comes from fulllog_days (default 5) and api_log_days
 * (default 30), while the queue keeps a fixed 3 or 7 days and async data a fixed 3 days.
 */
package kd.bos.openapi.base.task;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class OpenApiFullLogCleanTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OpenApiFullLogCleanTask.class);

    @SuppressWarnings("java:S2095")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Order matters: clearOpenQueueLog and clearAsyncApiData rethrow, so a failure there skips
        // every step after it.
        cleanFullLog();
        cleanApiLog();
        clearOpenQueueLog();
        clearAsyncApiData();
        clearDBIdempotency();
    }

    private void clearDBIdempotency() {
        try{
            // Throwable is caught so a failure here, including an Error, never fails the whole
            // task.
            IdempotencyUtil.clearExpireDbIdempotencyKey(null);
        }catch (Throwable e){
            log.info("OpenApi DB防重复过期记录清理失败：", e);
        }
    }

    private void cleanFullLog() {
        OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("api_log_level", "summary");

        String days = OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("fulllog_days", "5");

        try {
            LogORM logORM = LogORM.create();
            // With days "5" the cutoff is midnight five days ago, so rows whose opdate falls
            // before that day are deleted.
            Date timeBeforeNDay = DateUtil.getDateWithoutHour(
                    DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(days)));
            QFilter[] qFilters = new QFilter[]{new QFilter("opdate", "<", timeBeforeNDay)};
            int count = logORM.delete("openapi_log_detail", qFilters);
            log.info(String.format("OpenApi大文本日志清理任务执行成功,清理了 %s 条记录。", count));
        } catch (Exception e) {
            log.info("OpenApi大文本日志清理定时任务执行失败", e);
        }
    }

    /**
     * 对OpenApi调用日志进行清理
     * 1.清理超过api_log_days的日志
     * 2.每次最多清理最早日期起15天内的日志
     */
    @SuppressWarnings("java:S2478")
    private void cleanApiLog() {
        String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
        // 记录任务耗时
        long starTime = System.currentTimeMillis();
        // 删除日志需要使用到的时间点
        Date minDate = null;
        try {
            // 当前日期减去保存天数，并去掉时分秒
            Date timeBeforeNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(sysDays)));
            // 取最早日志日期加15天与上面时间点中较早者
            String querySql = "select min(fopdate) from t_openapi_log_data ";
            // The cutoff is the earlier of the retention cutoff and the oldest fopdate plus 15
            // days. If retention says 30 days but the oldest row is 90 days old, only the oldest
            // 15 days go in this run, and later runs work through the backlog.
            minDate = DB.query(DBRoute.log, querySql, rs -> {
                // Starts at the retention cutoff, which is returned when the query yields no row.
                Date resultDate = timeBeforeNDay;
                while (rs.next()) {
                    Date date = rs.getDate(1);
                    Date earliestNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(date, Calendar.DAY_OF_YEAR, 15));
                    resultDate = DateUtil.getMinDate(timeBeforeNDay, earliestNDay);
                }
                return resultDate;
            });
            // One DELETE removes every row older than the chosen cutoff.
            String delSql = "DELETE from t_openapi_log_data where fopdate < ?";
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FTime", Types.DATE, minDate)};
            DB.execute(DBRoute.log, delSql, params);
        } catch (Exception e) {
            log.info("OpenApi 调用日志清理定时任务执行失败", e);
        } finally {
            // 记录保存天数、删除时间点和耗时
            log.info(String.format(ResManager.loadKDString("OpenApi 调用日志保存天数== %1$s, OpenApi调用日志清理定时任务需要删除日志的时间点是== %2$s,OpenApi调用日志清理定时任务执行耗费时间== %3$s",
                    "OpenApiFullLogCleanTask_0", "bos-open-base"), sysDays, minDate, System.currentTimeMillis() - starTime));
        }
    }

    /**
     * Deletes successful queue entries older than 3 days, then entries of any status older than 7
     * days, and rethrows any failure.
     */
    public void clearOpenQueueLog() {
        try {
            // 清理状态是成功的数据，保留时长为 3 天；全部数据保留 7 天
            String strLog = ResManager.loadKDString("OpenApi_Queue_ClearLog-消息队列保留时长 - 状态成功（F)：%1s 天, 全部消息（ALL)： %2s 天", "OpenQueueClearLog_1", "bos-open-base", 3L, 7L);
            log.info(strLog);
            // 3 days in ms is 3*24*60*60*1000 = 259,200,000; the long cast keeps the product in
            // long arithmetic.
            Date checkDate = new Date(System.currentTimeMillis() - (long) 3 * 24 * 60 * 60 * 1000);
            String sql = "DELETE FROM t_openapi_queue WHERE fscheduletime<=? and fstatus=?";
            // Only entries with status F1 are removed at the 3-day mark.
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql, new Object[]{checkDate, OpenQueueItemStatus.F1});

            Date checkDate2 = new Date(System.currentTimeMillis() - (long) 7 * 24 * 60 * 60 * 1000);
            String sql2 = "DELETE FROM t_openapi_queue WHERE fscheduletime<=? ";
            // Entries of every status scheduled 7 or more days ago are removed here.
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql2, new Object[]{checkDate2});

            String str = ResManager.loadKDString("OpenApi_Queue_ClearLog-QueueLog队列清理任务执行成功。", "OpenQueueClearLog_2", "bos-open-base");
            log.info(str);
        } catch (Exception e) {
            String str = ResManager.loadKDString("OpenApi_Queue_ClearLog-Kem_QueueLog队列清理定时任务执行失败:%s。", "OpenQueueClearLog_3", "bos-open-base", e.getMessage());
            log.error(str, e);
            // Rethrown after logging, so clearAsyncApiData and clearDBIdempotency do not run in
            // this execution.
            throw e;
        }
    }

    /**
     * 清理异步API中间表数据的任务
     */
    public void clearAsyncApiData() {
        try {
            String strLog = ResManager.loadKDString("OpenApi_Queue_ClearLog-OpenApi_AsyncData_ClearLog-保留时长：%s天", "OpenQueueClearLog_4", "bos-open-base", 3L);
            log.info(strLog);
            // Rows created 3 or more days before now are deleted.
            Date checkDate = new Date(System.currentTimeMillis() - (long) 3 * 24 * 60 * 60 * 1000);
            String sql = "DELETE FROM t_openapi_asyncdata WHERE fcreatetime<=? ";
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql, new Object[]{checkDate});
            String str = ResManager.loadKDString("OpenApi_AsyncData_ClearLog-异步API中间表数据清理任务执行成功。", "OpenQueueClearLog_5", "bos-open-base");
            log.info(str);
        } catch (Exception e) {
            String str = ResManager.loadKDString("OpenApi_AsyncData_ClearLog-异步API中间表数据清理任务执行失败，原因:%s。", "OpenQueueClearLog_6", "bos-open-base", e.getMessage());
            log.error(str, e);
            // Rethrown, so clearDBIdempotency is skipped when this step fails.
            throw e;
        }
    }
}
