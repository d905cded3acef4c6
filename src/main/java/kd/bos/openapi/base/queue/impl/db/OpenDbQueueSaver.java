/*
 * Writes and updates rows of the t_openapi_queue table on the queue database route, with one SQL
 * statement per call. add inserts a new item. setRunning claims an item by moving it from C1 to R1
 * only if it is still C1, so its boolean tells which worker won. reEnQueue puts an item back to C1
 * for a later attempt. The two status setters record outcomes, and cmpAndSetQueueItemStatus makes
 * the change depend on the item's current status. E1 and T1 are the only statuses whose error text
 * is stored or kept.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.openapi.base.queue.OpenQueueItem;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueueUtil;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

/**
 *
 * 发送消息工具
 */
public class OpenDbQueueSaver {

	public static void add(OpenQueueItem item) {

		// 序列化请求上下文
		String requestCtx = "";
		// A context that fails to serialize is stored as an empty string, and the insert still
		// goes ahead.
		try {
			requestCtx = JSONUtils.toString(item.getRequestContext());
		} catch (IOException ex) {
			requestCtx = "";
		}

		String errMsgTrim = StringUtil.trim(item.getErrMsg(), 400);
		// Guards against a null result from the trim, so the error column gets an empty string;
		// remark has no such guard.
		if (errMsgTrim == null) {
			errMsgTrim = "";
		}

		String remark = StringUtil.trim(item.getRemark(), 200);

		// The node's host tag and the current time are filled in here rather than taken from the
		// item.
		SqlBuilder sql = new SqlBuilder()
				.append("insert into t_openapi_queue (fid,ftype,fqueue,fdata,fstatus,fpriority,fscheduletime,fdeliveryCount,fqueuetag,freqid,fcreatetime,fctx,ferrMsg,fremark) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						item.getId(), item.getType().getCode(), item.getQueue(), item.getData(), item.getStatus(),
						item.getPriority().getCode(), item.getScheduleTime(), item.getDeliveryCount(),
						OpenQueueUtil.getHostTag(), item.getReqId(), new Date(), requestCtx, errMsgTrim, remark);

		DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
	}

	public static void reEnQueue(long msgId, String errMsg) {

		String errMsgTrim = StringUtil.trim(errMsg, 400);

		// Returns the item to C1, clears its start and modify times and sets its schedule time to
		// now, so it is due again at once.
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_openapi_queue set fstatus=?,fstarttime=?, fmodifytime=?, fscheduleTime=?,ferrMsg=? WHERE fid=?",
						OpenQueueItemStatus.C1, null, null, new Date(), errMsgTrim, msgId);

		DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
	}

	public static boolean setRunning(long msgId, long workerId) {

		// The host is recorded as the worker id string, a colon, then the local IP address.
		String host = ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();

		// The fstatus = C1 condition makes this a compare-and-set: when two workers race for one
		// item, only the first update matches a row, so only one caller gets true.
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_openapi_queue set fstatus=?,fstarttime=?,fdeliveryHost=? WHERE fid=? AND fstatus = ?",
						OpenQueueItemStatus.R1, new Date(), host, msgId, OpenQueueItemStatus.C1);

		int updateCount = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
		return updateCount > 0;
	}

	public static void setQueueItemStatus(long msgId, OpenQueueItemStatus status, String errMsg) {
		String errMsgTrim = "";
		// Any other status stores an empty error text, which clears any earlier message.
		if (status == OpenQueueItemStatus.E1 || status == OpenQueueItemStatus.T1) {
			errMsgTrim = StringUtil.trim(errMsg, 400);
		}

		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_openapi_queue set fstatus=?,fmodifytime=?,ferrMsg=? WHERE fid=?", status, new Date(),
						errMsgTrim, msgId);

		DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
	}

	public static boolean cmpAndSetQueueItemStatus(long msgId, Set<OpenQueueItemStatus> expectStatus,
			OpenQueueItemStatus newStatus) {

		SqlBuilder sql;
		// if the target status is E1 or T1, do not change errMsg.
		if (newStatus == OpenQueueItemStatus.E1 || newStatus == OpenQueueItemStatus.T1) {
			sql = new SqlBuilder().append("UPDATE t_openapi_queue set fstatus=?,fmodifytime=? WHERE fid=?", newStatus,
					new Date(), msgId);
		} else {
			sql = new SqlBuilder().append("UPDATE t_openapi_queue set fstatus=?,fmodifytime=?,ferrMsg='' WHERE fid=?",
					newStatus, new Date(), msgId);
		}

		// A null or empty set applies the change whatever the current status is. One element
		// becomes fstatus = ?, for example {C1}; two or more become an IN list.
		if (expectStatus != null && !expectStatus.isEmpty()) {
			if (expectStatus.size() > 1) {
				sql.append(" AND ").appendIn("fstatus", expectStatus.toArray());
			} else {
				sql.append(" AND ").append("fstatus = ?", expectStatus.toArray()[0]);
			}
		}

		int updateCount = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
		// Returns false when no row has this id or the current status is not in the expected set.
		return updateCount > 0;
	}
}
