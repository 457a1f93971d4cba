// Stand-in for the host app's reply type: the method channel that calls WifiConnector hands in a
// k_2.d_2, and the library answers through it. Only the two calls that the library makes are here.
package ac;

public class k_2 {

    /**
     * a(result) answers with success; b(code, message, details) answers with an error.
     */
    public interface d_2 {

        void a(Object result);

        void b(String code, String message, Object details);
    }
}
