// Stand-in for the host program's wizard context: the host that loads the plug-in can't be had here.
// It holds nodes by name and the node in hand.
package sopc_wizard;

import java.util.HashMap;
import java.util.Map;

import jptf.jptf_2;

public class sopc_context {
    private final Map<String, jptf_2> m_nodes = new HashMap<>();
    private final jptf_2 m_node;

    public sopc_context(jptf_2 node) {
        m_node = node;
    }

    public void set_context(String name, jptf_2 node) {
        m_nodes.put(name, node);
    }

    /** The node set under that name, or null. */
    public jptf_2 get_context(String name) {
        return m_nodes.get(name);
    }

    /** The path of the node in hand, step by step as "TYPE name": "SYSTEM my_sys/MODULE pll". */
    public String get_base_path() {
        String path = "";
        for (jptf_2 node = m_node; node != null && node.get_element_name() != null; node = node.get_parent()) {
            String step = node.get_data() == null ? node.get_element_name() : node.get_element_name() + " " + node.get_data();
            path = path.isEmpty() ? step : step + "/" + path;
        }
        return path;
    }
}
