package velneren;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import jptf.jptf_2;

import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_context;
import sopc_wizard.sopc_function_interface;
import sopc_wizard.sopc_parser;
import sopc_wizard.sopc_wizard_2;

//////////////////////////////////////////////////////////////////////////////
/**
 * An update clock source function.
 * 
 * This function removes, adds, or updates the clock sources of a PLL module in the system.
 */
public class PLL_update_clock_source implements sopc_function_interface{

    /**
     * Three decimals in MHz keeps frequencies to a resolution of 1 kHz.
     */
    public static final int    AVALONPLL_FREQUENCY_PRECISION = 3;
    public static final String CLOCK_FREQUENCYUNIT_MHZ 	     = "MHz";
    public static final String CLOCK_FREQUENCYUNIT_HZ  	     = "Hz";

    
    public void initialize(sopc_parser ps, String cmd){
        // do nothing
    }

    /**
     * Returns null when the SYSTEM context is not an sopc_system. Otherwise returns the text
     * summary from update_pll_clocks.
     */
    public Object evaluate(sopc_parser ps, Object[] args) throws Exception{
        sopc_context  cxt = ps.get_context();
        jptf_2 ph  = cxt.get_context("SYSTEM");
        if (ph instanceof sopc_system) {
            sopc_system system = (sopc_system) ph;

            // remove, add and update the clock sources of the module in the system
            return update_pll_clocks(system, get_module(system, cxt));
        }
        return null;
    }

    /**
     * Get Map containing clock source names from the customtag 
     * @param module
     * @return TreeMap of format clock name in system ( key ) and clock freq ( value )
     */
    private Map get_module_clocks(sopc_module module) {
        jptf_2 jptfClockTag = module.get_child_by_path("/WIZARD_SCRIPT_ARGUMENTS/CLOCK_SOURCES");
        // TreeMap keeps clock names sorted, so adds, updates and their report lists follow name
        // order. A repeated clock name keeps the last frequency.
        Map mClockTagEntries = new TreeMap();
        String sModule = module.m_data.toString();
        if (jptfClockTag != null){
            int iClockCount = jptfClockTag.get_child_count();
            for (int i = 0; i < iClockCount; i++){
                jptf_2 jptfClocks = (jptf_2)jptfClockTag.get_child(i);
                String key = PLL_module_validator.to_clock_name_in_system(jptfClocks.get_data(), sModule);
                // Frequencies are stored in Hz, after truncation to 1 kHz.
                String data = PLL_update_clock_source.changeFrequencyPrecision(jptfClocks.get_data("clock_freq"), CLOCK_FREQUENCYUNIT_HZ);   
                mClockTagEntries.put(key, data);
            }
        }
        return mClockTagEntries;
    }
    
    /**
     * Delete a clock in the system
     * @param system
     * @param clkName
     */
    private void do_delete_sopc_pll_clock(sopc_system system, String clkName) {
        if ((system != null) && system.get_clock(clkName) != null) {
            system.delete_clock(clkName);
        }
    }

    /**
     * Removes owned clock sources missing from the tag, then updates or adds each tag clock, then adds a
     * derived clock for each tag clock not yet used as a source. Returns a summary such as "clock
     * source removed: pll_c2; clock sources added: pll_c0,pll_c1", with system clocks after
     * "<br>". The summary is empty when nothing changed.
     */
    private String update_pll_clocks (sopc_system system, sopc_module module)
    {
        StringBuffer sbOut = new StringBuffer("");
        
        Vector vClocksInSystem = get_system_clocks(system, module);
        
        Map  mClocksInTag   = get_module_clocks(module);
        int iRemoved = 0;
        int iUpdated = 0;
        int iAdded   = 0;
        int iSysAdded = 0;
        
        StringBuffer sbRemovedClks = new StringBuffer("");
        StringBuffer sbUpdatedClks = new StringBuffer("");
        StringBuffer sbAddedClks = new StringBuffer("");
        StringBuffer sbSysAddedClks = new StringBuffer("");
        
        // Remove clocks in the system that is not in the customtag
        for (Iterator it = vClocksInSystem.iterator(); it.hasNext(); ) {
            String sSystemClockKey = (String) it.next();

            if (!mClocksInTag.containsKey(sSystemClockKey)){
                // Remove Clocks
                do_delete_sopc_pll_clock(system, sSystemClockKey);
                iRemoved++;
                // Puts a comma before every entry but the first.
                if (iRemoved > 1) sbRemovedClks.append(",");
                sbRemovedClks.append(sSystemClockKey);
            }
        }
        
        // Update clocks in the system, if it clock in the tag is already in clock in system
        // else if clock in tag is not in the system, then add it
        for (Iterator it = mClocksInTag.keySet().iterator(); it.hasNext(); ) {
            String sCustomTagClockKey = (String) it.next();
            String sData   = (String) mClocksInTag.get(sCustomTagClockKey);
            // For "pll_c0" in module "pll" the display name is "c0 from pll".
            String sDisplayName = PLL_module_validator.to_display_name_in_system(sCustomTagClockKey, module.m_data);
            
            if (vClocksInSystem.contains(sCustomTagClockKey)){
                // Update the clocks in the system
                do_update_sopc_pll_clock(system, sCustomTagClockKey, sData, sDisplayName);
                iUpdated++;
                if (iUpdated > 1 ) sbUpdatedClks.append(",");
                sbUpdatedClks.append(sCustomTagClockKey);
            } else {
                // add clocks into the system 
                do_add_sopc_pll_clock(system, sCustomTagClockKey, sData, module.m_data, sDisplayName);
                iAdded++;                
                if (iAdded > 1 ) sbAddedClks.append(",");
                sbAddedClks.append(sCustomTagClockKey);
            }
            
            // Runs for every tag clock, whether it was just added or updated.
            String sSysClock = do_addSystemClock(system, sCustomTagClockKey, sData, module.m_data);    
            if (sSysClock != null && !"".equals(sSysClock)) {
                iSysAdded++;               
                if (iSysAdded > 1 ) sbSysAddedClks.append(",");
                sbSysAddedClks.append(sSysClock);                
            }
        }
        
        if (iRemoved > 0) {
            if (iRemoved > 1) sbOut.append("clock sources removed: ");
            else sbOut.append("clock source removed: ");
            sbOut.append(sbRemovedClks);
        } 
        
        if (iAdded > 0) {
            // "; " goes only between sections that are present.
            if (iRemoved > 0) sbOut.append("; ");
            if (iAdded > 1) sbOut.append("clock sources added: ");
            else sbOut.append("clock source added: ");
            sbOut.append(sbAddedClks);
        }

        if (iUpdated > 0) {
            if (iRemoved > 0 || iAdded > 0) sbOut.append("; ");
            if (iUpdated > 1) sbOut.append("clock sources updated: ");
            else sbOut.append("clock source updated: ");
            sbOut.append(sbUpdatedClks);
        }        
        
        
        if (iSysAdded > 0) {
            if (iRemoved > 0 || iAdded > 0 || iUpdated > 0) sbOut.append("<br>");
            if (iSysAdded > 1) sbOut.append("system clocks added: ");
            else sbOut.append("system clock added: ");
            sbOut.append(sbSysAddedClks);
        }        

        return sbOut.toString();
    }
    
    /**
     * Returns null when a non-source clock already uses sKey as its source. Otherwise adds a clock
     * with that source, owner and frequency, and returns the new clock's user name.
     */
    private String do_addSystemClock(sopc_system system, String sKey, String sData, String modulename){
        Vector vClocks = getVSystemNonSourceClocks(system);
        if (vClocks.contains(sKey))
            return null;

        sopc_clock vClock = system.add_clock();
        vClock.set_clock_source(sKey);
    	vClock.setClockSourceModuleName(modulename);
        vClock.set_freq(sData);
        
        return vClock.get_user_name();        
    }

    private Vector vSourceClocksUsedInSystem = null;
    private Vector getVSystemNonSourceClocks(sopc_system system) {
    	// The list is built on first use and rebuilt only when it is empty. Clocks added by
    	// do_addSystemClock are not put into it.
    	if (vSourceClocksUsedInSystem == null || vSourceClocksUsedInSystem.isEmpty()) {
    	    sopc_clock[] aclocks = system.get_clocks();
        	vSourceClocksUsedInSystem = new Vector();
	        // iterate through the clock array to retrieve only non-source clock
    	    for (int i = 0; i < aclocks.length ; i++) {
		        sopc_clock voClock = aclocks[i];
		        // Records only non-source clocks with a non-empty source, by source name.
		        if (!voClock.isClockSource() && voClock.get_clock_source() != null && !"".equals(voClock.get_clock_source()))
    			    vSourceClocksUsedInSystem.add(voClock.get_clock_source());
	        }
    	}
        return vSourceClocksUsedInSystem;
    }
    
    /**
     * Added a clock to clock source list in the system 
     * @param system
     * @param sKey
     * @param sData
     * @param modulename
     * @param sDisplayName
     */
    private void do_add_sopc_pll_clock(sopc_system system, String sKey, String sData, String modulename, String sDisplayName){
        if (system != null && sKey != null && sData != null) {
            sopc_clock vClock = system.add_clock_source(sKey, sData);
            vClock.setDisplayName(sDisplayName);
        }  
    }

    /**
     * Update the clock freq and display name in the system 
     * @param system    
     * @param sClockKey Clock name
     * @param sData     New Clock Freq
     * @param sDisplayName 
     */
    private void do_update_sopc_pll_clock(sopc_system system, String sClockKey, String sData, String sDisplayName){
        if (system != null && (system.get_clock(sClockKey) != null) && sClockKey != null && sData != null) {
            sopc_clock vClock = system.get_clock(sClockKey);
            system.set_clock_freq(sClockKey, sData);
            vClock.setDisplayName(sDisplayName);
        }  
    }
    
    /**
     * @param system
     * @param module
     * @return Vector containing all the PLL related clock sources in the system
     */
    private Vector get_system_clocks(sopc_system system, sopc_module module){
        sopc_clock[] aclocks = system.get_clocks();

        // collect the names of the clock sources owned by the module; the system clocks derived
        // from them are owned too, but are no clock sources
        Vector vClocks = new Vector();
        if (aclocks != null) {
            for (int i = 0; i < aclocks.length; i++) {
                sopc_clock vClock = aclocks[i];
                if (vClock.isClockSource() && is_clockOwnedByModule(vClock, module)) {
                	vClocks.add(vClock.get_user_name());
                }
            }
        }
    	return vClocks;
    }

    /**
     * A set owner name decides by exact match with module.m_data. Otherwise the clock name minus
     * its last three characters must equal the module name, ignoring case: "pll_c0" belongs to
     * "pll". Names shorter than four characters, and any exception, give false.
     */
    private boolean is_clockOwnedByModule(sopc_clock clock, sopc_module  module){
    	    	
        try {
            // check the source clock module name.
            //if not null then we do the check, otherwise we compare the clock name with the module name
            if (null != clock.getClockSourceModuleName()){
                if (clock.getClockSourceModuleName().equals(module.m_data)){
                    return true;
                } else {
                    return false;
                }
            }   
               
            String sClockName = clock.get_user_name();
            if (sClockName == null || sClockName.length() < 4) {
                return false;
            }
            
            if (!(sClockName.substring(0, sClockName.length() - 3)).equalsIgnoreCase(module.m_data)) {
                return false;
            }
        } catch(Exception e){
            return false;
        }
        
        return true;
    }
		
    	
	/**
	 * With a unit other than MHz, sFreq goes through convert_freq to MHz, is truncated, then
	 * scaled back by 10^6. So 50.0004 MHz truncates to 50.000 and comes back as 50000000. With MHz
	 * only the truncation applies. Non-numeric input returns whatever sFreq held when parsing
	 * failed.
	 */
	public static String changeFrequencyPrecision (String sFreq, String sUnit){
	    try {
	        
	        if (!CLOCK_FREQUENCYUNIT_MHZ.equals(sUnit))	    
	            sFreq = sopc_clock.convert_freq(CLOCK_FREQUENCYUNIT_MHZ, sFreq);
	        
	        // Change precision of the frequency
		    sFreq = (new BigDecimal(sFreq)).setScale(AVALONPLL_FREQUENCY_PRECISION, BigDecimal.ROUND_DOWN).toString();

		    if (!CLOCK_FREQUENCYUNIT_MHZ.equals(sUnit)){
			    Double d = new Double(sFreq);
			    // rint drops the floating-point error left by the multiplication before
			    // formatting.
			    d = new Double(StrictMath.rint((d.doubleValue()*1000000)));
			    sFreq = sopc_wizard_2.double_to_string(d);
			}	

	    } catch (NumberFormatException nfe) {
		}	
	    return sFreq;
	}

    private sopc_module get_module(sopc_system system, sopc_context cxt){
        String sbasepath = cxt.get_base_path();
        // The module name is the text after the last space of the base path. With no space the
        // whole path is used.
        return system.get_module_by_name(sbasepath.substring(sbasepath.lastIndexOf(' ') + 1));
    }
}
