/*
 * Immutable pair of a name and an integer count, both fixed by the constructor; @NonNull on the
 * name is a lint hint, not a runtime check.
 */
package app.model.pair;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public final class NamedCount {

    private final String  name;
    private final int     count;

    public NamedCount(@NonNull final String name, final int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }
}
