package retry;

/**
 * A function from {@code TInput} to {@code TResult} that may throw {@code TException}; the step
 * that {@link RetryHelper#applyWithRetries} runs on each try.
 */
public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput input) throws TException;
}
