/*
 * Marker type with no instances; null is the only value callers can pass.
 */
package app.util;

/**
 * Marks a constructor overload; callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
