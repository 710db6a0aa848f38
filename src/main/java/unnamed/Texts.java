package unnamed;

public final class Texts {
    /** True when the text is empty or only white space. */
    public static boolean isBlank(CharSequence text) {
        return text.chars().allMatch(Character::isWhitespace);
    }
}
