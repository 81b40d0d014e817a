// Stand-in for the host program's module: the host that loads the plug-in can't be had here.
// A module is its MODULE section in the system's tree.
package sopc_ptf;

import jptf.jptf_2;

public class sopc_module extends jptf_2 {
    public sopc_module(String name) {
        super("MODULE", name, true);
    }

    public String get_sbi_assignment(String key) {
        return get_data("SYSTEM_BUILDER_INFO/" + key);
    }

    public void set_sbi_assignment(String key, String value) {
        get_section("SYSTEM_BUILDER_INFO").set_assignment(key, value);
    }

    public String get_wsa_assignment(String path) {
        return get_data("WIZARD_SCRIPT_ARGUMENTS/" + path);
    }

    public String get_wsa_assignment(String path, String defaultValue) {
        String value = get_wsa_assignment(path);
        return value == null ? defaultValue : value;
    }

    public String get_clock_source() {
        return get_sbi_assignment("Clock_Source");
    }
}
