// Replacement for the maker's vasp.utils.VaspUtils, which can't be had: counter and time helpers.
package vasp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VaspUtils {

    /**
     * Adds step to counter; a counter that would pass Long.MAX_VALUE starts again from 0.
     */
    public static long increase(long counter, long step) {
        return counter > Long.MAX_VALUE - step ? 0 : counter + step;
    }

    public static String getFullTimeDesp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
