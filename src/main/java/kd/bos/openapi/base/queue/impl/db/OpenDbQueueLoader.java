/*
 * Polls the queue table for due items that carry this host's tag and feeds them to
 * OpenQueueWorkerMgr, then runs each claimed item through a consumer. run loads a batch, submits
 * it and always reschedules itself: sooner when the batch was non-empty, later when it was empty.
 * runNow lets a freshly published or broadcast item skip the wait: it is submitted directly when a
 * worker is free, otherwise the next load is pulled forward. canHandle claims an item under this
 * loader's id, and handle decodes the payload by queue type, calls the consumer with an
 * OpenDbQueueAcker, and records failures as E1.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.openapi.base.queue.OpenQueueConfigConstant;
import kd.bos.openapi.base.queue.OpenQueueConsumer;
import kd.bos.openapi.base.queue.OpenQueueExecutor;
import kd.bos.openapi.base.queue.OpenQueueItem;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueuePriority;
import kd.bos.openapi.base.queue.OpenQueueRequestContext;
import kd.bos.openapi.base.queue.OpenQueueThreadMgr;
import kd.bos.openapi.base.queue.OpenQueueType;
import kd.bos.openapi.base.queue.OpenQueueUtil;
import kd.bos.openapi.base.queue.OpenQueueWorkerMgr;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.JSONUtils;

public class OpenDbQueueLoader implements Runnable, OpenQueueExecutor {
    /**
     * Identifies this loader as a worker; it is stored as the running owner of claimed items and
     * as the heartbeat row id in t_openapi_queue_worker.
     */
    private final long id = ID.genLongId();
    /**
     * Time returned by the thread manager for the next load; runNow compares against it to decide
     * whether to pull the load forward.
     */
    private long nextScheduleTime = System.currentTimeMillis();

    private static final String QUEUE_FIELDS = " fid,fstatus,fqueue,ftype,fpriority,fdata,fscheduletime,fdeliverycount, freqid,fqueuetag,ferrmsg,fremark,fctx ";

    protected OpenDbQueueLoader() {
    }

    public long getId() {
        return this.id;
    }

    @Override
    public boolean canHandle(OpenQueueItem item) {
        // The item is claimed by recording it as running under this loader's id, and the boolean
        // result decides whether this executor takes the item.
        return OpenDbQueueSaver.setRunning(item.getId(), this.getId());
    }

    @Override
    public void handle(OpenQueueItem item, OpenQueueConsumer consumer) {
        // The stored user is restored only when the current thread's user id is negative, so a
        // thread that already has a user keeps it.
        if (item.getRequestContext() != null && RequestContext.get().getCurrUserId() < 0) {
            RequestContext.get().setUserId(item.getRequestContext().getUserId());
            RequestContext.get().setUserName(item.getRequestContext().getUserName());
        }
        OpenDbQueueAcker acker = new OpenDbQueueAcker();
        try {
            OpenQueueType type = item.getType();
            Object data;
            // Event and Pooling payloads become generic JSON values, ApiAction becomes
            // OpenApiAsyncMsgModel, and any other type is passed as the raw string.
            switch (type) {
                case Event:
                case Pooling:
                    data = JacksonUtil.readValue(item.getData(), Object.class);
                    break;
                case ApiAction:
                    data = JacksonUtil.readValue(item.getData(), OpenApiAsyncMsgModel.class);
                    break;
                case None:
                default:
                    data = item.getData();
                    break;
            }
            // A delivery count above zero tells the consumer this is a redelivery.
            consumer.onMessage(data, item.getId(), item.getDeliveryCount() > 0, acker);
        } catch (Exception ex) {
            // Any exception, parse errors included, marks the item E1 with the exception message.
            OpenDbQueueSaver.setQueueItemStatus(item.getId(), OpenQueueItemStatus.E1, ex.getMessage());
        } finally {
            // Runs in every case; if the consumer already settled the item through the acker, the
            // isAck flag makes this call do nothing.
            acker.ack(item.getId());
        }
    }

    @Override
    public void run() {
        boolean isEmpty = true;
        try {
            List<OpenQueueItem> queueItems = loadFromDb();
            isEmpty = queueItems.isEmpty();
            for (OpenQueueItem item : queueItems) {
                OpenQueueWorkerMgr.submit(item, this);
            }
        } finally {
            // A non-empty batch suggests more work is waiting, so the next load comes after 5
            // instead of the empty-queue timeout.
            int delay = isEmpty ? OpenQueueConfigConstant.QUEUE_EMPTY_LOADDB_TIMEOUT : 5;
            nextScheduleTime = OpenQueueThreadMgr.MAIN.submit(this, delay);
        }
    }

    /**
     * Returns true only when the item went straight to a worker; false means it stays in the table
     * for a later load.
     */
    public boolean runNow(OpenQueueItem item) {
        if (OpenQueueWorkerMgr.canRun()) {
            OpenQueueWorkerMgr.submit(item, this);
            return true;
        } else {
            // no free worker: bring the next database load forward
            long t = System.currentTimeMillis() + 5000;
            // Example: with the next load due 60000 ms from now, it exceeds now plus 5000, so the
            // load is moved ahead and the stored time becomes now plus 5000; if the load is due in
            // 3000 ms, nothing changes.
            if (nextScheduleTime > t) {
                OpenQueueThreadMgr.MAIN.runAhead(this, 5);
                nextScheduleTime = t;
            }
            return false;
        }
    }

    public boolean runNow(long msgId) {
        OpenQueueItem item = null;
        String sql = "select " + QUEUE_FIELDS + " from t_openapi_queue " +
                " where fid = ? and fscheduletime<=? and fstatus = ? and fqueuetag=?";
        // Matches only this id while it is still C1, tagged for this host and due within the next
        // 200 ms; any other case leaves item null and returns false.
        Object[] params = new Object[]{msgId, new Date(System.currentTimeMillis() + 200), OpenQueueItemStatus.C1, OpenQueueUtil.getHostTag()};
        try (DataSet dataSet = DB.queryDataSet("openapi.queue", ApiConstant.QUEUE_DB_ROUTE, sql, params)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
            for (Row row : dataSet) {
                item = covertRowToItem(row, fieldNames);
            }
        }
        if (item != null) {
            return this.runNow(item);
        }
        return false;
    }

    private List<OpenQueueItem> loadFromDb() {
        // Takes at most QUERY_QUEUE_COUNT rows, earliest schedule time first and then by priority,
        // with a 500 ms look-ahead so items due almost now are included.
        String sql = String.format("select top %s " + QUEUE_FIELDS + " from t_openapi_queue " +
                " where fscheduletime<=? and fstatus = ? and fqueuetag=? " +
                " order by fscheduletime,fpriority ", OpenQueueConfigConstant.QUERY_QUEUE_COUNT);
        Object[] params = new Object[]{new Date(System.currentTimeMillis() + 500), OpenQueueItemStatus.C1, OpenQueueUtil.getHostTag()};

        List<OpenQueueItem> rtn = new ArrayList<>(OpenQueueConfigConstant.QUERY_QUEUE_COUNT);

        try (DataSet dataSet = DB.queryDataSet("openapi.queue", ApiConstant.QUEUE_DB_ROUTE, sql, params)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
            for (Row row : dataSet) {
                rtn.add(covertRowToItem(row, fieldNames));
            }
        }

        return rtn;
    }

    /**
     * Each field is copied only when its column is present in the result, so a missing column
     * leaves that field at the item's default.
     */
    private OpenQueueItem covertRowToItem(Row row, List<String> fieldNames) {
        OpenQueueItem item = new OpenQueueItem();
        if (fieldNames.contains("fid")) item.setId(row.getLong("fid"));
        // valueOf throws for a status name that is not an OpenQueueItemStatus constant.
        if (fieldNames.contains("fstatus"))
            item.setStatus(OpenQueueItemStatus.valueOf(row.getString("fstatus")));
        if (fieldNames.contains("fqueue")) item.setQueue(row.getString("fqueue"));
        if (fieldNames.contains("ftype")) {
            // Type and priority are stored as numbers and mapped back to their enums through the
            // lookup helpers.
            int type = DataUtil.i(row.getString("ftype"));
            item.setType(OpenQueueType.getQueueType(type));
        }
        if (fieldNames.contains("fpriority")) {
            int priority = DataUtil.i(row.getString("fpriority"));
            item.setPriority(OpenQueuePriority.getPriority(priority));
        }
        if (fieldNames.contains("fdata")) item.setData(row.getString("fdata"));
        if (fieldNames.contains("fscheduletime"))
            item.setScheduleTime(row.getDate("fscheduletime"));
        if (fieldNames.contains("fdeliverycount"))
            item.setDeliveryCount(row.getInteger("fdeliverycount"));
        if (fieldNames.contains("freqid")) item.setReqId(row.getLong("freqid"));
        if (fieldNames.contains("fqueuetag")) item.setQueueTag(row.getString("fqueuetag"));
        if (fieldNames.contains("ferrmsg")) item.setErrMsg(row.getString("ferrmsg"));
        if (fieldNames.contains("fremark")) item.setRemark(row.getString("fremark"));
        if (fieldNames.contains("fctx")) {
            String fctx = row.getString("fctx");
            // An empty or unparsable context leaves the request context null, and handle then
            // skips restoring the user.
            OpenQueueRequestContext rc = null;
            try {
                if (StringUtil.isNotEmpty(fctx)) {
                    rc = (OpenQueueRequestContext) JSONUtils.cast(fctx, OpenQueueRequestContext.class);
                }
            } catch (Exception ignore) {
                rc = null;
            }
            item.setRequestContext(rc);
        }
        return item;
    }
}
