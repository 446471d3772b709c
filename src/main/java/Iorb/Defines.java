/*
 * Holds the shared integer and string codes of the point-of-sale program: numbered commands,
 * device kinds, transaction and item types, reward identifiers, tender names, error codes, units
 * and rounding settings. There is no behaviour here. Every field is an implicitly public static
 * final constant of an interface, so a class can read it as Defines.NAME or, by implementing the
 * interface, by its bare name. Each is a compile-time constant that the Java compiler copies into
 * every class using it, so a changed value reaches only classes recompiled afterwards. Several
 * groups reuse the same numbers or strings, so a value is meaningful only together with the field
 * it travels in.
 */
package Iorb;

/******************************************************************************************/
/**
 * This interface contains all the values needed to define every POS internal
 * or external commands
 */
/******************************************************************************************/

public interface Defines {
	///////////////////////////////////////////////////////////////////////////////////////////
	// CMD_INTEGER
	///////////////////////////////////////////////////////////////////////////////////////////
	public final static int CMD_KEEPALIVE                 = -1    ;
	/**
	 * Command codes from here run from 1 to 28. CMD_KEEPALIVE just above is the only negative
	 * command code in this interface, so a test such as code > 0 separates it from every other
	 * CMD_ value. Across the whole interface no two CMD_ or CMD_CM_ ints share a value, so a new
	 * command must take a number still free.
	 */
	public final static int CMD_PACE                      = 1     ;
	public final static int CMD_LOG_REQUEST               = 2     ;
	public final static int CMD_LOCAL_DB_UPADTE_BY_RECORD = 3     ;
	public final static int CMD_LOCAL_DB_UPADTE_BY_FILE   = 4     ;
	public final static int CMD_FILE_UPLOAD               = 5     ;
	public final static int CMD_FILE_DOWNLOAD             = 6     ;
	public final static int CMD_CHECK_SW_VERSION          = 7     ;
	public final static int CMD_TLOG_OFFSET               = 8     ;
	public final static int CMD_CHAT                      = 9     ;
	/**
	 * The value jumps from 10 to 12 here, so 11 is not assigned to any command.
	 */
	public final static int CMD_SERVER_FILE_SYNC         = 10     ;
	public final static int CMD_PULL_FILE                = 12     ;
	public final static int CMD_PUSH_FILE                = 13     ;
	public final static int CMD_SWDB_UPDATE              = 14     ;
	public final static int CMD_DOWNLOAD_FILE            = 15     ;
	public final static int CMD_REFUND_LOOKUP            = 16     ;
	public final static int CMD_LOYALTY_LOOKUP           = 17     ;
	public final static int CMD_INDUSTRY_VOUCHER_LOOKUP  = 18     ;          
	public final static int CMD_INDUSTRY_VOUCHER_CREATE  = 19     ;
	public final static int CMD_INDUSTRY_VOUCHER_REDIM   = 20     ;
	public final static int CMD_INDUSTRY_VOUCHER_UPDATE  = 21     ;
	public final static int CMD_RUN                      = 22     ;
	/**
	 * The value jumps from 22 to 24 here, so 23 is not assigned to any command.
	 */
	public final static int CMD_JHIMCONFIG               = 24     ;
	public final static int CMD_RTUNNEL_OPEN             = 25     ;
	public final static int CMD_RTUNNEL_CLOSE            = 26     ;
	public final static int CMD_SET_OFFSET               = 27     ;
	public final static int CMD_TIMESYNC                 = 28     ;
	
	public final static int CMD_SQLITE_PLU               = 100    ;
	// RDB logs
	public final static int CMD_RDB_LOG                  = 200    ;
	/**
	 * The 200–210 range mixes log codes with CMD_RESTART 203 and CMD_KILL 204, so a range test
	 * such as 200 <= code && code <= 210 would not select only the RDB log commands.
	 */
	public final static int CMD_RDB_LOG_ITEM             = 201    ;
	public final static int CMD_RDB_LOG_DISC             = 202    ;
	public final static int CMD_RESTART                  = 203    ;
	public final static int CMD_KILL                     = 204    ;
	public final static int CMD_RDB_LOG_TENDER           = 205    ;
	public final static int CMD_RDB_CUST_ACCOUNT         = 206    ;
	public final static int CMD_RDB_LOG_ALERT            = 207    ;
	public final static int CMD_RDB_LOG_VOUCHER          = 208    ;
	public final static int CMD_RDB_LOG_REF_ITEM         = 209    ;
	public final static int CMD_RDB_LOG_RESUMED          = 210    ;
	
	/**
	 * These two codes, 220 and 221, form their own pair between the 200 block and the 300 block.
	 */
	public final static int CMD_DBOFFLOG_LOG_REQUEST     = 220    ;
	public final static int CMD_SET_DBOFFLOG_OFFSET      = 221    ;
	
	public final static int CMD_CASH_MOBILE              = 300    ;
	/**
	 * This is a String tender-type name of the same kind as the TND_TYPE_ block further down, not
	 * a command number. It is declared among the int codes, but it never mixes with them in a
	 * comparison.
	 */
	public final static String TND_TYPE_GIFT             = "GIFTCARD";
	/**
	 * CMD_CASH_MOBILE takes 300 and the prepaid-card commands continue without gaps from 301 to
	 * 311.
	 */
	public final static int CMD_PREP_CREATE_CARD         = 301    ;
	public final static int CMD_PREP_BLOCK_CARD          = 302    ;
	public final static int CMD_PREP_ACTIVATE_CARD       = 303    ;
	public final static int CMD_PREP_LOAD_CARD           = 304    ;
	public final static int CMD_PREP_PAY                 = 305    ;
	public final static int CMD_PREP_GET_BALANCE         = 306    ;
	public final static int CMD_PREP_GET_MOVEMENTS       = 307    ;
	public final static int CMD_PREP_DELETE_CARD         = 308    ;
	public final static int CMD_PREP_REVERSE             = 309    ;
	public final static int CMD_PREP_STATUS_INQUIRY      = 310    ;
	public final static int CMD_PREP_CREATE_ACCOUNT      = 311    ;
	
	/**
	 * CMD_THE_END is 99, which lies numerically between the 1–28 block and CMD_SQLITE_PLU 100,
	 * even though it is declared after the 300 block. Only the value matters, never the position
	 * of the declaration.
	 */
	public final static int CMD_THE_END                  = 99     ;
	public final static int CMD_LOG                      = 20000  ;
	/**
	 * The by-nick query codes run 10001 to 10004 as local, remote, JSON and JSON remote. CMD_LOG
	 * at 20000 is the largest command value in the interface.
	 */
	public final static int CMD_FREE_QUERY_BYNICK        = 10001  ;
	public final static int CMD_FREE_QUERY_BYNICK_REMOTE = 10002  ;
	public final static int CMD_FREE_QUERY_BYNICK_JSON   = 10003  ;
	public final static int CMD_FREE_QUERY_BYNICK_JSON_REMOTE = 10004;
	/**
	 * CMD_SET_REM_QUERY_TMEOUT takes 999, directly below the 1000 block, so it cannot be picked
	 * out by a test such as code >= 1000.
	 */
	public final static int CMD_SET_REM_QUERY_TMEOUT     = 999    ;
	/**
	 * From here the codes run without gaps from 1000 to 1022, each used once, so the next free
	 * value in this block is 1023.
	 */
	public final static int CMD_FREE_QUERY_REMOTE        = 1000   ;
	public final static int CMD_FREE_QUERY               = 1001   ;
	public final static int CMD_FREE_QUERY_FAST          = 1002   ;
	public final static int CMD_FREE_QUERY_JSONARRAY     = 1003   ;
	public final static int CMD_TABLE_COLS               = 1004   ;
	public final static int CMD_GET_NETWORK_STATUS       = 1005   ;
	public final static int CMD_DBDUMP                   = 1006   ;
	public final static int CMD_CALLPLUGIN               = 1007   ;
	public final static int CMD_FREE_QUERY_REM_JSONARRAY = 1008   ;
	public final static int CMD_FREE_QUERY_REM_FAST      = 1009   ;
	public final static int CMD_GETDC                    = 1010   ;
	public final static int CMD_DBIMPORT                 = 1011   ;
	public final static int CMD_DBEXPORT                 = 1012   ;
	public final static int CMD_GET_INV_NUMBER           = 1013   ;
	public final static int CMD_GET_CLIENTID             = 1014   ;
	public final static int CMD_FREE_QUERY_TRANSACTION   = 1015   ;
	public final static int CMD_FREE_QUERY_REM_TRANSACTION = 1016 ;
	public final static int CMD_EXPORT                   = 1017   ;
	public final static int CMD_GOLD_BDV                 = 1018   ;
	public final static int CMD_GOLD_CUSTOMER            = 1019   ;
	public final static int CMD_GOLD_FORCE_RELOAD_ITEM   = 1020   ;
	public final static int CMD_GET_NAC_NUMBER           = 1021   ;
	public final static int CMD_GOLD_CUSTOMER_BY_ID      = 1022   ;

	/**
	 * The 400/401 user codes and CMD_HTTP_REQUEST 1500 stand outside the other blocks, and none of
	 * them collides with another command.
	 */
	public final static int CMD_AUTENTICATE_ART_USER     = 400    ;
	public final static int CMD_CHG_ART_USER_PW          = 401    ;
	public final static int CMD_HTTP_REQUEST             = 1500   ;


	///////////////////////////////////////////////////////////////////////////////////////////
	// DEV_INTEGER
	///////////////////////////////////////////////////////////////////////////////////////////
	public final static int DEV_UONE         =  1;
	/**
	 * Device codes run from 1 to 29 with 6, 11 and 16 left unused. They overlap the command
	 * numbers, for instance DEV_POS and CMD_LOCAL_DB_UPADTE_BY_RECORD are both 3, so a bare int
	 * cannot tell a device from a command.
	 */
	public final static int DEV_UBUNDLE      =  2;
	public final static int DEV_POS          =  3;
	public final static int DEV_FE_SCALE     =  4;
	public final static int DEV_CASH_RECYCLE =  5;
	public final static int DEV_MEI_BRM      =  7;
	/**
	 * DEV_ALL is an ordinary value within the sequence, not a mask of the others. Treating the
	 * codes as bit flags would go wrong: DEV_UONE | DEV_UBUNDLE is 1 | 2 = 3, which is DEV_POS.
	 */
	public final static int DEV_ALL          =  8;
	public final static int DEV_KIOSK        =  9;
	public final static int DEV_CLOUD_FP     = 10;
  public final static int DEV_HOME_DELIVERY= 12;
	public final static int DEV_SELF_SCANNING= 13;
	public final static int DEV_EASY_DRIVE   = 14;
	public final static int DEV_DRIVE        = 15;
  public final static int DEV_COMANDA      = 17;
	public final static int DEV_CASSA_BAR    = 18;
	public final static int DEV_YELLOWBOX    = 19;
  public final static int DEV_SCO          = 20;
	public final static int DEV_RECEPTION    = 21;
	public final static int DEV_BAR_SELF     = 22;
	public final static int DEV_MONITOR      = 23;
	public final static int DEV_BAR_COMANDA  = 24;
	public final static int DEV_CASH_CARRY   = 25;
	public final static int DEV_KIOSK_SELF_ORDER = 26;
	public final static int DEV_STORE_SERVER = 27;
	public final static int DEV_API          = 28;
	public final static int DEV_REFUND_KIOSK = 29;
	
  ///////////////////////////////////////////////////////////////////////////////////////////
	// Cash Management Command
	///////////////////////////////////////////////////////////////////////////////////////////
	public final static int CMD_CM_R_DEPOSIT          = 501;
	/**
	 * Cash-management codes run from 501 to 526 with 509 left unused, then 550 to 552. They share
	 * the int space of the CMD_ codes without colliding with any of them.
	 */
	public final static int CMD_CM_R_CASHOUT          = 502;
	public final static int CMD_CM_R_CHANGE_BACK      = 503;
	public final static int CMD_CM_R_SEND_2_OVERFLOW  = 504;
	public final static int CMD_CM_R_CASH_COUNT       = 505;

	public final static int CMD_CM_D_DEPOSIT          = 506;
	public final static int CMD_CM_D_VALIDATE         = 507;
	public final static int CMD_CM_D_CASH_COUNT       = 508;

	public final static int CMD_CM_R_RETRACT_CASH     = 510;
	public final static int CMD_CM_R_PRESENT_CASH     = 511;
	public final static int CMD_CM_R_RESET_ALL        = 512;
	public final static int CMD_CM_D_SET_CURRENCY     = 513;

	public final static int CMD_CM_D_GET_CURRENCY     = 514;
	public final static int CMD_CM_D_GET_INFO         = 515;
	public final static int CMD_CM_D_RESET_CASH_COUNT = 516;
	public final static int CMD_CM_D_DISABLE          = 517;
	public final static int CMD_CM_D_LOGIN            = 518;
	public final static int CMD_CM_D_LOGOUT           = 519;
	public final static int CMD_CM_D_NEWBAG           = 520;
  public final static int CMD_CM_R_TONTO            = 521;
  public final static int CMD_CM_D_OPEN_SAFE        = 522;
  public final static int CMD_CM_D_BUILD_DD         = 523;
  public final static int CMD_CM_D_CLOSE_SAFE       = 524;
  public final static int CMD_CM_D_BAG_OFF          = 525;
  public final static int CMD_CM_D_BUILD_BM         = 526;
  
	/**
	 * The query codes start a separate block at 550, leaving 527–549 free.
	 */
	public final static int CMD_CM_GET_MOVEMENTS      = 550;
	public final static int CMD_CM_GET_BALANCE        = 551;
	public final static int CMD_CM_GET_DBALANCE       = 552;


	///////////////////////////////////////////////////////////////////////////////////////////
	//  INTEGER
	///////////////////////////////////////////////////////////////////////////////////////////
	public final static int MAX_POS                   = 100;
	/**
	 * MAX_STORE_POS is twenty times MAX_POS (2000 = 20 × 100). MAX_CUST_CARDS caps a count at 3.
	 */
	public final static int MAX_STORE_POS             = 2000;
	public final static int MAX_CUST_CARDS            = 3;
	/**
	 * POS_STATUS_ONLINE and EVEREST are both 1. An equality test on this value alone cannot say
	 * which of the two is meant.
	 */
	public final static int POS_STATUS_ONLINE         = 1;
	public final static int EVEREST                   = 1;
	/**
	 * Neither DB_QUERY_INTERVAL (120) nor OFF_POINTER_FLUSH (50) states a unit here, so the unit
	 * is whatever the reading code applies.
	 */
	public final static int DB_QUERY_INTERVAL         = 120;
	public final static int OFF_POINTER_FLUSH         = 50;
	

	//List and Promo LEGEND
	public final static int MODIFIERS    = 1;
	
	/**
	 * The modifier codes are 4, 5 and 6. MODIFIERS takes 1, and 2 and 3 are left unassigned in
	 * this group.
	 */
	public static final int MODIFIER_VOID_ITM = 4;
	public static final int MODIFIER_VOID_VOUCHER = 5;
	public static final int MODIFIER_REFUND = 6;
	
	/**
	 * The maintenance-operation codes run without gaps from 0 to 3, so they can index a four-slot
	 * array or serve as switch cases. A new operation would take 4 to keep the run unbroken.
	 */
	public static final int MNT_ADD			= 0;
	public static final int MNT_UPDATE 	= 1;
	public static final int MNT_DELETE 	= 2;
	public static final int MNT_LIST   	= 3;
	
	/**
	 * Reward-type names are uppercase strings, some without underscores (FIXEDPRICE, FREEITEM).
	 * They must be compared with String.equals and the exact case, because "perc_off" would not
	 * match.
	 */
	public static final String RW_PERC_OFF			 = "PERC_OFF";
	public static final String RW_PERC_OFF_CEIL  = "PERC_OFF_CEILING";
	public static final String RW_PERC_OFF_FLOOR = "PERC_OFF_FLOOR";
	public static final String RW_AMT_OFF			 = "AMT_OFF";
	public static final String RW_POINTS		 	 = "POINTS";
	public static final String RW_FIX_PRICE		 = "FIXEDPRICE";
	public static final String RW_FREE_ITEM		 = "FREEITEM";
	public static final String RW_PRINT_VOUCHER= "PRINTVOUCHER";
	public static final String RW_PRINT_MSG		 = "PRINTMESSAGE";
	public static final String RW_AMTOFF_NEG_SELL = "AMTOFFNEGSELL";
	
	/**
	 * RWID_MAN_PERCOFF is 1. The other reward ids run without gaps from 309 to 322, and three more
	 * ids sit apart at 329, 339 and 350.
	 */
	public static final int RWID_MAN_PERCOFF = 1;
	public static final int RWID_PERCOFF 		 = 309;
	/**
	 * The ceiling and floor variants sit 20 and 30 above RWID_PERCOFF: 309 + 20 = 329 and 309 + 30
	 * = 339.
	 */
	public static final int RWID_PERCOFF_CEIL= 329;
	public static final int RWID_PERCOFF_FLOOR= 339;
	public static final int RWID_AMTOFF  		 = 310;
	public static final int RWID_AMTOFF_FROM_PERCOFF  = 350;
	public static final int RWID_PTS     		 = 311;
	public static final int RWID_FIXPRC  		 = 312;
	public static final int RWID_FREEITM 		 = 313;
	public static final int RWID_PRTVOCH 		 = 314;
	public static final int RWID_MKT_INFO		 = 315;
	public static final int RWID_AMTOFFNEG   = 316;
	public static final int RWID_PERCOFFNEG  = 317;
	public static final int RWID_PRTREFVOUCH = 318;
	public static final int RWID_ASK_DIGITAL_COUPON = 319;
	public static final int RWID_EXCLUDE    = 320;
	public static final int RWID_PROMOVAR_ACC= 321;
	public static final int RWID_REDEEM_DIGITAL_COUPON = 322;

	/**
	 * These strings are the decimal text of reward ids: "309" equals String.valueOf(RWID_PERCOFF),
	 * "329" that of RWID_PERCOFF_CEIL, "339" that of RWID_PERCOFF_FLOOR and "310" that of
	 * RWID_AMTOFF. A change to one of those ints needs the matching string changed too, or text
	 * and numeric comparisons will disagree.
	 */
	public static final String SZ_RWID_PERCOFF_MATH = "309";
	public static final String SZ_RWID_PERCOFF_CEIL = "329";
	public static final String SZ_RWID_PERCOFF_FLOOR = "339";
	public static final String SZ_RWID_AMTOFF    = "310";
	
	/**
	 * The four admin group ids run from 1 to 4.
	 */
	public final static int SYSTEM_ADMIN_GRP = 1;
	public final static int COMPANY_ADMIN_GRP= 2;
	public final static int LOGO_ADMIN_GRP= 3;
	public final static int STORE_ADMIN_GRP= 4;
	
	/**
	 * The resume types run from 1 to 4. RESUME_TYPE_VOIDPREV (4) and X_TYPE_VOID_PREV (25) are
	 * different numbers, so the two families cannot be substituted for each other.
	 */
	public final static int RESUME_TYPE_EJ     = 1;
	public final static int RESUME_TYPE_REFUND = 2;
	public final static int RESUME_TYPE_RESUME = 3;
	public final static int RESUME_TYPE_VOIDPREV = 4;
	
  /**
   * The ACCN_MODE_ values run from 1 to 3, with 0 not assigned.
   */
  public final static int ACCN_MODE_TERMINAL = 1;
  public final static int ACCN_MODE_OPERATOR =2;
  public final static int ACCN_MODE_TERMINAL_NEXT_DAY =3;
  ///////////////////////////////////////////////////////////////////////////////////////////
  //  X_TRANACTION types
  ///////////////////////////////////////////////////////////////////////////////////////////
  public final static int X_TYPE_SALE        =  0 ;
  /**
   * Transaction types run without gaps from 0 to 14, then take 25, 26, 28, 29, 30, 31, 32 and 61,
   * leaving 15–24 and 27 free. The declarations are not in numeric order (29 comes before 28, and
   * 61 before 30), so check a new value against the numbers, not the line order.
   */
  public final static int X_TYPE_INIT_D      =  1 ;  
  public final static int X_TYPE_CLOSING_D   =  2 ; 
  public final static int X_TYPE_LOAN        =  3 ; 
  public final static int X_TYPE_PICKUP      =  4 ; 
  public final static int X_TYPE_CLOCKIN     =  5 ; 
  public final static int X_TYPE_CLOCKOUT    =  6 ; 
  public final static int X_TYPE_LOGIN       =  7 ; 
  public final static int X_TYPE_LOGOFF      =  8 ; 
  public final static int X_TYPE_PAUSE       =  9 ;
  public final static int X_TYPE_CC          = 10 ; 
  public final static int X_TYPE_XFER_TND    = 11 ; 
  public final static int X_TYPE_PAID_IN     = 12 ; 
  public final static int X_TYPE_PAID_OUT    = 13 ; 
  public final static int X_TYPE_CASH_FUND   = 14 ; 
  public final static int X_TYPE_VOID_PREV   = 25 ; 
  public final static int X_TYPE_BDV         = 26 ;
  public final static int X_TYPE_VOID_LAST_EFT = 29 ;
  public final static int X_TYPE_FREE_INVOICE = 28;
  /**
   * X_TYPE_Z_READ at 61 is the largest X_TYPE value in this block. X_TYPE_COMANDA further down is
   * larger still at 999.
   */
  public final static int X_TYPE_Z_READ      = 61 ;
  public final static int X_TYPE_CASH_OUT    = 30 ; 
  public final static int X_TYPE_CASH_RECHARGE = 31 ; 
  public final static int X_TYPE_CA_DEPOSIT  = 32;
  /*--------------------------------------------------------------------------------------*/	
  // Item types
  public static final int ITEM                = 0;
  /**
   * Item types run without gaps from 0 to 19, so the next free item type is 20.
   */
  public static final int BOLLONE             = 1; 
  public static final int CARTOLINA           = 2; 
  public static final int VOUCHER             = 3; 
  public static final int REFUND_VOUCHER      = 4; 
  public static final int SURROGATE_ITEM      = 5; 
  public static final int COURSE_ITEM         = 6; 
  public static final int DEPARTMENT          = 7; 
  public static final int BDV_DETAILS         = 8; 
  public static final int BDV_VAT             = 9; 
  public static final int GIFT_CARD           =10; 
  public static final int GIFT_ITEM           =11; 
  public static final int TRIGGER_VOUCHER     =12; 
  public static final int COMBO_ITEM          =13;
  public static final int LINKED_COMBO_ITEM   =14;
  public static final int LABEL_PRICE_WITH_QTY=15;
  public static final int MOBILE_CREDIT       =16;
  public static final int PREPAID_CARD        =17;
  public static final int GIFT_TRIGGER_ITEM = 18;
  public static final int GIFT_POINT_ITEM   = 19;
  
  /**
   * 128 is 2 to the 7th power and lies above every item type (the largest is 19). If it is
   * combined with a type by bitwise OR, the type stays recoverable with & 127: VOUCHER 3 | 128 =
   * 131, and 131 & 127 = 3.
   */
  public static final int ITEM_PAID           =128; // this value means paid item
 
  /**
   * This X_TYPE_ constant is declared among the item types, well away from the X_TYPE_ block. Its
   * value 999 collides with no transaction type listed there.
   */
  public static final int X_TYPE_COMANDA      =999;
  
  /**
   * These are strings, so they must be compared with String.equals. "1001" reads like
   * CMD_FREE_QUERY's number, but a String never equals an int.
   */
  public static final String NF_SALE_MANAGER_AUTH = "1001";
  public static final String NF_SUPER_USER = "1008";
  
  public static final int INFO_VARIATION = 1;
  
  /////////////////////////////////////////////////////////////////////////////////////////////
  // Error Messages Associated with an exception
  /////////////////////////////////////////////////////////////////////////////////////////////  
  public static final String EM_LOGIN_INVALID_USERID  = "0001";
  public static final String EM_LOGIN_INVALID_PASSWORD= "0002";
  public static final String EM_LOGIN_OPER_NOT_FOUND  = "0003";
  public static final String EM_LOGIN_WRONG_PASSWORD  = "0004";
  public static final String EM_LOGIN_WRONG_COMPANY   = "0005";
  
  /**
   * The SAM codes restart at "0001", so EM_SAM_LOG_OFF_NOT_POSSIBLE and EM_LOGIN_INVALID_USERID
   * are equal strings, and so are the next four pairs. The code alone does not tell which group
   * raised it.
   */
  public static final String EM_SAM_LOG_OFF_NOT_POSSIBLE  = "0001";
  public static final String EM_SAM_NO_SUSPENDED_XACT     = "0002";
  public static final String EM_SAM_ERR_ADDING_FUNCTION   = "0003";
  public static final String EM_SAM_LEVEL_NOT_SPECIFIED   = "0004";
  public static final String EM_SAM_GIFT_CARD_ERROR       = "0005";
  public static final String EM_SAM_TOO_MANY_CARDS        = "0006";
  public static final String EM_SAM_CARD_ALREADY_PRESENT  = "0007";
  public static final String EM_SAM_VOID_XACT_NOT_ALLOWED = "0008";
  public static final String EM_SAM_ERR_DECODING_DB_DATA  = "0009";
  public static final String EM_SAM_ACCOUNTABILITY_NOT_DEF= "0010";
  public static final String EM_SAM_MISSING_GENERIC_INPUT_CB = "0011";
  public static final String EM_SAM_RUN_TIME_PARAM_NOT_SET   = "0012";
  public static final String EM_SAM_QUERY_WITH_NO_RESULT_SET = "0013";
  public static final String EM_SAM_MISSING_TENDER_DEFINITION= "0014";
  public static final String EM_SAM_AUTH_LEVEL_INSUFFCIENT   = "0015";
  public static final String EM_SAM_NOT_ALLWD_WITH_NO_XCT_IN_PROGR = "0016";
  public static final String EM_SAM_ORDER_NOT_FOUND          = "0017";
  public static final String EM_SAM_INVALID_ORDER_NUMBER     = "0018";
  public static final String EM_SAM_SQL_ERROR                = "0019";
  public static final String EM_SAM_MISSING_PROMOTION_RECORD = "0020";
  public static final String EM_SAM_WRONG_BARCODE_TABLE_DEF  = "0021";
  public static final String EM_SAM_STORE_NOT_DEFINED        = "0022";
  public static final String EM_SAM_CARD_NOT_PRESENT         = "0023";
  public static final String EM_SAM_NO_ITEMS_PRESENT         = "0024";
  public static final String EM_SAM_NOT_DISCOUNTABLE_ITEM    = "0025";
  public static final String EM_SAM_CONSECUTIVE_SALE_NOT_ALLWD = "0026";
  public static final String EM_SAM_PROMOTION_NOT_AVAILABLE  = "0027";
  public static final String EM_SAM_NOT_ALLOWED_FOR_HOME_DELIVERY = "0028";
  public static final String EM_SAM_ORDER_ALREADY_PROCESSED  = "0029";
  public static final String EM_SAM_VOUCHER_NOT_REDEEMABLE   = "0030";
  public static final String EM_SAM_VOUCHER_ALREADY_REDEEMED = "0031";
  public static final String EM_SAM_VOUCHER_NOT_ALLOWED_IN_OFFLINE = "0032";
  public static final String EM_SAM_NOT_ALLWD_WHILE_XACT_IN_PROGRESS = "0033";
  public static final String EM_SAM_DEPT_NOT_DEFINED_FOR_LOGO= "0034";
  public static final String EM_SAM_SELECT_STORE_FIRST       = "0035";
  public static final String EM_SAM_MISSING_VOUCHER_DEFINITION = "0036";
  /**
   * SAM codes run without gaps from "0001" to "0037", so the next free code is "0038", written
   * with the same four-digit padding.
   */
  public static final String EM_SAM_MISSING_REFUND_VOUCHER_DEFINITION = "0037";
  
 
  
  
	/**
	 * The SRT_ values are uppercase names compared as strings. "NONE" is one of the three choices,
	 * not a null or an empty value.
	 */
	public static final String SRT_NONE   = "NONE";
	public static final String SRT_NCR   = "NCR";
	public static final String SRT_EPSON  = "EPSON";
  
  // Fiscal printer error levels
  public static final int  FPTR_EL_NONE	       = 1;
  public static final int  FPTR_EL_RECOVERABLE = 2;
  public static final int  FPTR_EL_FATAL       = 3;
  public static final int  FPTR_EL_BLOCKED     = 4;
  
  // Printer Document
  public final static int PRINTER_SALSES_DOC = 1;
  public final static int PRINTER_VOIDPREV_DOC = 2;
  public final static int PRINTER_REFUND_DOC = 3;
  public final static int PRINTER_NON_SALSES_DOC = 4;
  /*--------------------------------------------------------------------------------------*/	
	 // Action types
	public static final String ACTION_PLUS              = "PLUS";
	public static final String ACTION_MINUS             = "MINUS";
	public static final String ACTION_ADD               = "ADD";
	public static final String ACTION_REMOVE            = "REMOVE";
	public static final String ACTION_ADD_PVAR_TO_CLUSTER = "ADD-PVAR-CLUSTER";
	public static final String ACTION_ADD_PVAR_TO_LOYALTY = "ADD-PVAR-LOYALTY";
	public static final String ACTION_RM_PVAR_FROM_CLUSTER = "RM-PVAR-CLUSTER";
	public static final String ACTION_RM_PVAR_FROM_LOYALTY = "RM-PVAR-LOYALTY";
	public static final String ACTION_RM_ALL_PVAR          = "RM-ALL-PVAR";
	
	/**
	 * These two strings select the entity kind that the action names above work on.
	 */
	public static final String ENTITY_TYPE_COUNTERS = "COUNTERS";
	public static final String ENTITY_TYPE_PROMOVARS = "PROMOVARS";
	
	// Customer Entity's fields 
	public static final String ENTITY_CUST_VISITS = "visits";
	public static final String ENTITY_CUST_BALANCE = "balance";
	public static final String ENTITY_CUST_DISCOUNT = "discount";
	public static final String ENTITY_CUST_PTS_BOOKED = "points_booked";
	public static final String ENTITY_CUST_PTS_SPENT = "points_spent";
	/**
	 * PTS_EARNED and PTS_RETURNED are both "points", so a lookup through either constant reaches
	 * the same key. A Java switch cannot list both as case labels, because equal constant strings
	 * are a duplicate-label compile error.
	 */
	public static final String ENTITY_CUST_PTS_EARNED = "points";
	public static final String ENTITY_CUST_PTS_RETURNED = "points";
	public static final String ENTITY_CUST_CREDIT_BAL = "credit_balance";
	
	/**
	 * The promotion levels fall in steps of 30, from 100 through 70 to 40, so a test such as level
	 * >= POS_PROMO_LEVEL_TEST takes both test and production.
	 */
	public static final int POS_PROMO_LEVEL_PRODUCTION  = 100;
	public static final int POS_PROMO_LEVEL_TEST        = 70;
	public static final int POS_PROMO_LEVEL_DEVELOPMENT = 40;
	
	/**
	 * The two marketing-info kinds are uppercase strings, matched exactly.
	 */
	public static final String MKT_INFO_CASHIER_MSG = "CASHIER_MSG";
	public static final String MKT_INFO_RECEIPT_MSG = "RECEIPT_MSG";
	
	public final static int BUONO_LANDO_TND_TO_LOG = 12;
	
	public static final int CUST_INVOICE_ADDRESS = 1;
	
	///////////////////////////////////////////////////////////////////////////////////////////
  //  Card status VALUES
  ///////////////////////////////////////////////////////////////////////////////////////////
  public final static String CARD_STATUS_QUARANTINE = "QUARANTINE";
  public final static String CARD_STATUS_BLOCKED = "BLOCKED";
  public final static String CARD_STATUS_STOLEN_MISSED = "STOLEN-MISSED";
  
  ///////////////////////////////////////////////////////////////////////////////////////////
	//  PriorityConstant
	/////////////////////////////////////////////////////////////////////////////////////////// 
	public static final int digitalCouponPriority=5000;
	public static final int pointsOnTotalPriority=2000;
	public static final int manualTotPriority=1500;
	public static final int actionOnTotalPriority=1000;
	public static final int actionOnDeptPriority=700;
	public static final int actionOnGroupPriority=500;
	public static final int actionOnItemPriority=200;
	public static final int actionOnMassMarketPriority=100;
	
  ///////////////////////////////////////////////////////////////////////////////////////////
  // Configuration parameters
  ///////////////////////////////////////////////////////////////////////////////////////////
	public static final String digitalCoupon = "98";
	
	/**
	 * The EFT88 codes are 1, 2, 4, 7 and 9. They are not bit flags: 7 equals 1 | 2 | 4, so OR-ing
	 * bancomat, credit card and card 4 would read as the gift card code.
	 */
	public static final int EFT88_BANCOMAT    = 1;
	public static final int EFT88_CREDIT_CARD = 2;
	public static final int EFT88_CONAD_CARD = 4;
	public static final int EFT88_CONAD_GIFT_CARD = 7;
	public static final int EFT88_CONAD_CARD_STANDARD = 9;
	
	/**
	 * These are the HTTP status codes 200, 404 and 500 held as strings. A response code read as an
	 * int has to be turned into text, or these to numbers, before comparing.
	 */
	public static final String DITECH_CODE_RESP_OK = "200";
	public static final String DITECH_CODE_RESP_NOT_FOUND = "404";
	public static final String DITECH_CODE_RESP_GEN_ERROR = "500";
	
/*--------------------------------------------------------------------------------------*/
  // UNIT OF MEASURE
  /*--------------------------------------------------------------------------------------*/
	public static final int PZ_PAC = 1;
	public static final int KG_PAC = 2;
	public static final int MT_PAC = 3;
	public static final int LT_PAC = 4;
  
	/**
	 * These plain unit codes match UNIT_TYPE_PIECES (7), UNIT_TYPE_KILOGRAMS (3) and
	 * UNIT_TYPE_METERS (5) below. KG (3) also equals MT_PAC (3), so the family of a unit value
	 * must be known before reading it.
	 */
	public static final int PZ    = 7;
	public static final int KG    = 3;
	public static final int MT    = 5;
	public static final int LT    = 20;
	
  
/*--------------------------------------------------------------------------------------*/
// Tender type codes
  /*--------------------------------------------------------------------------------------*/
  public static final String TND_TYPE_CASH        = "CASH";
  public static final String TND_TYPE_CASH_LIKE   = "CASH_LIKE";
  public static final String TND_TYPE_NOTPAID     = "NOTPAID";
  public static final String TND_TYPE_CASH_MNG    = "CASHMANAGEMENT";
  public static final String TND_TYPE_CREDIT_CARD   = "CCARD";
  public static final String TND_TYPE_DIGITAL_CPN   = "DIGITALCOUPON";
  public static final String TND_TYPE_RET_VOUCHER   = "RETURN_VOUCHER";
  public static final String TND_TYPE_EXTERNAL_EFT  = "MANEFT";
  public static final String TND_TYPE_CREDIT        = "CREDIT";
  public static final String TND_TYPE_FIDELITY_POINT = "FIDELITY_POINT";
  
  public static final String TND_TYPE_CCARD88        = "CCARD88";
  public static final String TND_TYPE_BANCOMAT88     = "BANCOMAT88";
  public static final String TND_TYPE_CONADCARD88    = "CONAD_CARD88";
  public static final String TND_TYPE_CONADGIFTCARD  = "CONAD_GIFT_CARD";
  public static final String TND_TYPE_CONADCARDSTANDARD  = "CONAD_CARD_STANDARD";
  public static final String TND_TYPE_UPB_MEAL_SRV   = "UPB_PAPER_MEAL_SERVICE";
  public static final String TND_TYPE_UPB_ELECT_MEAL_SRV   = "UPB_ELECT_MEAL_SERVICE";
  public static final String TND_TYPE_WINEPTS_CONADCARD = "WINEPTS_CONAD_CARD";
  public static final String TND_TYPE_WINEPTS_CELIACHIA = "WINEPTS_CELIACHIA";
  
  
  /**
   * Three rounding tender names exist ("ARROTONDAMENTO", "ROUNDING_ABS", "ROUNDING"), so a test
   * for a rounding tender by name has to list each string it should accept.
   */
  public static final String TND_TYPE_AUTO_CARD_RECOGNITION = "E_PAYMENT";
  public static final String TND_TYPE_ROUNDING_IT = "ARROTONDAMENTO";
  public static final String TND_TYPE_ROUNDING_ABS = "ROUNDING_ABS";
  public static final String TND_TYPE_ROUNDING_ENG = "ROUNDING";
  public static final String TND_TYPE_SATISPAY   = "SATISPAY";
  public static final String TND_TYPE_COVERFLEX  = "COVERFLEX";
  
  
	///////////////////////////////////////////////////////////////////////////////////////////
  //  P_TENDER_TYPES
	///////////////////////////////////////////////////////////////////////////////////////////
  public static final int ID_TND_TYPE_CASH = 1;
  public static final int ID_TND_TYPE_ROUNDING = 99;
  ///////////////////////////////////////////////////////////////////////////////////////////
  //  P_CBK_TYPES print barcode integer
  ///////////////////////////////////////////////////////////////////////////////////////////
  public static final int Barcode_UPCA    = 0;
  public static final int Barcode_UPCE    = 1 ;
  public static final int Barcode_EAN13   = 2 ;
  public static final int Barcode_EAN8    = 3 ;
  public static final int Barcode_CODE39  = 4 ;
  public static final int Barcode_I2OF5   = 5 ;
  public static final int Barcode_CODABAR = 6 ;
  
  
	/////////////////////////////////////////////////////////////////////////////////////////////
	// RoundingPolicy code for type PAYMENT
	/////////////////////////////////////////////////////////////////////////////////////////////
  public static final int RT_PAYMENT_EFT                = 2;
  public static final int RT_PAYMENT_TICKET_RESTAURANT  = 4;
  public static final int RT_PAYMENT_SCONTO_A_PAGARE    = 8;
  
  
  /**
   * RT_DEFAULT_DEPARMENT is 4, the same number as RT_PAYMENT_TICKET_RESTAURANT, though it belongs
   * to another setting and must not be tested as a payment bit.
   */
  public static final int RT_DEFAULT_DEPARMENT = 4;
  
  ///////////////////////////////////////////////////////////////////////////////////////////
	//   Percentage Rounding
	///////////////////////////////////////////////////////////////////////////////////////////
	public static final int PERC_MATH_ROUND = 0;
	public static final int PERC_CEIL_ROUND = 1;
	public static final int PERC_FLOOR_ROUND = -1;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//  UNIT TYPES
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static final int UNIT_TYPE_UNDEFINED=0;
	/**
	 * Unit types run without gaps from 0 to 17, where 0 means undefined. The remaining ones,
	 * declared further down, are sparse: 21, 23, 25, 30, 32, 59, 64, 65, 66, 68 and 69.
	 */
	public static final int UNIT_TYPE_LITERS=1;
	public static final int UNIT_TYPE_GRAMS=2;
	public static final int UNIT_TYPE_KILOGRAMS=3;
	public static final int UNIT_TYPE_CENTIMETERS=4;
	public static final int UNIT_TYPE_METERS=5;
	public static final int UNIT_TYPE_SQUARE_METERS=6;
	public static final int UNIT_TYPE_PIECES=7;
	public static final int UNIT_TYPE_SINGLE_PIECE=8;
	public static final int UNIT_TYPE_SKU=9;
	public static final int UNIT_TYPE_SPCB=10;
	public static final int UNIT_TYPE_PACKAGE=11; // Package
	public static final int UNIT_TYPE_TIER=12;
	public static final int UNIT_TYPE_PALLET=13;
	public static final int UNIT_TYPE_ROLL=14;
	public static final int UNIT_TYPE_VALUE=15;
	public static final int UNIT_TYPE_ORDER=16; // Deliver By Orders
	public static final int UNIT_TYPE_POINTS=17;
	
	
	public static final int UNIT_TYPE_LINEAR_METERS=21;
	public static final int UNIT_TYPE_CUBIC_METERS=23;
	public static final int UNIT_TYPE_MILLIMETERS=25;
	public static final int UNIT_TYPE_TONS=30;
	public static final int UNIT_TYPE_QUINTALS=32;
	public static final int UNIT_TYPE_OUNCE=59;
	public static final int UNIT_TYPE_INCHES=64;
	public static final int UNIT_TYPE_FEET=65;
	public static final int UNIT_TYPE_YARD=66;
	public static final int UNIT_TYPE_SQUARE_INCHES=68;
	public static final int UNIT_TYPE_SQUARE_FEETS=69;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//  Rounding Policy 
	///////////////////////////////////////////////////////////////////////////////////////////
	public static final String ROUNDING_NONE= "none";
	public static final String ROUNDING_UP= "up";
	public static final String ROUNDING_DOWN= "down";
	public static final String ROUNDING_MATH= "math";
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//  Receipt header/footer lines
	///////////////////////////////////////////////////////////////////////////////////////////
	 public final static int MAX_HEADER_LINES = 10;
	 public final static int MAX_FOOTER_LINES = 10;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// CUST TYPE
	/////////////////////////////////////////////////////////////////////////////////////////////   
	 public final static int CUST_TYPE_PERSON = 1;
	 public final static int CUST_TYPE_COMPANY = 2;
	 public final static int CUST_TYPE_LOYALTY_PERSON = 3;
	 public final static int CUST_TYPE_LOYALTY_COMPANY = 4;
	 public final static int CUST_TYPE_EXPORTER = 5;
	 public final static int CUST_TYPE_PA = 6;
	 public final static int CUST_TYPE_ONLUS = 7;
	 public final static int CUST_TYPE_COMPANY_UE = 8;
	 public final static int CUST_TYPE_COMPANY_EXTRA_UE = 9;
	 public final static int CUST_TYPE_PERSON_UE = 10;
	 public final static int CUST_TYPE_PERSON_EXTRA_UE = 11;
	 
	 /////////////////////////////////////////////////////////////////////////////////////////////
	 // If scanner/scale is offline then return this integer
	 /////////////////////////////////////////////////////////////////////////////////////////////
	 public final static int SCANNER_SCALE_IS_OFFLINE = -1000;
	 
   ////////////////////////////////////////////////////////////////////////////////////////////
   // CLEANIGLOGS
	 ////////////////////////////////////////////////////////////////////////////////////////////
	 public final static int CASHIER_LOG = 5;
	 public final static int SALES_BRIDGE_LOG =6;
   
	 /**
	  * These log markers are uppercase strings. START_PAUSE and END_PAUSE form a pair, as do
	  * START_PAYMENT and END_TRANSACTION at the close of a sale.
	  */
	 public final static String INFO_LOG_FIRST_ITEM = "FIRST_ITEM" ;
   public final static String INFO_LOG_SUBTOTAL = "SUBTOTAL";
   public final static String INFO_LOG_SOLD_ITEM = "SOLD_ITEM";
   public final static String INFO_LOG_START_PAYMENT = "START_PAYMENT";
   public final static String INFO_LOG_END_TRANSACTION = "END_TRANSACTION";
   public final static String INFO_LOG_START_PAUSE = "START_PAUSE";
   public final static String INFO_LOG_END_PAUSE = "END_PAUSE";
   
   
}
