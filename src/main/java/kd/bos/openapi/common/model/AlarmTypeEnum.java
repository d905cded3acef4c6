/*
 * Alarm kinds, each with a title and a message template whose ${name} placeholders, such as
 * ${count}, await values.
 */
package kd.bos.openapi.common.model;

/**
 * 预警类型：标题和消息模板（${参数名} 为占位符）
 */
public enum AlarmTypeEnum {
    SLOWINTERFACE("慢接口预警",
            "数据中心 ${accountName} 在 ${requestTime} 有 ${count} 个接口平均耗时超过阈值：${requestUrl}");

    private final String title;

    private final String template;

    AlarmTypeEnum(String title, String template) {
        this.title = title;
        this.template = template;
    }

    public String getTitle() {
        return title;
    }

    public String getTemplate() {
        return template;
    }
}
