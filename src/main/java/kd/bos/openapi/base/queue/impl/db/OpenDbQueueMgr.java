/*
 * Keeps one OpenDbQueueLoader per account id and, when an account's loader is first created,
 * starts that loader and three self-rescheduling maintenance tasks on OpenQueueThreadMgr.MAIN.
 * UpdateOnline writes a heartbeat row for the loader's id into t_openapi_queue_worker.
 * WorkerChecker finds workers whose heartbeat is more than 30 minutes old, returns their running
 * items to C1 and deletes their rows. UnackItemChecker moves items that have been running for over
 * 30 minutes to T1. Each task reschedules itself in a finally block, so one failed pass does not
 * end its cycle.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueConfigConstant;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueueThreadMgr;
import kd.bos.openapi.base.queue.OpenQueueUtil;
import kd.bos.openapi.common.constant.ApiConstant;

public class OpenDbQueueMgr {
    private static final Log log = LogFactory.getLog(OpenDbQueueMgr.class);
    /**
     * Keyed by account id; clearDbLoader empties it, and the next getLoader for an account then
     * builds and schedules a fresh loader.
     */
    private static final Map<String, OpenDbQueueLoader> tasks = new ConcurrentHashMap<>();
    private static final int INIT_THREAD_DELAY = 30;
    private static final Object lockObject = new Object();

    private OpenDbQueueMgr() {
    }

    public static void clearDbLoader() {
        tasks.clear();
    }

    /**
     * Double-checked creation: the unlocked lookup serves the common case, and the second lookup
     * under lockObject stops two threads from each creating and scheduling a loader for the same
     * account.
     */
    public static OpenDbQueueLoader getLoader() {
        String key = RequestContext.get().getAccountId();
        OpenDbQueueLoader loader = tasks.get(key);
        if (loader == null) {
            synchronized (lockObject) {
                loader = tasks.get(key);
                if (loader != null) {
                    return loader;
                }
                loader = new OpenDbQueueLoader();
                tasks.put(key, loader);

                // The loader and heartbeat start after a delay of 5, the two checkers after
                // INIT_THREAD_DELAY.
                OpenQueueThreadMgr.MAIN.submit(loader, 5);
                OpenQueueThreadMgr.MAIN.submit(new UpdateOnline(), 5);
                OpenQueueThreadMgr.MAIN.submit(new WorkerChecker(), INIT_THREAD_DELAY);
                OpenQueueThreadMgr.MAIN.submit(new UnackItemChecker(), INIT_THREAD_DELAY);
            }
        }
        return loader;
    }

    /**
     * True when t_openapi_asyncdata holds at least one row; a query failure is logged and yields
     * false.
     */
    public static boolean getOpenQueueEnabled() {
        boolean existsOpenSub = false;
        try {
            SqlBuilder sql = new SqlBuilder()
                    .append("select top 1 fid from t_openapi_asyncdata",new Object[0]);
            try (DataSet dataSet = DB.queryDataSet("openapi.queue",
                    ApiConstant.QUEUE_DB_ROUTE, sql)) {
                if (dataSet != null && !dataSet.isEmpty()) {
                    log.info("Open--OpenQueue service is enabled, accountId：" +
                            RequestContext.get().getAccountId());
                    existsOpenSub = true;
                }
            }
        } catch (Exception e) {
            log.info(String.format("Open-Error occurred when Loading t_openapi_asycdata, accountId：" +
                            "%s,error message: %s",
                    RequestContext.get().getAccountId(), e.getMessage()));
        }
        return existsOpenSub;
    }

    /**
     * The worker id is the current account's loader id, so calling this also creates the loader if
     * it is missing.
     */
    static long getWorkerId() {
        return getLoader().getId();
    }

    private static class UpdateOnline implements Runnable {

        @Override
        public void run() {
            try {
                long workerId = getWorkerId();

                SqlBuilder sql = new SqlBuilder()
                        .append("UPDATE t_openapi_queue_worker set factiveat=? WHERE fid=?", new Object[]{new Date(), workerId});
                int updateCount = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
                // No row updated means this worker has no heartbeat row yet, so one is inserted
                // with the host name derived from the worker id.
                if (updateCount == 0) {
                    String host = OpenQueueUtil.getHostName(workerId);
                    sql = new SqlBuilder()
                            .append("INSERT INTO t_openapi_queue_worker (fid,fhost,factiveat) values (?,?,?)", new Object[]{workerId, host, new Date()});
                    DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
                }
            } finally {
                OpenQueueThreadMgr.MAIN.submit(this, OpenQueueConfigConstant.WORKER_STATUS_UPDATE_INTVAL);
            }
        }
    }

    private static class WorkerChecker implements Runnable {

        @Override
        public void run() {
            try {
                SqlBuilder sql = new SqlBuilder()
                        .append("select fid,fhost,factiveat from t_openapi_queue_worker where factiveat<=?", new Object[]{new Date(System.currentTimeMillis() - 1800000)});

                List<Object> delIds = new ArrayList<>(2);

                try (DataSet dataSet = DB.queryDataSet("openapi.queue", ApiConstant.QUEUE_DB_ROUTE, sql)) {
                    for (Row row : dataSet) {
                        Long id = row.getLong("fid");
                        String host = row.getString("fhost");
                        // Running items delivered to the stale worker's host go back to C1 with
                        // start and modify times cleared, so a later load can pick them up again.
                        updateByHost(id, host);
                        delIds.add(id);
                    }
                }

                // Worker rows are deleted only after their items have been reset, and only when at
                // least one stale worker was found.
                if (!delIds.isEmpty()) {
                    sql = new SqlBuilder()
                            .append("DELETE FROM t_openapi_queue_worker where ", new Object[0])
                            .appendIn("fid", delIds);

                    DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
                }

            } finally {
                OpenQueueThreadMgr.MAIN.submit(this, 300);
            }
        }

        public void updateByHost(long id, String host) {
            String sql = "UPDATE t_openapi_queue set fstatus=?,fstarttime=null,fmodifytime=null WHERE fstatus=? and fdeliveryhost=?";
            DB.update(ApiConstant.QUEUE_DB_ROUTE, sql, new Object[]{OpenQueueItemStatus.C1, OpenQueueItemStatus.R1, host});
        }
    }

    /**
     * Marks R1 items whose start time lies more than 30 minutes in the past as T1; the epoch lower
     * bound restricts this to rows that have a start time after 1970.
     */
    private static class UnackItemChecker implements Runnable {

        @Override
        public void run() {
            try {
                updateUnackItem();
            } finally {
                OpenQueueThreadMgr.MAIN.submit(this, OpenQueueConfigConstant.QUEUE_STATUS_UPDATE_INTVAL);
            }
        }

        private void updateUnackItem() {
            Date checkDate = new Date(System.currentTimeMillis() - 1800000);
            Date startDate = new Date(0L);
            String sql = "UPDATE t_openapi_queue set fstatus=?,fmodifytime=? WHERE fstatus=? and fstarttime>? and fstarttime<? ";
            DB.update(ApiConstant.QUEUE_DB_ROUTE, sql,
                    new Object[]{OpenQueueItemStatus.T1, new Date(), OpenQueueItemStatus.R1, startDate, checkDate});
        }
    }

}
