// Example that does the host program's part, which can't be had here: it reads a PTF system file,
// calls the PLL plug-in on one module and prints what comes back.
// Usage: pll_host SYSTEM_FILE MODULE STEP...   where each STEP is "update" or "validate".
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import jptf.jptf_2;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;
import sopc_wizard.sopc_context;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_parser;
import velneren.PLL_module_validator;
import velneren.PLL_update_clock_source;

public class pll_host {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) fail("usage: pll_host SYSTEM_FILE MODULE STEP...");
        jptf_2 root = jptf_2.parse(Files.readString(Path.of(args[0])));
        sopc_system system = (sopc_system) root.get_child_by_path("SYSTEM");
        sopc_module module = system == null ? null : system.get_module_by_name(args[1]);
        if (module == null) fail("module " + args[1] + " is not in " + args[0]);

        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("update")) {
                PLL_update_clock_source function = new PLL_update_clock_source();
                sopc_context context = new sopc_context(module);
                context.set_context("SYSTEM", system);
                sopc_parser parser = new sopc_parser(context);
                function.initialize(parser, "update");
                System.out.println("update: " + function.evaluate(parser, new Object[0]));
            } else if (args[i].equals("validate")) {
                Vector messages = (Vector) new PLL_module_validator().validate_module(system, module);
                if (messages.isEmpty()) System.out.println("validate: no message");
                for (Object message : messages) {
                    System.out.println("validate: level " + ((sopc_message) message).get_level() + ": " + ((sopc_message) message).get_text());
                }
            } else {
                fail("unknown step " + args[i] + ": use update or validate");
            }
        }
        System.out.print(root);
    }

    private static void fail(String message) {
        System.err.println("error: " + message);
        System.exit(1);
    }
}
