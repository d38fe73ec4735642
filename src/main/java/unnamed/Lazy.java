/*
 * Single-method interface for a value that an implementation may compute on demand.
 */
package unnamed;

public interface Lazy {
    Object getValue();
}
