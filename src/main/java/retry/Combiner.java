/*
 * RetryHelper calls this to derive the next input from the last result; returning null stops the
 * retries.
 */
package retry;

import androidx.annotation.Nullable;

public interface Combiner<TInput, TResult> {
    @Nullable
    TInput combine(TInput input, TResult result);
}
