package jhim;

/**
 * Bit flags for printer status; a status value can combine several of them with OR.
 */
public interface JhimConstants {
		/** Printer status: cover is open */                      
	public static final int PRT_STAT_COVEROPEN    =  0x00000001; 
		/** Printer status: receipt paper is low */                      
	public static final int PRT_STAT_RECLOW       =  0x00000002;
		/** Printer status: receipt paper is out */
	public static final int PRT_STAT_RECEMPTY     =  0x00000004;                       
		/** Printer status: journal paper is low */                      
	public static final int PRT_STAT_JRNLOW       =  0x00000008;
		/** Printer status: journal paper is out */
	public static final int PRT_STAT_JRNEMPTY     =  0x00000010;                       
		/** Printer status: slip near end is low */                    
	public static final int PRT_STAT_SLPLOW       =  0x00000020;                       
    	/** Printer status: slip is out */                        
	public static final int PRT_STAT_SLPEMPTY     =  0x00000040;                       
		/** Printer status: printer is idle */                    
	public static final int PRT_STAT_IDLE         =  0x00000080;
    	/** Printer status: printer in training mode  */                        
	public static final int PRT_TRAINING_ON       =  0x00000100;                       
		/** Printer status: fiscal day is open */                        
	public static final int PRT_FDAY_OPEN	  =  0x40000000;                       
		/** Printer status: printer status is enabled */                        
	public static final int PRT_STAT_ENABLED	  =  ((int)(0x80000000 & 0xffffffffL));                       
	
}
