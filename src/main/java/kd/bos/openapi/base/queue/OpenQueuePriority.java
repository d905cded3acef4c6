/*
 * Message priority levels with numeric codes 1 (High) to 3 (Low), each with a localized title.
 */
package kd.bos.openapi.base.queue;

import java.util.Arrays;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.MultiLangEnumBridge;
import kd.bos.openapi.common.exception.OpenApiException;

/*
 * QueuePriority, QueuePriority
 *
 */
public enum OpenQueuePriority {
    High(1, new MultiLangEnumBridge("高", "OpenQueuePriority_0", "bos-open-kcf")),
    Normal(2, new MultiLangEnumBridge("普通", "OpenQueuePriority_1", "bos-open-kcf")),
    Low(3, new MultiLangEnumBridge("低", "OpenQueuePriority_2", "bos-open-kcf"));

    private final int mCode;
    private final MultiLangEnumBridge title;

    OpenQueuePriority(int value, MultiLangEnumBridge  title) {
        this.mCode = value;
        this.title = title;
    }

    public int getCode() {
        return mCode;
    }
    public String getTitle() {
        // The title is resolved through loadKDString on every call, not cached.
        return title.loadKDString();
    }
    /**
     * Scans the values for a matching code. For example, 2 returns Normal, while 0 or 4 throws
     * OpenApiException with Data_Invalid and the rejected code in the message.
     */
    public static OpenQueuePriority getPriority(int code) {
        return Arrays.stream(values())
                .filter(it -> it.getCode() == code)
                .findFirst()
                .orElseThrow(() -> new OpenApiException(ApiErrorCode.Data_Invalid, "Priority code “" + code + "” is not supported"));
    }
}
