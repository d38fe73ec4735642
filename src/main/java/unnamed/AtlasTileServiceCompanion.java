/*
 * Empty final class; it declares no fields, methods or state.
 */
package unnamed;

public final class AtlasTileServiceCompanion {
}
