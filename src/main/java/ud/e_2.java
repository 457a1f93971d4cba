/*
 * Interface: c() returns another e_2, and n() returns a StackTraceElement.
 */
package ud;

public interface e_2 {

    e_2 c();

    StackTraceElement n();
}
