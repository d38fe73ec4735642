/*
 * Holds a one-shot Supplier and keeps whatever its first successful run returns.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * Computes its value on the first getValue call and keeps it.
 */
public final class LazyImpl implements Lazy {

    private Supplier<?> initializer;
    private Object value;

    public LazyImpl(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        // The initializer is cleared only after get returns, so one that throws runs again on the
        // next call; synchronized lets concurrent first calls run it only once.
        if (this.initializer != null) {
            this.value = this.initializer.get();
            this.initializer = null;
        }
        return this.value;
    }
}
