/*
 * Tests the PLL validator on systems parsed from PTF text. Each case edits the SYSTEM text by
 * string replacement and parses it into the stub tree. It then runs validate_module on one module
 * and either compares the message texts or reads the tree back to see what validation changed.
 * Stub clocks and modules are views of that tree, so renames and cleared settings show up in later
 * lookups on the same system object. The system helper is also used by the update test.
 */
package velneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jptf.jptf_2;
import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_system;
import sopc_wizard.sopc_message;

class PLL_module_validatorTest {
    /** A PLL "pll" clocked by a 50 MHz external clock, as the update and a validation leave it. */
    static final String SYSTEM = """
        SYSTEM s {
          WIZARD_SCRIPT_ARGUMENTS { device_family_id = "CYCLONEII";
            CLOCKS {
              CLOCK clk { frequency = "50000000"; source = "External"; }
              CLOCK pll_c0 { is_clock_source = "1"; frequency = "100000000"; display_name = "c0 from pll"; owner_module = "pll"; }
              CLOCK pll_e0 { is_clock_source = "1"; frequency = "25000000"; display_name = "e0 from pll"; owner_module = "pll"; }
              CLOCK clk_1 { source = "pll_e0"; owner_module = "pll"; frequency = "25000000"; } } }
          MODULE pll {
            SYSTEM_BUILDER_INFO { Clock_Source = "clk"; }
            WIZARD_SCRIPT_ARGUMENTS {
              CLOCK_SOURCES { CLOCK_SOURCE c0 { clock_freq = "100000000"; } CLOCK_SOURCE e0 { clock_freq = "25000000"; } }
              CLOCK_INFO { CLOCK { clock_freq = "50000000"; } }
              CNX_INFO { CONSTANT { STRING { INTENDED_DEVICE_FAMILY = "Cyclone II"; } } } } }
          MODULE cpu { SYSTEM_BUILDER_INFO { Clock_Source = "clk"; } }
        }""";

    /**
     * The stub parser builds SYSTEM sections as sopc_system, so the cast holds; text with no
     * SYSTEM section gives null here.
     */
    static sopc_system system(String ptf) {
        return (sopc_system) jptf_2.parse(ptf).get_child_by_path("SYSTEM");
    }

    private static List<String> validate(sopc_system system, String module) {
        // validate_module returns a plain Object, which is cast to a raw Vector.
        Vector messages = (Vector) new PLL_module_validator().validate_module(system, system.get_module_by_name(module));
        // Only each message's text is kept, in order, so assertions check exact wording, including
        // its doubled spaces, but never the message level.
        return ((List<Object>) messages).stream().map(m -> ((sopc_message) m).get_text()).collect(Collectors.toList());
    }

    private static List<String> validate(String ptf) {
        return validate(system(ptf), "pll");
    }

    /**
     * Reads an assignment straight from a CLOCK section, for keys such as read_only that
     * sopc_clock can set but not read; gives null when no clock has that name.
     */
    private static String clock_value(sopc_system system, String clock, String key) {
        jptf_2 clocks = system.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/CLOCKS");
        for (int i = 0; i < clocks.get_child_count(); i++) {
            if (clock.equals(clocks.get_child(i).get_data())) return clocks.get_child(i).get_data(key);
        }
        return null;
    }

    @Test
    void a_valid_pll_gives_no_message() {
        // The inclock of 50 MHz matches clk, the family CYCLONEII suits Cyclone II, and no module
        // is clocked from a PLL output.
        assertEquals(List.of(), validate(SYSTEM));
    }

    @Test
    void clocks_left_to_a_gone_module_are_renamed_and_registered() {
        // With the module renamed, pll_c0 and pll_e0 are owned by a module name that no longer
        // exists in the system.
        sopc_system system = system(SYSTEM.replace("MODULE pll {", "MODULE pll_b {"));
        assertEquals(List.of(), validate(system, "pll_b"));

        // pll_c0 becomes pll_b_c0, and its display name, owner and read_only flag are rewritten
        // for the new module.
        assertNull(system.get_clock("pll_c0"));
        sopc_clock c0 = system.get_clock("pll_b_c0");
        assertEquals("c0 from pll_b", c0.getDisplayName());
        assertEquals("pll_b", c0.getClockSourceModuleName());
        assertEquals("1", clock_value(system, "pll_b_c0", "read_only"));
        assertEquals("e0 from pll_b", system.get_clock("pll_b_e0").getDisplayName());
        // clk_1 holds no clock source name: it keeps its name and owner, and follows its source
        sopc_clock clk_1 = system.get_clock("clk_1");
        assertEquals("pll_b_e0", clk_1.get_clock_source());
        assertEquals("pll", clk_1.getClockSourceModuleName());
    }

    @Test
    void nothing_is_renamed_while_a_clock_source_of_the_pll_is_in_the_system() {
        // gone_c0 is owned by a missing module, but the PLL's own pll_c0 and pll_e0 are still
        // present, so neither clock may be renamed.
        sopc_system system = system(SYSTEM.replace("CLOCK clk {", "CLOCK gone_c0 { owner_module = \"gone\"; } CLOCK clk {"));
        // The messages are ignored; only the owners left in the tree are checked.
        validate(system, "pll");
        assertEquals("gone", system.get_clock("gone_c0").getClockSourceModuleName());
        assertEquals("pll", system.get_clock("pll_c0").getClockSourceModuleName());
    }

    @Test
    void inclock_frequency_is_compared_to_1_kHz() {
        // Both frequencies are shown in MHz to three decimals, so 1 kHz is the finest difference
        // that counts.
        assertEquals(List.of("<b>pll:</b> Clock <b>clk</b> of frequency <b>50.000 MHz</b> driving the PLL module conflicts with "
                + " the PLL inclock of frequency <b>60.000 MHz</b>. Please change the assigned clock or reparameterize PLL <b>pll</b>."),
                validate(SYSTEM.replace("clock_freq = \"50000000\"", "clock_freq = \"60000000\"")));
        // 50.0004 MHz and 50.0001 MHz both truncate to 50.000
        assertEquals(List.of(), validate(SYSTEM.replace("clock_freq = \"50000000\"", "clock_freq = \"50000400\"")
                .replace("frequency = \"50000000\"", "frequency = \"50000100\"")));
        // a non-numeric inclock frequency is a conflict
        assertEquals(List.of("<b>pll:</b> Clock <b>clk</b> of frequency <b>50 MHz</b> driving the PLL module conflicts with "
                + " the PLL inclock of frequency <b> MHz</b>. Please change the assigned clock or reparameterize PLL <b>pll</b>."),
                validate(SYSTEM.replace("clock_freq = \"50000000\"", "clock_freq = \"fast\"")));
    }

    @Test
    void device_family_must_match_a_listed_system_family() {
        // The system family STRATIX is shown as Stratix in the message.
        assertEquals(List.of("<b>pll:</b> Targetted System Device Family <b>Stratix</b>  mismatches device family <b>Cyclone II</b>"
                + " for PLL <b>pll</b>. Please reparameterize PLL <b>pll</b>."),
                validate(SYSTEM.replace("CYCLONEII", "STRATIX")));
        // A MAXII system passes with a Cyclone II PLL, so the check is not a plain comparison of
        // the two family names.
        assertEquals(List.of(), validate(SYSTEM.replace("CYCLONEII", "MAXII")));
    }

    @Test
    void a_module_clocked_by_a_pll_output_is_reported() {
        // cpu is clocked by clk_1, which is derived from pll_e0; the message names the source by
        // its display name and the derived clock by its name.
        assertEquals(List.of("<b>pll:</b> Clock source  <b>e0 from pll</b> cannot be used as a clock source to internal logic. "
                + " Please select a valid clock source for clock <b>clk_1</b>."),
                validate(SYSTEM.replace("MODULE cpu { SYSTEM_BUILDER_INFO { Clock_Source = \"clk\"", "MODULE cpu { SYSTEM_BUILDER_INFO { Clock_Source = \"clk_1\"")));
    }

    @Test
    void a_pll_driven_by_its_own_clock_is_reported_and_loses_its_clock() {
        // replaceFirst changes only the pll module's Clock_Source, because MODULE pll comes before
        // MODULE cpu in the text.
        sopc_system system = system(SYSTEM.replaceFirst("Clock_Source = \"clk\"", "Clock_Source = \"pll_c0\""));
        List<String> messages = validate(system, "pll");
        // Two messages arrive, but only the second is checked. Validation also clears the PLL's
        // input clock to an empty string.
        assertEquals(2, messages.size());
        assertEquals("<b>pll:</b> Has invalid clock  <b>pll_c0</b> as the module input clock.", messages.get(1));
        assertEquals("", system.get_module_by_name("pll").get_clock_source());
    }

    @Test
    void a_missing_input_clock_is_reported() {
        // replaceFirst again targets only the pll module, so cpu stays on clk.
        assertEquals(List.of("<b>pll:</b> Requires clock   <b>nope</b> is not found in the system."),
                validate(SYSTEM.replaceFirst("Clock_Source = \"clk\"", "Clock_Source = \"nope\"")));
    }

    @Test
    void public_helpers() {
        // A clock name is the module name, then "_", then the source name; the display name strips
        // that prefix back off.
        assertEquals("pll_c0", PLL_module_validator.to_clock_name_in_system("c0", "pll"));
        assertEquals("c0 from pll", PLL_module_validator.to_display_name_in_system("pll_c0", "pll"));
        // The frequency is truncated to 1 kHz in either unit: 50000400 Hz gives 50000000, and
        // 50.0004 MHz gives 50.000. Text that is not a number comes back unchanged.
        assertEquals("50000000", PLL_update_clock_source.changeFrequencyPrecision("50000400", "Hz"));
        assertEquals("50.000", PLL_update_clock_source.changeFrequencyPrecision("50.0004", "MHz"));
        assertEquals("fast", PLL_update_clock_source.changeFrequencyPrecision("fast", "Hz"));
    }
}
