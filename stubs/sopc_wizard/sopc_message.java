// Stand-in for the host program's validation message: the host that loads the plug-in can't be had here.
package sopc_wizard;

public class sopc_message {
    private final int m_level;
    private final String m_text;

    public sopc_message(int level, String text) {
        m_level = level;
        m_text = text;
    }

    public int get_level() {
        return m_level;
    }

    public String get_text() {
        return m_text;
    }
}
