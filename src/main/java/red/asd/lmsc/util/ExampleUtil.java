/*
 * Treats null, empty and whitespace-only strings as empty; for example, "  " counts as empty.
 */
package red.asd.lmsc.util;

public class ExampleUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
