/*
 * Stateless g_2 singleton; the private constructor keeps q as its only instance.
 */
package sd;

/**
 * The empty context; q is its one instance.
 */
public final class h_2 implements g_2 {
    public static final h_2 q = new h_2();

    private h_2() {
    }
}
