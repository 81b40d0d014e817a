// Stand-in for the host program's validator interface: the host that loads the plug-in can't be had here.
package sopc_ptf;

public interface sopc_validator_interface {
    Object validate_module(sopc_system system, sopc_module module);
}
