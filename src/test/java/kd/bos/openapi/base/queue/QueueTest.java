/*
 * Tests the asynchronous API queue stored in t_openapi_queue: publishing, consumption by the
 * service that OpenQueueMgr starts, deletion of scheduled messages, wake-up by broadcast notify,
 * and cleanup of stored requests. Every message goes to the runtime_async queue. Its outcome is
 * observed by polling its row's fstatus value (F1, E1 or C1) and error text.
 */
package kd.bos.openapi.base.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.queue.impl.db.OpenDbQueueNotifier;
import kd.bos.openapi.base.task.OpenApiFullLogCleanTask;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;

class QueueTest {

    /**
     * Passed as both the queue to fetch and the queue name inside publish and deleteByMsgId.
     */
    private static final String QUEUE = "runtime_async";

    @BeforeEach
    void setUp() {
        TestHost.enter();
    }

    @Test
    void publishedMessagesAreConsumedAndAcked() throws Exception {
        // The stored request is created 5 × 86,400,000 ms earlier, old enough for
        // clearAsyncApiData to remove it at the end.
        long reqId = storedRequest(new Date(System.currentTimeMillis() - 5 * 86400000L));
        // Consumers start before publishing, so the messages below are picked up while the test
        // polls.
        OpenQueueMgr.get().startService();
        // Three cases: a valid request with type 2, the same request with the invalid type 99, and
        // a request id that was never stored.
        long good = publish(reqId, 2, new Date());
        long bad = publish(reqId, 99, new Date());
        long unknown = publish(ID.genLongId(), 2, new Date());

        Map<String, String> done = await(good, "F1");
        assertNotNull(done.get("fstarttime"));
        // The delivery host is expected to end with ":" and this machine's host name.
        assertTrue(done.get("fdeliveryhost").endsWith(":" + OpenQueueUtil.getHostName()));
        assertEquals("F", row("select fstatus from t_openapi_asyncdata where fid=?", reqId).get("fstatus"));
        assertEquals("Invalid apiservicetype: 99.", await(bad, "E1").get("ferrmsg"));
        assertTrue(await(unknown, "E1").get("ferrmsg").startsWith("No stored asynchronous request"));
        new OpenApiFullLogCleanTask().clearAsyncApiData();
        // row returns an empty map once the request row is deleted, so the status is null.
        assertNull(row("select fstatus from t_openapi_asyncdata where fid=?", reqId).get("fstatus"));
    }

    @Test
    void scheduledMessageWaitsUntilNotifiedOrDeleted() throws Exception {
        // Scheduled one day ahead, so it must stay waiting in status C1.
        long later = publish(ID.genLongId(), 2, new Date(System.currentTimeMillis() + 86400000L));
        Map<String, String> stored = row("select * from t_openapi_queue where fid=?", later);
        assertEquals("C1", stored.get("fstatus"));
        assertTrue(stored.get("fctx").contains("administrator"));
        // Deleting under another queue name must not touch the message; only the matching name
        // removes it.
        OpenQueueFactory.getQueue(QUEUE).deleteByMsgId("other_queue", later);
        assertEquals("C1", row("select fstatus from t_openapi_queue where fid=?", later).get("fstatus"));
        OpenQueueFactory.getQueue(QUEUE).deleteByMsgId(QUEUE, later);
        assertNull(row("select fstatus from t_openapi_queue where fid=?", later).get("fstatus"));

        // Scheduled 500 ms ahead. The 600 ms sleep passes that time, and the broadcast notify then
        // wakes a consumer to finish it.
        long soon = publish(storedRequest(new Date()), 2, new Date(System.currentTimeMillis() + 500));
        assertEquals("C1", row("select fstatus from t_openapi_queue where fid=?", soon).get("fstatus"));
        Thread.sleep(600);
        OpenDbQueueNotifier.broadcastNotify("openapi", TestHost.ACCOUNT, soon);
        await(soon, "F1");
    }

    /**
     * Inserts only an id and a creation time, the least a stored request needs for these tests.
     */
    private static long storedRequest(Date created) {
        long reqId = ID.genLongId();
        DB.execute(ApiConstant.QUEUE_DB_ROUTE, "insert into t_openapi_asyncdata (fid, fcreatetime) values (?, ?)",
                new Object[]{reqId, created});
        return reqId;
    }

    private static long publish(long reqId, int apiType, Date scheduleTime) {
        OpenApiAsyncMsgModel msg = new OpenApiAsyncMsgModel();
        msg.setReqId(reqId);
        msg.setApiServiceType(apiType);
        long msgId = ID.genLongId();
        OpenQueueFactory.getQueue(QUEUE).publish(msgId, QUEUE, OpenQueueType.ApiAction, OpenQueuePriority.Normal,
                scheduleTime, 0, msg, reqId, "runtime test");
        return msgId;
    }

    /**
     * Polls every 100 ms, up to 30 times (about 3 s), and stops as soon as the status matches. The
     * empty starting map makes the first pass sleep before its first read, and the final assertion
     * reports the last status seen on timeout.
     */
    private static Map<String, String> await(long msgId, String status) throws InterruptedException {
        Map<String, String> r = new HashMap<>();
        for (int i = 0; i < 30 && !status.equals(r.get("fstatus")); i++) {
            Thread.sleep(100);
            r = row("select * from t_openapi_queue where fid=?", msgId);
        }
        assertEquals(status, r.get("fstatus"));
        return r;
    }

    /**
     * Copies every field of every returned row into one map, so later rows would overwrite earlier
     * ones. No row gives an empty map, whose get returns null. try-with-resources closes the
     * DataSet.
     */
    private static Map<String, String> row(String sql, long id) {
        Map<String, String> r = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("runtime", ApiConstant.QUEUE_DB_ROUTE, sql, new Object[]{id})) {
            for (Row row : ds) {
                for (String f : ds.getRowMeta().getFieldNames()) {
                    r.put(f, row.getString(f));
                }
            }
        }
        return r;
    }
}
