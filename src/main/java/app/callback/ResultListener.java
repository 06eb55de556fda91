/*
 * Callback that receives either an error or a result, each tagged with an int code; only onResult
 * may throw a checked exception.
 */
package app.callback;

public interface ResultListener {
    void onError(int errorCode, Object error);

    void onResult(int resultCode, Object result) throws Exception;
}
