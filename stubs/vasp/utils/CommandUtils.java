// Replacement for the maker's vasp.utils.CommandUtils, which can't be had: text laid out in
// fixed-width columns.
package vasp.utils;

public class CommandUtils {

    /**
     * The text in a column of width characters: align 1 puts it on the left, any other value on
     * the right. A longer text is cut to the width.
     */
    public static String format(String text, int align, int width) {
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        StringBuilder pad = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            pad.append(' ');
        }
        return align == 1 ? text + pad : pad + text;
    }
}
