/*
 * Carries the user id and name captured when a queue message is created, as a plain bean.
 */
package kd.bos.openapi.base.queue;

/**
 * 入队时的请求上下文（用户），随消息以JSON保存，执行时还原
 */
public class OpenQueueRequestContext {

    private String userId;

    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
