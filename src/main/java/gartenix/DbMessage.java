/*
 * Carries one database command: the parameter values and command name are fixed at construction,
 * and a processor later adds result sets, context entries, an error or a cannot-compile flag. Each
 * write method locks the message, and once setProcessingCompleted has run every later write throws
 * IllegalStateException. Completion wakes one thread waiting on the message's monitor, so a caller
 * can block until the results are ready. Only isProcessingCompleted reads under the lock.
 */
package gartenix;

import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

public final class DbMessage
{
    /**
     * Being transient, the command name is left out of Java serialization and of Gson's default
     * serialization.
     */
    public final transient String commandName;
    private final Map<String, Object> paramValuesMap;
    /**
     * Stays null until setResultSetsMap is called.
     */
    private Map<String, CachedRowSet> resultSetsMap;
    private Map<String, Object> contextMap;
    private transient boolean isProcessingDone;
    private String errorMessage;
    private Throwable throwable;
    private boolean cannotCompileCmd = false;

    public DbMessage(Map<String, Object> paramValuesMapIn, String commandNameIn, Map<String, Object> contextMapIn)
    {
        this.paramValuesMap = paramValuesMapIn;
        this.commandName = commandNameIn;
        // A null context becomes an empty map so that addContextEntry can always put into it. A
        // supplied map is stored as given, so entries added later also show up in the caller's
        // map.
        if (contextMapIn == null) {
          this.contextMap = new HashMap<String, Object>();
        } else {
          this.contextMap = contextMapIn;
        }
    }
        
    public Map<String, Object> getParamValuesMap()
    {
      return this.paramValuesMap;
    }
        
    public Map<String, CachedRowSet> getResultSetsMap()
    {
      return this.resultSetsMap;
    }
        
    public void setResultSetsMap(Map<String, CachedRowSet> resSetMap)
    {
        synchronized(this)
        {
            // Checked under the same lock as setProcessingCompleted, so a write cannot slip in
            // after completion.
            if (this.isProcessingDone) {
                throw new IllegalStateException("Write method called after message processing completed [.setProcessingCompleted()]");
            }
            if (resSetMap == null) {
                throw new IllegalArgumentException("Input parameter HashMap<String, CachedRowSet> resSetMap is null");
            }
            this.resultSetsMap = resSetMap;
        }
    }
        
    public Map<String, Object> getContextMap()
    {
      return this.contextMap;
    }
        
    public void addContextEntry(String fieldName, Object fieldValue)
    {
        synchronized(this)
        {
            if (this.isProcessingDone) {
                throw new IllegalStateException("Write method called after message processing completed [.setProcessingCompleted()]");
            }
            if (fieldName == null) {
                throw new IllegalArgumentException("Input parameter String fieldName is null");
            }
            // Null values are accepted, and an existing key is overwritten.
            this.contextMap.put(fieldName, fieldValue);
        }
    }
        
    public boolean isProcessingCompleted()
    {
      synchronized(this)
      {
        // Reading under the lock means a thread sees the flag once another thread has set it.
        return this.isProcessingDone;
      }
    }
        
    public void setProcessingCompleted()
    {
        synchronized(this)
        {
            // A second call throws, so completion is signalled exactly once.
            if (this.isProcessingDone) {
                throw new IllegalStateException("setProcessingCompleted() called after message processing completed [.setProcessingCompleted()]");
            }
            this.isProcessingDone = true;
            // Wakes at most one waiting thread. The flag set just before lets that thread tell
            // real completion from a spurious wakeup.
            this.notify();
        }
    }
        
    public String getErrorMessage()
    {
      return this.errorMessage;
    }
    
    public Throwable getThrowable()
    {
      return this.throwable;
    }
        
    public void setError(String errorMessageIn, Throwable throwableIn)
    {
        synchronized(this)
        {
            if (this.isProcessingDone) {
                throw new IllegalStateException("Write method called after message processing completed [.setProcessingCompleted()]");
            }
            if (errorMessageIn == null) {
                throw new IllegalArgumentException("Input parameter String errorMessageIn is null");
            }
            if (throwableIn == null) {
                throw new IllegalArgumentException("Input parameter Throwable throwableIn is null");
            }
            // Later calls before completion replace both values.
            this.errorMessage = errorMessageIn;
            this.throwable = throwableIn;
        }
    }
    
    public boolean cannotCompileCommand()
    {
      return this.cannotCompileCmd;
    }
    
    public void setCannotCompileCommand()
    {
      synchronized(this)
      {
        if (this.isProcessingDone) {
                throw new IllegalStateException("Write method called after message processing completed [.setProcessingCompleted()]");
        }
        // The flag can only be set, never cleared.
        this.cannotCompileCmd = true;
      }
    }
}
