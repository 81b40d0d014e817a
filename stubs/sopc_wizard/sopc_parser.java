// Stand-in for the host program's wizard parser: the host that loads the plug-in can't be had here.
// It only hands its context to the functions it calls.
package sopc_wizard;

public class sopc_parser {
    private final sopc_context m_context;

    public sopc_parser(sopc_context context) {
        m_context = context;
    }

    public sopc_context get_context() {
        return m_context;
    }
}
