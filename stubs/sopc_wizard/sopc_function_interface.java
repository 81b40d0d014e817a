// Stand-in for the host program's wizard function interface: the host that loads the plug-in can't be had here.
package sopc_wizard;

public interface sopc_function_interface {
    void initialize(sopc_parser ps, String cmd);

    Object evaluate(sopc_parser ps, Object[] args) throws Exception;
}
