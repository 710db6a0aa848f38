package unnamed;

public final class TextJoin {
    /** {@code withPrefix(7, "order|")} gives "order|7". */
    public static String withPrefix(int id, String prefix) {
        return prefix + id;
    }
}
