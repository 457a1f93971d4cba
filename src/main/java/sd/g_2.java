package sd;

/**
 * The context of a continuation.
 */
public interface g_2 {
}
