/*
 * Response envelope for journal requests, serialized to JSON with the shared Gson instance; each
 * constructor fills one payload and sets success.
 */
package quareTia.journal;

import Sam.PosJournal;

import zenvifen.BaseElvis;

public class JournalRespMessage {
    public boolean success;
    public String error;
    public int[] journalIds;
    public PosJournal.PosJournalRecord journal;
    
    /**
     * Leaves success false and every payload null.
     */
    public JournalRespMessage() {
        
    }
    
    public JournalRespMessage(String _error) {
        success = false;
        error = _error;
    }
    
    public JournalRespMessage(int[] _journalIds) {
        success = true;
        journalIds = _journalIds;
    }
    
    public JournalRespMessage(PosJournal.PosJournalRecord _journal) {
        success = true;
        journal = _journal; 
    }
    
    public String toJson() {
        return BaseElvis.gson.toJson(this);
    }
}
