// Stand-in for the host program's clock: the host that loads the plug-in can't be had here.
// A clock is a view of its CLOCK section in the system's tree, so what is set on it prints with the system.
package sopc_ptf;

import java.math.BigDecimal;

import jptf.jptf_2;

public class sopc_clock {
    private final jptf_2 m_node;

    public sopc_clock(jptf_2 node) {
        m_node = node;
    }

    public String get_user_name() {
        return m_node.get_data();
    }

    public String getDisplayName() {
        return m_node.get_data("display_name");
    }

    public void setDisplayName(String name) {
        m_node.set_assignment("display_name", name);
    }

    /** The clock this one is derived from, "External" for a clock from outside. */
    public String get_clock_source() {
        return m_node.get_data("source");
    }

    public void set_clock_source(String source) {
        m_node.set_assignment("source", source);
    }

    public boolean isClockSource() {
        return "1".equals(m_node.get_data("is_clock_source"));
    }

    /** The module that owns the clock, or null. */
    public String getClockSourceModuleName() {
        return m_node.get_data("owner_module");
    }

    public void setClockSourceModuleName(String module) {
        m_node.set_assignment("owner_module", module);
    }

    public void setClockReadOnly(boolean readOnly) {
        m_node.set_assignment("read_only", readOnly ? "1" : "0");
    }

    /** The frequency in Hz. */
    public void set_freq(String hz) {
        m_node.set_assignment("frequency", hz);
    }

    /** The frequency in unit, or null when it is no number. */
    public String get_freq(String unit) {
        try {
            return convert_freq(unit, m_node.get_data("frequency"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A frequency given in Hz, written in "Hz" or "MHz" as a plain decimal. */
    public static String convert_freq(String unit, String hz) {
        if (hz == null) throw new NumberFormatException("no frequency");
        BigDecimal value = new BigDecimal(hz.trim());
        if ("MHz".equals(unit)) value = value.movePointLeft(6);
        return value.stripTrailingZeros().toPlainString();
    }
}
