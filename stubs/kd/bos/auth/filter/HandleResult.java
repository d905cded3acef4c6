// Stand-in for the host platform: the outcome of an authentication result handler; a plain holder.
package kd.bos.auth.filter;

public class HandleResult<T> {

    private final T data;

    private boolean handled = true;

    private HandleResult(T data) {
        this.data = data;
    }

    /** A handled result carrying the data. */
    public static <T> HandleResult<T> getHandleResult(T data) {
        return new HandleResult<>(data);
    }

    public T getData() {
        return data;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
