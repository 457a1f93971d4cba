/*
 * Abstract a_2 subclass tied to h_2.q. Its constructor throws IllegalArgumentException for a
 * non-null completion whose a() is anything other than h_2.q, and its own a() returns h_2.q.
 */
package ud;

import sd.d_2;
import sd.g_2;
import sd.h_2;

public abstract class j_2 extends a_2 {
    public j_2(d_2<Object> completion) {
        super(completion);
        if (completion != null && completion.a() != h_2.q) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public g_2 a() {
        return h_2.q;
    }
}
