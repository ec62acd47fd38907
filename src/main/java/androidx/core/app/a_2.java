package androidx.core.app;

/**
 * Format checks of a stored session key (MainActivity.startLogin) and of a referrer part
 * (AdRefReceiver).
 */
public final class a_2 {

    private a_2() {
    }

    /**
     * Tells whether a stored session key is well formed: non-empty, ASCII letters and digits only.
     * @param key the stored key, may be null
     * @return true when key matches [0-9A-Za-z]+
     */
    public static boolean a(String key) {
        return key != null && key.matches("[0-9A-Za-z]+");
    }

    /**
     * Tells whether a referrer part is well formed: ASCII letters and digits only, not null.
     * The caller checks the length itself.
     * @param part the referrer part, may be null
     * @return true when part is non-null and has no character other than [0-9A-Za-z]
     */
    public static boolean c(String part) {
        return part != null && part.matches("[0-9A-Za-z]*");
    }
}
