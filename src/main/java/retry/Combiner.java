package retry;

import a.i0_2;

public interface Combiner<TInput, TResult> {
    @i0_2
    TInput combine(TInput input, TResult result);
}
