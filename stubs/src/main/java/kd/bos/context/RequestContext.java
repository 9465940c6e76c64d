/*
 * One context object is shared by all callers, and its user id starts at 0.
 */
package kd.bos.context;

/**
 * 平台替身（stand-in）：当前请求上下文，只有当前用户；由调度替身与测试设置。
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
