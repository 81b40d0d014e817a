/*
 * Tests the PLL update function, which adds a clock source for each CLOCK_SOURCE of the module and
 * reports its changes as one summary string. Each case parses a system through the validator
 * test's helper, runs evaluate with the PLL module as the context node, and then inspects the
 * system's clocks.
 */
package velneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_system;
import sopc_wizard.sopc_context;
import sopc_wizard.sopc_parser;

class PLL_update_clock_sourceTest {
    /**
     * The SYSTEM entry is left out when withSystem is false. evaluate is called with no arguments
     * and without initialize.
     */
    private static Object evaluate(sopc_system system, boolean withSystem) throws Exception {
        sopc_context context = new sopc_context(system.get_module_by_name("pll"));
        if (withSystem) context.set_context("SYSTEM", system);
        return new PLL_update_clock_source().evaluate(new sopc_parser(context), new Object[0]);
    }

    @Test
    void adds_the_clock_sources_and_a_system_clock_for_each() throws Exception {
        // c1 comes before c0 in the text, yet the summary lists pll_c0 first.
        sopc_system system = PLL_module_validatorTest.system("""
            SYSTEM s {
              WIZARD_SCRIPT_ARGUMENTS { CLOCKS { CLOCK clk { frequency = "50000000"; source = "External"; } } }
              MODULE pll { WIZARD_SCRIPT_ARGUMENTS { CLOCK_SOURCES {
                CLOCK_SOURCE c1 { clock_freq = "25000000"; } CLOCK_SOURCE c0 { clock_freq = "100000400"; } } } }
            }""");
        // The stub names each new system clock clk_n, using the first n that is free. clk_1 goes
        // to pll_c0, clk_2 to pll_c1.
        assertEquals("clock sources added: pll_c0,pll_c1<br>system clocks added: clk_1,clk_2", evaluate(system, true));

        sopc_clock c0 = system.get_clock("pll_c0");
        assertTrue(c0.isClockSource());
        // 100000400 Hz is stored truncated to 1 kHz.
        assertEquals("100000000", c0.get_freq("Hz"));
        assertEquals("c0 from pll", c0.getDisplayName());
        sopc_clock clk_1 = system.get_clock("clk_1");
        assertEquals("pll_c0", clk_1.get_clock_source());
        assertEquals("pll", clk_1.getClockSourceModuleName());
        // The system clock takes its source's frequency, and the PLL becomes its owner.
        assertEquals("100000000", clk_1.get_freq("Hz"));

        // updated again, the system clocks owned by the PLL are kept as they are
        clk_1.setDisplayName("fast");
        // A second run on the same system only updates its sources and adds no system clock.
        assertEquals("clock sources updated: pll_c0,pll_c1", evaluate(system, true));
        assertEquals("fast", system.get_clock("clk_1").getDisplayName());
    }

    @Test
    void summary_lists_removed_added_updated_and_system_clocks() throws Exception {
        // pll_c0 is owned by its owner name, pll_c2 by its name alone; ext_clk already uses pll_c0
        sopc_system system = PLL_module_validatorTest.system("""
            SYSTEM s {
              WIZARD_SCRIPT_ARGUMENTS { CLOCKS {
                CLOCK pll_c0 { is_clock_source = "1"; frequency = "1000"; owner_module = "pll"; }
                CLOCK pll_c2 { is_clock_source = "1"; frequency = "1000"; }
                CLOCK ext_clk { source = "pll_c0"; } } }
              MODULE pll { WIZARD_SCRIPT_ARGUMENTS { CLOCK_SOURCES {
                CLOCK_SOURCE c0 { clock_freq = "100000000"; } CLOCK_SOURCE c1 { clock_freq = "25000000"; } } } }
            }""");
        // pll_c2 has the module's prefix but no matching CLOCK_SOURCE, so it is removed. The
        // summary reads removed, added, updated, then system clocks, and a word is singular for
        // one name. Only pll_c1 gets a system clock, as ext_clk already uses pll_c0.
        assertEquals("clock source removed: pll_c2; clock source added: pll_c1; clock source updated: pll_c0"
                + "<br>system clock added: clk_1", evaluate(system, true));
        assertNull(system.get_clock("pll_c2"));
        assertEquals("100000000", system.get_clock("pll_c0").get_freq("Hz"));
        // Besides its frequency, the kept pll_c0 gets a display name it lacked.
        assertEquals("c0 from pll", system.get_clock("pll_c0").getDisplayName());
        assertEquals("pll_c1", system.get_clock("clk_1").get_clock_source());
    }

    @Test
    void no_system_in_the_context_gives_null() throws Exception {
        // Without a SYSTEM in the context, evaluate gives null rather than a summary.
        assertNull(evaluate(PLL_module_validatorTest.system(PLL_module_validatorTest.SYSTEM), false));
    }
}
