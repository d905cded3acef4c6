/*
 * Runs asynchronous API requests from queue messages. A message without a positive request id is
 * discarded. Otherwise the service type is resolved, the request is executed through the async
 * data service, and the message is acked. Any exception is logged and the message is discarded
 * with the error text.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueAcker;
import kd.bos.openapi.base.queue.OpenQueueConsumer;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class ActionConsumer implements OpenQueueConsumer<OpenApiAsyncMsgModel> {

    private static Log logger = LogFactory.getLog(ActionConsumer.class);

    public ActionConsumer() {
    }

    @Override
    public void onMessage(OpenApiAsyncMsgModel model, long msgId, boolean resend, OpenQueueAcker acker) {
        try {
            long reqId = model.getReqId();
            // Covers 0 and negative ids.
            if (reqId <= 0) {
                acker.discard(msgId, "AsyncApi's reqId cannot be null.");
                return;
            }

            int apiType = model.getApiServiceType();
            ApiServiceType apiServiceType = ApiServiceType.get(apiType);

            OpenApiDataServiceFactory.getOpenApiAsyncDataService().executeApi(apiServiceType, reqId);
            // Reached only after executeApi returns normally.
            acker.ack(msgId);
        } catch (Exception e) {
            logger.error(e);
            acker.discard(msgId, e.getMessage());
        }
    }
}
