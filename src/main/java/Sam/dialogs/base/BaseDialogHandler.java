/*
 * Common base for dialog handlers that tracks, per dialog ID, how many dialogs are open and logs
 * the table after every change. Subclasses send the real open and close messages and call addCount
 * and removeCount, and closeAll depends on an overriding close to drain the counts.
 */
package Sam.dialogs.base;

import zenvifen.BaseElvis;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseDialogHandler 
{
    /**
     * Subclasses declare fields with these same names, which hide rather than replace them, so
     * code typed as BaseDialogHandler still reads "NONE".
     */
    public String OPEN_COMMAND    = "NONE";
    public String UPDATE_COMMAND  = "NONE";
    public String CLOSE_COMMAND   = "NONE";	
    private HashMap<String, Integer> _count = new HashMap<>();

    
    // ===========================================================================
    // Constructor
    // ===========================================================================
    public BaseDialogHandler ()
    {
    }
    // ===========================================================================
    
    
    // ===========================================================================
    // Count Management
    // ===========================================================================
    public void addCount (String _dialogID)
    {
    	try
    	{
    		// A null ID is counted under "UNKNOWN_ID", so all unnamed dialogs share one counter.
    		String _countKey = _dialogID != null ? _dialogID : "UNKNOWN_ID";
    		
    		if (_count.containsKey (_countKey))
    			_count.put (_countKey, _count.get (_countKey) + 1);
    		else
    			_count.put (_countKey, 1);
    		
    		this.logOpenDialogs();
    	}
    	catch (Exception _e)
    	{
    	}
    }
    
    public void removeCount (String _dialogID)
    {
    	try
    	{
    		String _countKey = _dialogID != null ? _dialogID : "UNKNOWN_ID";
    		
    		// For an ID never counted, get returns null and unboxing throws; the empty catch
    		// swallows it, so nothing changes and no log is written.
    		if (_count.containsKey (_countKey))
    			_count.put (_countKey, _count.get (_countKey) - 1);
    		
    		if (_count.get (_countKey) <= 0)
    			_count.remove(_countKey);
    		
    		this.logOpenDialogs();
    	}
    	catch (Exception _e)
    	{
    	}
    }
    
    /**
     * open, update and close do nothing here, so closeAll on a handler that does not override
     * close loops without effect.
     */
    public void open (String _dialogID, Object _parms)
    {
    }
    
    public void update (String _dialogID, Object _parms)
    {
    }
    
    public void close (String _dialogID)
    {
    }
    
    public void closeAll()
    {
    	// iterate over a copy: close() may remove entries from the map
    	for (String key : new ArrayList<>(_count.keySet()))
    	{
    		// Maps the shared key back to null so close receives the same ID that addCount was
    		// given.
    		String _dialogID = "UNKNOWN_ID".equals (key) ? null : key;
    		// The count is read once before looping, e.g. key "A" holding 2 yields two close("A")
    		// calls even as each call lowers the stored count.
    		Integer _open = _count.get (key);
    		for (int i = 0; _open != null && i < _open; i++)
    			close (_dialogID);
    	}
    }
    
    private void logOpenDialogs()
    {
    	try
    	{
	    	BaseElvis.logger.info("[" + this.getClass().getSimpleName() + "] Open Dialogs: ");
	    	for (String key : _count.keySet())
	        	BaseElvis.logger.info("[" + this.getClass().getSimpleName() + "]   " + key + ": " + _count.get (key));
    	}
    	catch (Exception _e)
    	{
    	}
    }
	// ===========================================================================
}
