/*
 * Holds the shelf's book limit as a constant in a class that cannot be instantiated.
 */
package unnamed;

/**
 * App-wide limits.
 */
public final class Constants {
    /** Most books the shelf keeps (same limit as GlobalConfig.maxItems). */
    public static final int MAX_SHELF_BOOKS = 150;

    private Constants() {
    }
}
