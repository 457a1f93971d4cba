/*
 * Declares a generic type whose a() returns its g_2 context.
 */
package sd;

/**
 * A continuation; a() gives its context.
 */
public interface d_2<T> {

    g_2 a();
}
