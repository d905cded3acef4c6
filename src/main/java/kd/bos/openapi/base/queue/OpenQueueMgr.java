/*
 * Singleton that starts the queue service and maps queue type names to consumers. A static
 * initializer fills the type map once, and findConsumeByQueue looks up a type there, falling back
 * to the None consumer. startService runs once on a pool thread. For each account in the current
 * environment it sets up that account's request context, and where the queue is enabled it calls
 * OpenDbQueueMgr.getLoader() and counts the account.
 */
package kd.bos.openapi.base.queue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.openapi.base.queue.consumer.ActionConsumer;
import kd.bos.openapi.base.queue.consumer.EmptyConsumer;
import kd.bos.openapi.base.queue.consumer.PollingConsumer;
import kd.bos.openapi.base.queue.impl.db.OpenDbQueueMgr;
import kd.bos.threads.ThreadPools;

/**
 * OpenQueueMgr, queue manager
 *
 */
public class OpenQueueMgr {
    private static final OpenQueueMgr instance = new OpenQueueMgr();
    /**
     * Written only during class initialization and only read afterwards.
     */
    private static final Map<String /*type*/, OpenQueueConsumer> typeConsumers = new HashMap<>();
    private static final Log log = LogFactory.getLog(OpenQueueMgr.class);

    static {
        // Static initializers run in source order, so this block runs after typeConsumers has been
        // assigned. If it were moved above that field, put would be called on null.
        initQueueConsumer();
    }

    private OpenQueueMgr() {
    }

    /**
     * get OpenQueueMgr
     *
     * @return openQueueMgr
     */
    public static OpenQueueMgr get() {
        return instance;
    }

    /**
     * start service
     */
    public void startService() {
        ThreadPools.executeOnce("openapi queue service", () -> {
            // An AtomicInteger is used because the lambda below cannot reassign a captured local
            // int.
            AtomicInteger count = new AtomicInteger(0);
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();

            accounts.forEach(account -> {
                RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
                // try-with-resources closes this account's request context before the next account
                // is processed. An exception for one account is logged and the loop moves on to
                // the rest.
                try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
                    if (OpenDbQueueMgr.getOpenQueueEnabled()) {
                        OpenDbQueueMgr.getLoader();
                        count.getAndIncrement();
                    }
                } catch (Exception e) {
                    ExceptionLogger.log("start openapi queue service error", e);
                }
            });
            log.info("OpenApi-Queue Service started, Current Cluster started account count:" + count.get());
        });
    }

    /**
     * find Consumer by queue and type
     *
     * @param queue queue name
     * @param type  queue type
     * @return ActionConsumer or PollingConsumer or EmptyConsumer
     */
    public OpenQueueConsumer findConsumeByQueue(String queue, String type) {
        // The queue argument plays no part in the lookup. A type equal to
        // OpenQueueType.ApiAction.toString() returns the ActionConsumer. An unknown type, or null
        // (HashMap.get returns null for it), falls back to the EmptyConsumer.
        OpenQueueConsumer consumer = typeConsumers.get(type);
        if (consumer == null) {
            consumer = typeConsumers.get(OpenQueueType.None.toString());
        }
        return consumer;
    }

    private static void initQueueConsumer() {
        typeConsumers.put(OpenQueueType.ApiAction.toString(), new ActionConsumer());
        typeConsumers.put(OpenQueueType.Pooling.toString(), new PollingConsumer());
        typeConsumers.put(OpenQueueType.None.toString(), new EmptyConsumer());
    }
}
