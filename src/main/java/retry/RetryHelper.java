/*
 * Calls a throwing function repeatedly, feeding each result through a Combiner to form the next
 * input, until the combiner returns null or the retry budget runs out. The last result is
 * returned.
 */
package retry;

public final class RetryHelper {
    private RetryHelper() {
    }

    public static <TInput, TResult, TException extends Throwable> TResult applyWithRetries(
            int retries,
            TInput input,
            ThrowingFunction<TInput, TResult, TException> thrower,
            Combiner<TInput, TResult> combiner) throws TException {
        // With zero or negative retries, the function runs exactly once and the combiner is never
        // called.
        if (retries < 1) {
            return thrower.apply(input);
        }
        TResult result;
        // Example: with retries=3 and a combiner that never returns null, the function runs three
        // times; the third decrement brings retries to 0 and the loop ends. Exceptions are not
        // caught, so the first throw ends the loop.
        do {
            result = thrower.apply(input);
            input = combiner.combine(input, result);
        } while (input != null && --retries >= 1);
        return result;
    }
}
