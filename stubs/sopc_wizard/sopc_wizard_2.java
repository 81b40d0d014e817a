// Stand-in for the host program's wizard helpers: the host that loads the plug-in can't be had here.
package sopc_wizard;

import java.math.BigDecimal;

public class sopc_wizard_2 {
    /** A plain decimal with no trailing ".0": 5.0E7 gives "50000000". */
    public static String double_to_string(Double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
