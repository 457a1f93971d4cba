/*
 * Expects j_2 to give h_2.q for a null completion, accept one whose context is h_2.q, and reject
 * any other context.
 */
package ud;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import sd.g_2;
import sd.h_2;

public class j_2Test {

    @Test
    public void takesOnlyTheEmptyContext() {
        assertSame(h_2.q, new j_2(null) {}.a());
        new j_2(() -> h_2.q) {};
        assertThrows(IllegalArgumentException.class, () -> new j_2(() -> new g_2() {}) {});
    }
}
