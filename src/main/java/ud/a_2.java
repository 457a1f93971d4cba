/*
 * Abstract d_2 of Object that stores the d_2 passed to its constructor in a package-visible field.
 */
package ud;

import sd.d_2;

/**
 * Base of the continuations in this package; keeps the completion that it was made with.
 */
public abstract class a_2 implements d_2<Object> {
    final d_2<Object> completion;

    public a_2(d_2<Object> completion) {
        this.completion = completion;
    }
}
