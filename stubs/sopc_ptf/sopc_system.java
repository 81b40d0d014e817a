// Stand-in for the host program's system: the host that loads the plug-in can't be had here.
// A system is its SYSTEM section; its clocks are CLOCK sections under WIZARD_SCRIPT_ARGUMENTS/CLOCKS.
package sopc_ptf;

import java.util.Objects;
import java.util.Vector;

import jptf.jptf_2;

public class sopc_system extends jptf_2 {
    public sopc_system(String name) {
        super("SYSTEM", name, true);
    }

    public Vector<sopc_module> get_modules() {
        Vector<sopc_module> modules = new Vector<>();
        for (int i = 0; i < get_child_count(); i++) {
            if (get_child(i) instanceof sopc_module) modules.add((sopc_module) get_child(i));
        }
        return modules;
    }

    public sopc_module get_module_by_name(String name) {
        for (sopc_module module : get_modules()) {
            if (Objects.equals(name, module.get_data())) return module;
        }
        return null;
    }

    public String get_wsa_assignment(String key, String defaultValue) {
        String value = get_data("WIZARD_SCRIPT_ARGUMENTS/" + key);
        return value == null ? defaultValue : value;
    }

    private jptf_2 clocks() {
        return get_section("WIZARD_SCRIPT_ARGUMENTS").get_section("CLOCKS");
    }

    public sopc_clock[] get_clocks() {
        jptf_2 clocks = clocks();
        sopc_clock[] result = new sopc_clock[clocks.get_child_count()];
        for (int i = 0; i < result.length; i++) result[i] = new sopc_clock(clocks.get_child(i));
        return result;
    }

    private jptf_2 clock_node(String name) {
        jptf_2 clocks = clocks();
        for (int i = 0; i < clocks.get_child_count(); i++) {
            if (Objects.equals(name, clocks.get_child(i).get_data())) return clocks.get_child(i);
        }
        return null;
    }

    /** The clock of that name, or null. */
    public sopc_clock get_clock(String name) {
        jptf_2 node = clock_node(name);
        return node == null ? null : new sopc_clock(node);
    }

    /** A new clock under the first name clk_1, clk_2, ... that no clock has yet. */
    public sopc_clock add_clock() {
        int n = 1;
        while (get_clock("clk_" + n) != null) n++;
        return new sopc_clock(clocks().add_child(new jptf_2("CLOCK", "clk_" + n, true)));
    }

    public sopc_clock add_clock_source(String name, String hz) {
        jptf_2 node = clocks().add_child(new jptf_2("CLOCK", name, true));
        node.set_assignment("is_clock_source", "1");
        sopc_clock clock = new sopc_clock(node);
        clock.set_freq(hz);
        return clock;
    }

    public void set_clock_freq(String name, String hz) {
        get_clock(name).set_freq(hz);
    }

    public void delete_clock(String name) {
        jptf_2 node = clock_node(name);
        if (node != null) clocks().remove_child(node);
    }

    /** Renames the clock and points the clocks and modules that name it as their source at the new name. */
    public void rename_clock(String oldName, String newName) {
        for (sopc_clock clock : get_clocks()) {
            if (oldName.equals(clock.get_clock_source())) clock.set_clock_source(newName);
        }
        for (sopc_module module : get_modules()) {
            if (oldName.equals(module.get_clock_source())) module.set_sbi_assignment("Clock_Source", newName);
        }
        jptf_2 node = clock_node(oldName);
        if (node != null) node.m_data = newName;
    }
}
