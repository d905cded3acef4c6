/*
 * Records an alarm: it fills the alarm type's template and saves one openapi_alarmlog record.
 */
package kd.bos.openapi.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息预警：记录到预警日志（openapi_alarmlog）
 */
public class OpenApiAlarmSdkUtil {

    private static final String ALARM_LOG = "openapi_alarmlog";

    private OpenApiAlarmSdkUtil() {
    }

    /**
     * @param params 填入预警模板 ${参数名} 的值
     */
    public static void sendMsg(AlarmTypeEnum type, Map<String, String> params) {
        // params must not be null; the loop over it would throw.
        String content = type.getTemplate();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each placeholder is replaced everywhere it occurs, and a null value becomes "null".
            // For "API ${api} failed" with api=x, the result is "API x failed"; placeholders with
            // no matching key stay as they are.
            content = content.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        DynamicObject alarmLog = BusinessDataServiceHelper.newDynamicObject(ALARM_LOG);
        alarmLog.set("alarmtype", type.name());
        alarmLog.set("title", type.getTitle());
        alarmLog.set("content", content);
        alarmLog.set("createtime", new Date());
        // Saved at once; each call writes its own record.
        SaveServiceHelper.save(new DynamicObject[]{alarmLog});
    }
}
