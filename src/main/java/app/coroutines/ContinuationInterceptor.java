/*
 * Declares a context element that wraps a continuation through interceptContinuation and later
 * releases it through releaseInterceptedContinuation, identified by the singleton Key.INSTANCE;
 * DEFAULT_BEGIN is always zero.
 */
package app.coroutines;

public interface ContinuationInterceptor extends OptionsContext.Element {

    int DEFAULT_BEGIN = defaultBegin();

    public static int defaultBegin() {
        return 0;
    }

    public static final class Key implements OptionsContext.Key<ContinuationInterceptor> {
        public static final Key INSTANCE = new Key();
    }

    public abstract <T> Continuation<T> interceptContinuation(
            Continuation<? super T> continuation);

    public abstract void releaseInterceptedContinuation(Continuation<?> continuation);
}
