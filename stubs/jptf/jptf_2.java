// Stand-in for the host program's PTF node: the host that loads the plug-in can't be had here.
// A node is a section "TYPE [name] { ... }" or an assignment "key = "value";".
package jptf;

import java.util.Vector;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class jptf_2 {
    /** A section's name, or an assignment's value. */
    public String m_data;
    /** A section's TYPE, or an assignment's key. */
    protected String m_type;
    protected boolean m_section;
    protected jptf_2 m_parent;
    protected Vector<jptf_2> m_children = new Vector<>();

    public jptf_2(String type, String data, boolean section) {
        m_type = type;
        m_data = data;
        m_section = section;
    }

    public String get_data() {
        return m_data;
    }

    /** The data of the child at path, or null. */
    public String get_data(String path) {
        jptf_2 child = get_child_by_path(path);
        return child == null ? null : child.m_data;
    }

    /** Each step names a child by its TYPE or key; a leading "/" starts at this node itself. */
    public jptf_2 get_child_by_path(String path) {
        jptf_2 node = this;
        for (String step : path.split("/")) {
            if (step.isEmpty()) continue;
            jptf_2 found = null;
            for (jptf_2 child : node.m_children) {
                if (step.equals(child.m_type)) {
                    found = child;
                    break;
                }
            }
            if (found == null) return null;
            node = found;
        }
        return node;
    }

    public int get_child_count() {
        return m_children.size();
    }

    public jptf_2 get_child(int i) {
        return m_children.get(i);
    }

    public String get_element_name() {
        return m_type;
    }

    public jptf_2 get_parent() {
        return m_parent;
    }

    public jptf_2 add_child(jptf_2 child) {
        child.m_parent = this;
        m_children.add(child);
        return child;
    }

    public void remove_child(jptf_2 child) {
        m_children.remove(child);
    }

    /** The child section of that TYPE, added when absent. */
    public jptf_2 get_section(String type) {
        jptf_2 child = get_child_by_path(type);
        return child != null ? child : add_child(new jptf_2(type, null, true));
    }

    /** Sets the assignment under key, adding it when absent. */
    public void set_assignment(String key, String value) {
        jptf_2 child = get_child_by_path(key);
        if (child == null) child = add_child(new jptf_2(key, null, false));
        child.m_data = value;
    }

    /** Reads a PTF text into a tree under a nameless root; SYSTEM and MODULE sections get their own classes. */
    public static jptf_2 parse(String text) {
        Vector<String> tokens = new Vector<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') i++;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) throw new IllegalArgumentException("unterminated string");
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if ("{}=;".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "{}=;\"#".indexOf(text.charAt(i)) < 0) i++;
                tokens.add(text.substring(start, i));
            }
        }
        jptf_2 root = new jptf_2(null, null, true);
        int[] at = {0};
        while (at[0] < tokens.size()) root.add_child(parse_node(tokens, at));
        return root;
    }

    private static jptf_2 parse_node(Vector<String> tokens, int[] at) {
        String type = next(tokens, at);
        String token = next(tokens, at);
        if (token.equals("=")) {
            jptf_2 node = new jptf_2(type, unquote(next(tokens, at)), false);
            expect(tokens, at, ";");
            return node;
        }
        String name = null;
        if (!token.equals("{")) {
            name = unquote(token);
            expect(tokens, at, "{");
        }
        jptf_2 node = "SYSTEM".equals(type) ? new sopc_system(name)
                : "MODULE".equals(type) ? new sopc_module(name) : new jptf_2(type, name, true);
        while (!"}".equals(peek(tokens, at))) node.add_child(parse_node(tokens, at));
        at[0]++;
        return node;
    }

    private static String peek(Vector<String> tokens, int[] at) {
        if (at[0] >= tokens.size()) throw new IllegalArgumentException("unexpected end of PTF text");
        return tokens.get(at[0]);
    }

    private static String next(Vector<String> tokens, int[] at) {
        String token = peek(tokens, at);
        at[0]++;
        return token;
    }

    private static void expect(Vector<String> tokens, int[] at, String wanted) {
        String token = next(tokens, at);
        if (!token.equals(wanted)) throw new IllegalArgumentException("expected " + wanted + " but found " + token);
    }

    private static String unquote(String token) {
        return token.startsWith("\"") ? token.substring(1, token.length() - 1) : token;
    }

    /** The tree in the PTF form it is read in. */
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (m_type == null) {
            for (jptf_2 child : m_children) child.print(out, "");
        } else {
            print(out, "");
        }
        return out.toString();
    }

    private void print(StringBuilder out, String indent) {
        if (!m_section) {
            out.append(indent).append(m_type).append(" = \"").append(m_data == null ? "" : m_data).append("\";\n");
            return;
        }
        out.append(indent).append(m_type);
        if (m_data != null) out.append(' ').append(m_data.matches("[^\\s{}=;\"#]+") ? m_data : "\"" + m_data + "\"");
        out.append("\n").append(indent).append("{\n");
        for (jptf_2 child : m_children) child.print(out, indent + "   ");
        out.append(indent).append("}\n");
    }
}
