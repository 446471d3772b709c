/*
 * Declares a flat list of named int constants, nearly all labelled with a prefix, the number they
 * hold and an upper-case tag, and grouped by numeric range under short section comments. There are
 * no methods and no mutable state. Callers either qualify a name with the interface or implement
 * the interface to use the names unqualified. Each field is a compile-time constant, so its value
 * is copied into every class that reads it, and renumbering one means recompiling those classes.
 * The compiler does not enforce distinct values, and a few names here share a number, which
 * matters wherever these ints serve as map keys or switch case labels.
 */
package zenvifen;

/**
 * Every field below is implicitly public, static and final under the rules for interface members,
 * so no value can be reassigned at run time. A class that implements this interface inherits all
 * the names into its own scope. If that class also implements another interface declaring a field
 * with the same name, an unqualified use of that name is ambiguous and will not compile, so it
 * must then be qualified with the interface name.
 */
public interface MsgConstants {

    /**
     * The first block runs without a break from 1 through 156, so each constant in it holds
     * exactly the number written in its name; for example, M_40_CLOSE_DRW is 40. The next value
     * declared after 156 is M_162_SUBTOTAL, so 157 to 161 have no name in this interface, and an
     * incoming value in that range matches none of these constants.
     */
    public int M_1_TOTAL = 1;
    public int M_2_CHANGE = 2;
    public int M_3_CASH = 3;
    public int M_4_ITEMS = 4;
    public int M_5_OPERATOR = 5;
    public int M_6_CUSTOMER = 6;
    public int M_7_ITEM_CODE = 7;
    public int M_8_DESCR = 8;
    public int M_9_PRICE = 9;
    public int M_10_DISCOUNT = 10;
    /**
     * M_11_VOID (11), M_38_VOID_ITEM (38), M_50364_VOID_ITEM (50364) and M_51331_VOID (51331) are
     * four separate ints. Code comparing against one of them will not match the others, so a
     * caller must pass the exact constant that the receiving code tests for, whatever the label
     * suggests.
     */
    public int M_11_VOID = 11;
    public int M_12_RETURN = 12;
    public int M_13_WELCOME = 13;
    public int M_14_YOUR_ID = 14;
    public int M_15_QUANTITY = 15;
    /**
     * M_16_SUSP_RES holds 16, while NS_M_3003_SUSP_RES further down holds 3003. A shared label
     * suffix never makes two constants equal. The same split holds for the pause names (17 against
     * 3004), for clock-in (18 against 3005) and for clock-out (19 against 3006).
     */
    public int M_16_SUSP_RES = 16;
    public int M_17_PAUSE = 17;
    public int M_18_CLOCK_IN = 18;
    public int M_19_CLOCK_OUT = 19;
    public int M_20_PASSWORD = 20;
    public int M_21_CANCEL = 21;
    public int M_22_SEND_EMAIL_RECEIPT = 22;
    public int M_23_REPRINT_LAST = 23;
    public int M_24_LOGOUT = 24;
    public int M_25_TENDER_LIST = 25;
    public int M_26_TOT_XACT = 26;
    public int M_27_BALANCE_DUE = 27;
    public int M_28_BACK = 28;
    /**
     * Three item-not-found names have separate values: M_29_ITM_NOT_FOUND is 29,
     * M_33_ITEM_NOT_FOUND is 33 and M_50234_ITEM_NOT_FOUND is 50234. Because the values differ,
     * swapping one name for another changes which number flows on, even though the labels read
     * alike.
     */
    public int M_29_ITM_NOT_FOUND = 29;
    public int M_30_OK = 30;
    public int M_31_WARNING = 31;
    public int M_32_LOG_OFF_NOT_ALWD = 32;
    public int M_33_ITEM_NOT_FOUND = 33;
    public int M_34_ENTER_PRC = 34;
    public int M_35_ENTER_QTY = 35;
    public int M_36_ENTER_REASON = 36;
    public int M_37_ARE_U_SURE = 37;
    public int M_38_VOID_ITEM = 38;
    public int M_39_CONFIRM_VOID_ITEM = 39;
    public int M_40_CLOSE_DRW = 40;
    public int M_41_XACT_COMPL = 41;
    public int M_42_LOG_IN = 42;
    public int M_43_EOT = 43;
    /**
     * M_44_XACT and M_184_XACT carry the same tag with values 44 and 184, and M_50184_TRANSACTION
     * and M_51798_TRANSACTION are two more distinct numbers. Choose by value, not by label, when
     * matching what another part of the program expects.
     */
    public int M_44_XACT = 44;
    public int M_45_COMPLETE_AND_TOT = 45;
    public int M_46_CM_INFO = 46;
    public int M_47_CM_DEPOSITED = 47;
    public int M_48_CM_STATUS_OK = 48;
    public int M_49_CM_ABORT_OP = 49;
    public int M_50_M4M_MOB = 50;
    public int M_51_WAIT_AUTH = 51;
    public int M_52_EFT_PAYMENT = 52;
    public int M_53_WAIT_EFT_AUTH = 53;
    public int M_54_EFT_RESULT = 54;
    public int M_55_NOT_AUTORIZED = 55;
    public int M_56_CUST_NOT_FOUND = 56;
    public int M_57_BASIC_POINTS = 57;
    public int M_58_EARNED_POINTS = 58;
    public int M_59_NICK = 59;
    /**
     * M_60_SUSPENDED (60) and M_51777_SUSPENDED (51777) share a tag but not a number. A switch
     * that lists both as case labels is legal because their values differ.
     */
    public int M_60_SUSPENDED = 60;
    public int M_61_STORE = 61;
    public int M_62_POS = 62;
    public int M_63_RET_FROM_STORE = 63;
    public int M_64_RET_ORIG_POS = 64;
    public int M_65_RET_ORIG_XACT = 65;
    public int M_66_RET_CONFIRM_TITLE = 66;
    public int M_67_RET_CONFIRM_TEXT = 67;
    public int M_68_CHANGE_PW = 68;
    public int M_69_ENTER_NEW_PW = 69;
    public int M_70_CONF_VOID_ALL = 70;
    public int M_71_ONLINE_RETURN = 71;
    public int M_72_ENTER_ORI_STORE = 72;
    public int M_73_WARN_NO_CUST = 73;
    public int M_74_LAST_XACT_PRINTED = 74;
    public int M_75_CONFIRM_SUSP = 75;
    public int M_76_SUSP_XACT_LIST = 76;
    public int M_77_FOUND = 77;
    public int M_78_XACTS = 78;
    public int M_79_SELECT_XACT_2_RESUME = 79;
    public int M_80_CONFIRM_RESUME = 80;
    public int M_81_NO_SUSP_FOUND = 81;
    public int M_82_BACK_2_SALE_NOT_ALW = 82;
    public int M_83_VOID_TND_FIRST = 83;
    public int M_84_VOID_TND = 84;
    public int M_85_CONF_VOID_TND = 85;
    public int M_86_MOB_PAY_NOT_ALW = 86;
    public int M_87_NO_NICK = 87;
    public int M_88_AMT_PAY = 88;
    public int M_89_ENTER_AMOUNT = 89;
    public int M_90_CM_CLOSE_AND_CALL = 90;
    public int M_91_CM_ERR_SOLVED = 91;
    public int M_92_CM_DEPOSIT_OK = 92;
    public int M_93_CM_ABORTED_REPAY = 93;
    public int M_94_CM_DEPOSITED = 94;
    public int M_95_CM_CASH_BACK_START = 95;
    public int M_96_CM_CASH_BACK_COMPLETE = 96;
    public int M_97_CM_DEPOSIT_COMPLETE = 97;
    public int M_98_CM_REPAY_COMPLETE = 98;
    public int M_99_10X_BYE = 99;
    public int M_100_YOUR_ONLINE_RCPT = 100;
    public int M_101_JHIM_STATUS = 101;
    public int M_102_JHIM_BUSY = 102;
    public int M_103_INVALID_PW = 103;
    public int M_104_EXIT_PAUSE = 104;
    public int M_105_MAN_DISC = 105;
    public int M_106_ENTER_PERC_OFF = 106;
    public int M_107_PW_SUCCESS_CHANGE = 107;
    public int M_108_REENTER_PW = 108;
    /**
     * M_109_CLOCKIN and M_110_CLOCKOUT sit next to M_111 and M_112, whose labels add SUCCESS. They
     * are apart from M_18_CLOCK_IN and M_19_CLOCK_OUT and from NS_M_3005 and NS_M_3006, so the
     * four clock-in and clock-out pairs hold eight distinct values.
     */
    public int M_109_CLOCKIN = 109;
    public int M_110_CLOCKOUT = 110;
    public int M_111_CLOCKIN_SUCCESS = 111;
    public int M_112_CLOCKOUT_SUCCESS = 112;

    /**
     * Blank lines split the run from 113 onward into small groups that share a label stem
     * (SEARCH_X, SEARCH_I, SEARCH_S, SEARCH_CUST), but the numbering continues straight across the
     * breaks. A new constant placed inside a group therefore cannot take the next integer, because
     * the following group already holds it; for example, 119 belongs to M_119_SEARCH_I_CODE right
     * after M_118.
     */
    public int M_113_SEARCH_X_CODE = 113;
    public int M_114_SEARCH_DATE = 114;
    public int M_115_SEARCH_OPID = 115;
    public int M_116_SEARCH_N_ITEM = 116;
    public int M_117_SEARCH_TOTAL = 117;
    public int M_118_SEARCH_NO_X_FOUND = 118;

    public int M_119_SEARCH_I_CODE = 119;
    public int M_120_SEARCH_I_DESCR = 120;
    public int M_121_SEARCH_I_PRICE = 121;

    public int M_122_SEARCH_S_STORE = 122;
    public int M_123_SEARCH_S_DESCR = 123;
    public int M_124_SEARCH_S_COUNTRY = 124;
    public int M_125_SEARCH_S_CITY = 125;
    public int M_126_SEARCH_S_ID = 126;
    public int M_127_DEV_SELECTION = 127;
    public int M_128_PLS_SELECT_DEVICE = 128;
    public int M_129_ERR_UPD_XACT = 129;

    public int M_130_SEARCH_CUST_ID = 130;
    public int M_131_SEARCH_CUST_NAME = 131;
    public int M_132_SEARCH_CUST_FNAME = 132;
    public int M_133_PLS_SELECT_CUST = 133;

    public int M_134_CUST_CODE_NAME = 134;
    public int M_135_ITM_CODE_DESCR = 135;
    public int M_136_DEPT_CODE_DESCR = 136;

    public int M_137_SELECT_STORE = 137;
    public int M_138_SELECT_XACT_ID_TOT = 138;
    public int M_139_NEG_XACT_NOT_ALLOWED = 139;

    public int M_140_DISC_TOO_HIGH = 140;
    public int M_141_NEG_PRICE_NOT_ALLW = 141;
    public int M_142_INVALID_QTY = 142;

    public int M_143_PLS_SELECT_ADD_CUST = 143;
    public int M_144_SALES_BY_DEPT = 144;
    public int M_145_RESET_D_CASHCOUNT = 145;
    public int M_146_RU_SURE = 146;
    public int M_147_FUNC_NOT_ACTIVE = 147;

    public int M_148_DEPOSIT_INFO = 148;
    public int M_149_DEP_VALIDATE_ONLY = 149;
    public int M_150_DEP_ENT2DEPOSIT = 150;
    public int M_151_DEP_DISABLED = 151;

    public int M_152_LOY_POINTS = 152;
    public int M_153_ITM_DISC = 153;
    public int M_154_TOT_DISC = 154;
    public int M_155_LOY_AND_PROMO = 155;
    public int M_156_PLS_SELECT_FUNCTION = 156;
    /**
     * M_162_SUBTOTAL is the only name between 157 and 162 inclusive. The later labels
     * M_51353_SUB_TOTAL (51353) and M_51394_SUB_TOTAL (51394) are distinct values, so each of the
     * three must be matched on its own.
     */
    public int M_162_SUBTOTAL = 162;


    // BO
    public int M_163_ADD = 163;
    /**
     * From 163 the numbering again runs without a gap up to 216 (M_216_TONTO), then resumes at
     * 222, so 217 to 221 are not declared here. M_163_ADD (163) and M_223_ADD (223), like
     * M_165_DELETE (165) and M_222_DELETE (222), are different ints with matching labels.
     */
    public int M_164_UPDATE = 164;
    public int M_165_DELETE = 165;

    public int M_166_OK_DEL = 166;
    public int M_167_OK_ADD = 167;

    public int M_168_USER_LIST_INQ = 168;
    public int M_169_PLACE_H_NAME = 169;

    public int M_170_FUNC_LIST_INQ = 170;
    public int M_171_PLACE_H_GROUP = 171;

    public int M_172_SELECT_USR_TO_DEL = 172;

    public int M_173_SELECT_USR_TO_UPD = 173;
    public int M_174_ERR_ADD_USER = 174;
    public int M_175_ERR_DEL_USER = 175;
    public int M_176_DEL_USER = 176;

    public int M_177_USER_NAME = 177;
    public int M_178_USER_FNAME = 178;
    public int M_179_USER_ID = 179;

    public int M_180_USER_GROUP = 180;

    public int M_181_FUN_GROUP_ID = 181;
    public int M_182_FUN_GROUP_DESCR = 182;

    public int M_183_EJ = 183;
    public int M_184_XACT = 184;
    public int M_185_BACK_TO_JOURNAL = 185;

    /**
     * The bag group takes ten consecutive values, 186 for M_186_NEW_BAG through 195 for
     * M_195_CONFIRM_BAG_IN, so a range test over the whole group would use 186 to 195 inclusive:
     * 195 − 186 + 1 = 10.
     */
    public int M_186_NEW_BAG = 186;
    public int M_187_NEW_BAG_ID = 187;
    public int M_188_BAG = 188;
    public int M_189_BAG_REMOVED = 189;
    public int M_190_BAG_REPLACED = 190;
    public int M_191_REMOVE_BAG = 191;
    public int M_192_INSERT_NEW_BAG = 192;
    public int M_193_BAG_REMOVAL = 193;
    public int M_194_CONFIRM_BAG_OUT = 194;
    public int M_195_CONFIRM_BAG_IN = 195;

    /**
     * The group from M_196_START_D to M_214_D_T_PCS holds nineteen consecutive values, 214 − 196 +
     * 1 = 19; for example, M_204_D_TOTAL is the ninth, 196 + 8.
     */
    public int M_196_START_D = 196;
    public int M_197_STOP_D = 197;
    public int M_198_D_DIABLED = 198;
    public int M_199_D_USER = 199;
    public int M_200_D_TOT_PCS = 200;
    public int M_201_D_SALDO = 201;
    public int M_202_D_DENOM = 202;
    public int M_203_D_NBR_PCS = 203;
    public int M_204_D_TOTAL = 204;
    public int M_205_D_DATE = 205;
    public int M_206_D_USER_ID = 206;
    public int M_207_D_ACTION = 207;
    public int M_208_D_AMOUNT = 208;
    public int M_209_D_REFRESH = 209;
    public int M_210_D_REFRESHING = 210;
    public int M_211_D_FROM = 211;
    public int M_212_D_TO = 212;
    public int M_213_D_RESTA = 213;
    public int M_214_D_T_PCS = 214;

    public int M_215_TONTO_ID = 215;
    public int M_216_TONTO = 216;

    public int M_222_DELETE = 222;
    public int M_223_ADD = 223;
    public int M_224_PRINT = 224;

    /**
     * M_298_NO and M_299_YES are adjacent at 298 and 299. Nothing else in this interface holds a
     * value from 225 to 297, so these two stand alone between the back-office block and 371.
     */
    public int M_298_NO = 298;
    public int M_299_YES = 299;

    // NS
    public int M_371_BALANCEDUE_CD = 371;

    /**
     * M_532_DEFAULT_DEPT is a lone value with no neighbours in this interface. It shares a DEPT
     * tag with M_51803_DEPT (51803) but not the number.
     */
    public int M_532_DEFAULT_DEPT = 532;

    /**
     * The 600 block is contiguous from 600 to 605. M_601_PLEASE_WAIT is one of several please-wait
     * names with separate values: 601, 50086, 50288 and 50319, plus M_51500_PLS_WAIT at 51500.
     */
    public int M_600_MNG_AUTH_TITLE = 600;
    public int M_601_PLEASE_WAIT = 601;
    public int M_602_CHG_PRICE_NOT_AUTH = 602;
    public int M_603_AUTH_PRICE_IS = 603;
    public int M_604_PRICE_CHG_REQ = 604;
    public int M_605_SCANNED_PRICE = 605;

    //700 -720
    public int M_700_EMAIL_SERVICE = 700;
    /**
     * Only 700 and 701 are declared in that numbered section. M_700_EMAIL_SERVICE (700) and
     * M_50064_EMAIL_SERVICE (50064) carry the same label, and code that checks one will not match
     * the other.
     */
    public int M_701_EMAIL_SENT_AT = 701;

    // numerici
    public int GUI_M_1001_TOTAL = 1001;
    /**
     * The GUI_M_ names share the int space with every other constant, and their span of 1001 to
     * 1014 overlaps no M_, NS_M_ or RC_M_ value here. GUI_M_1001_TOTAL is therefore distinct from
     * M_1_TOTAL (1), M_50119_TOTAL (50119) and M_51747_TOTAL (51747).
     */
    public int GUI_M_1002_ITM_CNT = 1002;
    public int GUI_M_1003_ITM_ID = 1003;
    public int GUI_M_1004_ITM_CODE = 1004;
    public int GUI_M_1005_ITM_DESCR = 1005;
    public int GUI_M_1006_ITM_PRICE = 1006;
    public int GUI_M_1007_ITM_QTY = 1007;
    public int GUI_M_1008_ITM_DISC = 1008;
    public int GUI_M_1009_ITM_VOID = 1009;

    public int GUI_M_1010_CUST_AREA = 1010;

    public int GUI_M_1011_OPER_AREA = 1011;
    public int GUI_M_1012_KIOSK_OTP = 1012;
    public int GUI_M_1013_AMT_DISPENCE = 1013;
    /**
     * GUI_M_1013_AMT_DEPOSIT holds 1014, not the 1013 in its name, so it stays distinct from
     * GUI_M_1013_AMT_DISPENCE at 1013. Map a logged number back to a name by its value, never by
     * the digits in the name.
     */
    public int GUI_M_1013_AMT_DEPOSIT = 1014;

    //Gestione comande cucina
    public int M_1100_COMANDA_ORDER_TITLE = 1100;
    /**
     * From 1100 through 1123 each value is used once, and the table group and the key-label group
     * continue at 1124 and 1132 without a break. The three commented groups therefore form one
     * unbroken run from 1100 to 1141.
     */
    public int M_1101_COMANDA_TRANSMITTED = 1101;
    public int M_1102_COMANDA_ROOM = 1102;
    public int M_1103_COMANDA_TABLE = 1103;
    public int M_1104_COMANDA_FREE_VARIANT = 1104;
    public int M_1105_COMANDA_ITEM = 1105;
    public int M_1106_REQUESTED_VARIANT = 1106;
    public int M_1107_COMANDA_XACT = 1107;
    public int M_1108_COMANDA_TIME = 1108;
    public int M_1109_VARIANT_TITLE = 1109;
    public int M_1110_COMANDA_COMPLETE = 1110;
    public int M_1111_COMANDA_EXECUTED_BY = 1111;
    public int M_1112_MAIN_COURSE = 1112;
    public int M_1113_FOLLOWING_DISH = 1113;
    public int M_1114_KITCHEN_PRINTERS = 1114;
    public int M_1115_PRT_NOT_POSSIBLE_OFFLINE = 1115;
    public int M_1116_FMT_K_PRINTER_OFFLINE = 1116;
    public int M_1117_TRY_ANOTHER_PRINTER = 1117;
    public int M_1118_FOUND_ANOTHER_PRINTER = 1118;
    public int M_1119_OK_TO_PRINT_ON_THIS = 1119;
    public int M_1120_NO_ASSOCIATED_PRINTERS = 1120;
    public int M_1121_NO_PRINTERS_DEFINED = 1121;
    public int M_1122_CONNECTING_TO_PRINTERS = 1122;
    public int M_1123_WARNING_PRINTER_OFFLINE = 1123;
    //Table management
    public int M_1124_SELECT_FREE_TABLE = 1124;
    public int M_1125_TABLE_NUMBER_LABEL = 1125;
    public int M_1126_SET_NUMBER_OF_SEATS_TITLE = 1126;
    public int M_1127_NUMBER_OF_SEATS_LABEL = 1127;
    public int M_1128_SERVED_TABLE = 1128;
    public int M_1129_TABLE_NOT_VALID = 1129;
    public int M_1130_SEATS_NUMBER_NOT_VALID = 1130;
    public int M_1131_TABLE_ALREADY_IN_USE = 1131;

    //Virtual Key names
    public int M_1132_VK_LABEL_VOID = 1132;
    /**
     * After M_1141_VK_LABEL_PERC_DISC the next value is 1151, so 1142 to 1150 have no name here.
     * M_1133_VK_LABEL_DISCOUNT (1133) and M_51392_DISCOUNT (51392) are separate values.
     */
    public int M_1133_VK_LABEL_DISCOUNT = 1133;
    public int M_1134_VK_LABEL_VARIANT = 1134;
    public int M_1135_VK_LABEL_COURSE_UP = 1135;
    public int M_1136_VK_LABEL_COURSE_DOWN = 1136;
    public int M_1137_VK_LABEL_BACK = 1137;
    public int M_1138_VK_LABEL_ENTER = 1138;
    public int M_1139_VK_LABEL_DELETE = 1139;
    public int M_1140_VK_LABEL_BACK_SPACE = 1140;
    public int M_1141_VK_LABEL_PERC_DISC = 1141;


    //Void operation
    public int M_1151_VOID_ITEM_TITLE = 1151;
    /**
     * The void group holds 1151 to 1155, five consecutive values. M_1152_CODE_TO_VOID and
     * M_1154_CODE_TO_VOID_LABEL differ by two, with M_1153 between them.
     */
    public int M_1152_CODE_TO_VOID = 1152;
    public int M_1153_CODE_TO_VOID_NOT_FOUND = 1153;
    public int M_1154_CODE_TO_VOID_LABEL = 1154;
    public int M_1155_CODE_NOT_INSIDE_RECEIPT = 1155;

    //EOD Report
    public int M_1161_EOD_STORE_REPORT_TITLE = 1161;
    /**
     * The EOD group runs from 1161 to 1179, nineteen values. M_1170_EOD_REP_THEORETIC_AMT is the
     * tenth, 1161 + 9. Values 1156 to 1160, between the void group and this one, are not declared.
     */
    public int M_1162_EOD_OPER_REPORT_TITLE = 1162;
    public int M_1163_EOD_REP_NO_MOVEMENTS = 1163;
    public int M_1164_EOD_REP_EXECUTED_BY = 1164;
    public int M_1165_EOD_REP_TENDER_TYPE = 1165;
    public int M_1166_EOD_REP_INITIAL_VALUE = 1166;
    public int M_1167_EOD_REP_DEPOSITS = 1167;
    public int M_1168_EOD_REP_PICKUPS = 1168;
    public int M_1169_EOD_REP_DAILY_SALES = 1169;
    public int M_1170_EOD_REP_THEORETIC_AMT = 1170;
    public int M_1171_EOD_REP_CLOSING_DECL = 1171;
    public int M_1172_EOD_REP_OVERUNDER = 1172;
    public int M_1173_EOD_REP_TOTAL = 1173;
    public int M_1174_EOD_REP_TIME_SLOT = 1174;
    public int M_1175_EOD_REP_HOUR_SALES = 1175;
    public int M_1176_EOD_REP_CUSTOMERS = 1176;
    public int M_1177_EOD_REP_ITEMS_SOLD = 1177;
    public int M_1178_EOD_REP_FNAME_PREFIX = 1178;
    public int M_1179_EOD_REP_DIALOG_TITLE = 1179;


    //return - from CC
    public int RC_M_2001_WRONG_COLOR = 2001; //colore sbagliato
    /**
     * The RC_M_ values run from 2001 to 2007 in order, just below the PAYBACK block at 2020 to
     * 2030, so 2008 to 2019 carry no name in this interface.
     */
    public int RC_M_2002_WRONG_SIZE = 2002; //taglia sbagliato
    public int RC_M_2003_BROKEN = 2003; //guasto
    public int RC_M_2004_DEFECTED = 2004; //difettoso
    public int RC_M_2005_SALE_OFF = 2005; //sconto locale
    public int RC_M_2006_DEMO_ITEM = 2006; //articolo demo
    public int RC_M_2007_MISTYPE = 2007; //errore di type

    /**
     * NS_M_819_CASH_FUND (819) and NS_M_820_SCO_WEIGHTS_MNT (820) lie numerically among the
     * restaurant values from 800 upward but are declared here. Source order has no effect on
     * values, so neighbours in the file are not neighbours in number. NS_M_819_CASH_FUND and
     * M_51625_CASH_FUND (51625) are separate.
     */
    public int NS_M_819_CASH_FUND = 819;
    public int NS_M_820_SCO_WEIGHTS_MNT = 820;

    // Poke POS
    public int NS_M_3000_PPINIT = 3000;
    /**
     * NS_M_3000_PPINIT to NS_M_3011_LOG_OFF occupy 3000 through 3011 with no gap. M_24_LOGOUT (24)
     * and NS_M_3011_LOG_OFF (3011) are different values for similar labels.
     */
    public int NS_M_3001_TOT_DISC = 3001;
    public int NS_M_3002_RETURN = 3002;
    public int NS_M_3003_SUSP_RES = 3003;
    public int NS_M_3004_PAUSE = 3004;
    public int NS_M_3005_CLK_IN = 3005;
    public int NS_M_3006_CLK_OUT = 3006;
    public int NS_M_3007_CHG_PW = 3007;
    public int NS_M_3008_CANCEL = 3008;
    public int NS_M_3009_MAIL_RCPT = 3009;
    public int NS_M_3010_PRINT_LAST = 3010;
    public int NS_M_3011_LOG_OFF = 3011;

    // Operation menu
    public int NS_M_3040_OPER_MAINT = 3040;
    /**
     * The operation menu numbers skip around: 3040, then 3046 to 3053, 3062, 3064, 3065 to 3074,
     * 3077 to 3083, 3086, and 3088 to 3091. So 3041 to 3045, 3054 to 3061, 3063, 3075, 3076, 3084,
     * 3085 and 3087 have no name in this interface.
     */
    public int NS_M_3046_CASH_COUNT = 3046;
    public int NS_M_3047_Z_READ = 3047;
    /**
     * NS_M_3048_LOAN (3048) and M_51623_LOAN (51623) are two different ints. The same split
     * applies to NS_M_3049_PICKUP and M_1168_EOD_REP_PICKUPS (1168).
     */
    public int NS_M_3048_LOAN = 3048;
    public int NS_M_3049_PICKUP = 3049;
    public int NS_M_3050_CLOSING_D = 3050;
    public int NS_M_3051_TRAN_TND = 3051;
    public int NS_M_3052_PAYIN = 3052;
    public int NS_M_3053_PAYOUT = 3053;

    /**
     * NS_M_3062_INITIAL_DECL (3062) and M_51624_INIT_DECLARATION (51624) read alike but are
     * separate values, so each must be handled wherever the other is.
     */
    public int NS_M_3062_INITIAL_DECL = 3062;

    public int NS_M_3064_COMPLETE_OK = 3064;

    public int NS_M_3065_TND_MAINT = 3065;
    public int NS_M_3066_SELECT_TND_D = 3066;
    public int NS_M_3067_SELECT_TND_U = 3067;
    public int NS_M_3068_TND_LIST = 3068;
    public int NS_M_3069_TND_ID = 3069;
    public int NS_M_3070_TENDER = 3070;
    public int NS_M_3071_DELETED = 3071;
    public int NS_M_3072_TND_ADD_ERR = 3072;
    public int NS_M_3073_MODIFIED = 3073;
    public int NS_M_3074_USER_PROFILE = 3074;

    public int NS_M_3077_STORE_MNT = 3077;
    public int NS_M_3078_COMPANY_USER = 3078;
    public int NS_M_3079_LOGO_USER = 3079;
    public int NS_M_3080_STORE_USER = 3080;
    /**
     * The three PROFILE names reuse the digits 3078, 3079 and 3080 from the USER names just above
     * but hold 3081, 3082 and 3083. Callers receive the value, so NS_M_3078_COMPANY_PROFILE equals
     * 3081 and differs from NS_M_3078_COMPANY_USER at 3078, and a logged number must be matched by
     * value, not by name digits.
     */
    public int NS_M_3078_COMPANY_PROFILE = 3081;
    public int NS_M_3079_LOGO_PROFILE = 3082;
    public int NS_M_3080_STORE_PROFILE = 3083;

    public int NS_M_3086_BARCODE_MAINTENANCE = 3086;
    /**
     * NS_M_3086_BARCODE_MAINTENANCE is followed by 3088, leaving 3087 unnamed. NS_M_3088 to
     * NS_M_3091 then step by one.
     */
    public int NS_M_3088_BARCODE_LIST = 3088;
    public int NS_M_3089_BARCODE_ID = 3089;
    public int NS_M_3090_PATTERN = 3090;
    public int NS_M_3091_MEANING = 3091;

    //3107
    public int M_3107_OP_PERIOD_NOT_OPEN = 3107;
    /**
     * M_3107_OP_PERIOD_NOT_OPEN through M_3109_MNT_ACC_PARMS_TITLE are three consecutive values.
     * M_3126_CP_PROC_PERIOD_NOT_OPEN (3126) and M_3143_PERIOD_ALREADY_OPEN (3143) carry related
     * labels at their own numbers.
     */
    public int M_3108_STORE_PERIOD_NOT_OPEN = 3108;
    public int M_3109_MNT_ACC_PARMS_TITLE = 3109;

    /**
     * The close-period group fills 3120 to 3129 with no gap. The five HDR_ names inside it take
     * 3121 to 3125, so a header index i from 0 to 4 corresponds to value 3121 + i.
     */
    public int M_3120_CLOSE_PERIOD_PROC_TITLE = 3120;
    public int M_3121_HDR_CLOSING_STEP = 3121;
    public int M_3122_HDR_STEP_ID = 3122;
    public int M_3123_HDR_STEP_DESCRIPTION = 3123;
    public int M_3124_HDR_STEP_STATUS = 3124;
    public int M_3125_HDR_STEP_DEPENDANCE = 3125;
    public int M_3126_CP_PROC_PERIOD_NOT_OPEN = 3126;
    public int M_3127_CP_TITLE_REFRESH = 3127;
    public int M_3128_NO_STEP_PLANNED = 3128;
    public int M_3129_CLOSE_PERIOD_AREUSURE = 3129;

    /**
     * The open-period group fills 3140 to 3149 with no gap, ten values, and nothing is declared
     * from 3150 to 3192.
     */
    public int M_3140_OPEN_PERIOD_TITLE = 3140;
    public int M_3141_OPEN_PERIOD_SUCCESS = 3141;
    public int M_3142_OPEN_PERIOD_AREUSURE = 3142;
    public int M_3143_PERIOD_ALREADY_OPEN = 3143;
    public int M_3144_STILL_OPEN_TITLE = 3144;
    public int M_3145_SEARCH_PLACEH = 3145;
    /**
     * M_3146_USER_ID and M_3147_USER_NAME share tags with M_179_USER_ID (179) and M_177_USER_NAME
     * (177) but not their values. M_3148_USER_FAMILY_NAME (3148) and M_178_USER_FNAME (178) are
     * likewise separate.
     */
    public int M_3146_USER_ID = 3146;
    public int M_3147_USER_NAME = 3147;
    public int M_3148_USER_FAMILY_NAME = 3148;
    public int M_3149_PERIOD_OPEN = 3149;


    //3193
    public int M_3193_MNT_MONITOR = 3193;
    /**
     * M_3193_MNT_MONITOR through M_3199_MNT_EXIT form seven consecutive values. M_3198_MNT_ADD
     * (3198) is distinct from M_163_ADD (163) and M_223_ADD (223).
     */
    public int M_3194_MNT_START = 3194;
    public int M_3195_MNT_SAVE = 3195;
    public int M_3196_MNT_UPD = 3196;
    public int M_3197_MNT_DEL = 3197;
    public int M_3198_MNT_ADD = 3198;
    public int M_3199_MNT_EXIT = 3199;


    //3200
    public int M_3200_SYSADMIN = 3200;
    /**
     * The 3200 section is laid out as triples in the fixed order ITMGRP, DPTGRP, BASKET, with each
     * triple three higher than the last. BASKET is always the third member: 3203, 3206, 3209, 3212
     * and 3215. The value for triple t (0 to 4) and member m (0 to 2) is 3201 + 3t + m; for
     * example, the DPTGRP description is 3201 + 9 + 1 = 3211.
     */
    public int M_3201_ITMGRP = 3201;
    public int M_3202_DPTGRP = 3202;
    public int M_3203_BASKET = 3203;

    public int M_3204_ITMGRP_PLACEH = 3204;
    public int M_3205_DPTGRP_PLACEH = 3205;
    public int M_3206_BASKET_PLACEH = 3206;

    public int M_3207_ITMGRP_HD_ID = 3207;
    public int M_3208_DPTGRP_HD_ID = 3208;
    public int M_3209_BASKET_HD_ID = 3209;

    public int M_3210_ITMGRP_HD_DESCR = 3210;
    public int M_3211_DPTGRP_HD_DESCR = 3211;
    public int M_3212_BASKET_HD_DESCR = 3212;

    public int M_3213_ITMGRP_MNT = 3213;
    public int M_3214_DPTGRP_MNT = 3214;
    public int M_3215_BASKET_MNT = 3215;

    /**
     * M_3216_SELECT_FROM to M_3220_INS_UPD_GRP continue straight on from the triples, so the 3200
     * section covers 3200 to 3220 with every value declared exactly once.
     */
    public int M_3216_SELECT_FROM = 3216;
    public int M_3217_ELEMENTS = 3217;
    public int M_3218_ELEM_IN_THE_GRP = 3218;
    public int M_3219_ERR_INS_UPD_GRP = 3219;
    public int M_3220_INS_UPD_GRP = 3220;


    //Tender Constraints 3230
    public int M_3231_TND_CONSTR_TITLE = 3231;
    /**
     * The tender constraint group holds 3231 to 3236 in order. No name in this interface holds
     * 3230 itself.
     */
    public int M_3232_TNDC_CODE_TYPE = 3232;
    public int M_3233_TNDC_CODE = 3233;
    public int M_3234_TNDC_PAYMENT = 3234;
    public int M_3235_TNDC_ACTION = 3235;
    public int M_3236_TND_CONSTR_LIST = 3236;

    // KTWO 3300
    public int M_3300_ORDER_NUMBER = 3300;
    /**
     * M_3301_BTN_LBL_RECALL (3301) is followed by M_3320_BTN_LBL_SELL (3320), so 3302 to 3319 are
     * undeclared. The vel code names then run on from 3321.
     */
    public int M_3301_BTN_LBL_RECALL = 3301;

    public int M_3320_BTN_LBL_SELL = 3320;
    // vel code
    public int M_3321_VEL_CODE_TITLE = 3321;
    public int M_3322_VEL_CODE_PH = 3322;
    public int M_3323_VEL_CODE_ID = 3323;
    public int M_3324_VEL_CODE_TYPE = 3324;
    public int M_3325_VEL_CODE_DESCR = 3325;
    public int M_3326_VEL_CODE_DEF = 3326;
    public int M_3327_VEL_CODE_DEVID = 3327;
    /**
     * M_3330_VEL_CODE_INS_ERR follows 3327, so 3328 and 3329 carry no name here. M_51480_VEL_CODES
     * (51480) is a separate value with a similar tag.
     */
    public int M_3330_VEL_CODE_INS_ERR = 3330;

    // PROMOTION
    public int M_10160_TITLE_PROMOTION_LIST = 10160;
    /**
     * The promotion group holds 10160 to 10166 in order. It and M_10201_ITEMFILTER_TITLE are the
     * only values declared between 3330 and 50000.
     */
    public int M_10161_PH_PROMOTION_ID = 10161;
    public int M_10162_PROMO_PRIORITY = 10162;
    public int M_10163_PROMO_CODE = 10163;
    public int M_10164_PROMO_DESCRIPTION = 10164;
    public int M_10165_PROMO_REWARD = 10165;
    public int M_10166_PROMO_STATUS = 10166;

    //ITEM FILTER
    public int M_10201_ITEMFILTER_TITLE = 10201;

    //RESTAURANT DEFINITIONS
    public int M_811_MNT_TABLES = 811;
    /**
     * The restaurant table values are declared out of numeric order: 811 and 812 come before 800,
     * 805, 809 and 813. Between 800 and 813 only those six are named, so 801 to 804, 806 to 808
     * and 810 match nothing here.
     */
    public int M_812_PH_TABLES = 812;
    public int M_800_MNT_TABLE_ID = 800;
    public int M_805_MNT_TABLE_DESCR = 805;
    public int M_809_MNT_TABLE_SEATS = 809;
    public int M_813_MNT_TABLE_ERR = 813;

    //RESTAURANT - MENU ITEM DEFINITION
    public int M_870_MNT_REST_ITEMS_TITLE = 870;
    /**
     * The menu item group runs from 870 to 876, and the menu group continues at 877 to 882, so 870
     * to 882 is one unbroken span.
     */
    public int M_871_MNT_REST_HDR_ITEMID = 871;
    public int M_872_MNT_REST_PH_ITEMCODE = 872;
    public int M_873_MNT_REST_HDR_STORE = 873;
    public int M_874_MNT_REST_HDR_ACTIVE = 874;
    public int M_875_MNT_ITEM_DESCR = 875;
    public int M_876_ERR_ADD_REST_ITEM = 876;


    public int M_877_MNT_REST_MENU_TITLE = 877;
    public int M_878_MNT_REST_HDR_MENU = 878;
    /**
     * M_878_MNT_REST_MENU and M_878_MNT_REST_HDR_MENU both hold 878. Either name yields the same
     * int, so a switch cannot list both as case labels, and a map keyed by these values keeps only
     * one entry for them.
     */
    public int M_878_MNT_REST_MENU = 878;
    public int M_879_MNT_REST_HDR_ITEMNUM = 879;
    public int M_880_MNT_REST_ITEM_ACTIVE = 880;
    public int M_881_MNT_REST_ITEM_NOT_ACTIVE = 881;
    public int M_882_MNT_REST_ITEM_STATUS = 882;


    public int M_900_MENU_DEF_MNT_TITLE = 900;
    public int M_901_MENU_DEF_HDR_ID = 901;
    public int M_902_MENU_DEF_HDR_DESCR = 902;
    public int M_903_MENU_DEF_PLACEH_DESCR = 903;

    /**
     * The room group mirrors the menu-definition group at 900 one to one: title at offset 0,
     * header id at 1, header description at 2 and placeholder at 3. M_953_REST_ROOM_PLACEH_DESCR
     * is therefore 950 + 3, just as M_903_MENU_DEF_PLACEH_DESCR is 900 + 3.
     */
    public int M_950_REST_ROOM_MNT_TITLE = 950;
    public int M_951_REST_ROOM_HDR_ID = 951;
    public int M_952_REST_ROOM_HDR_DESCR = 952;
    public int M_953_REST_ROOM_PLACEH_DESCR = 953;


    // PAYBACK 2020
    public int M_2020_PAYBACK1 = 2020;
    /**
     * Every PAYBACK name carries the digits 2020, but the values step by one from 2020. PAYBACKn
     * holds 2019 + n, so PAYBACK2 is 2021 and PAYBACK11 is 2030.
     */
    public int M_2020_PAYBACK2 = 2021;
    public int M_2020_PAYBACK3 = 2022;
    public int M_2020_PAYBACK4 = 2023;
    public int M_2020_PAYBACK5 = 2024;
    public int M_2020_PAYBACK6 = 2025;
    public int M_2020_PAYBACK7 = 2026;
    public int M_2020_PAYBACK8 = 2027;
    public int M_2020_PAYBACK9 = 2028;
    public int M_2020_PAYBACK10 = 2029;
    public int M_2020_PAYBACK11 = 2030;



    // 50000
    public int M_50000_CANCEL = 50000;
    /**
     * Constants from 50000 upward are spread through the rest of the file out of numeric order;
     * for example, 50004 to 50017 appear under the payment comment further down and 50020 after
     * them. Finding a free value therefore means checking the whole file. Across 50000 to 50387,
     * only 50084, 50237, 50277 and 50278 have no constant.
     */
    public int M_50001_CONFRM_CANCEL = 50001;
    public int M_50002_TICKT_SALE = 50002;
    public int M_50003_DUR_TICKT_SALE = 50003;
    /**
     * M_50018_FCC_GLORY and M_50019_GLORY_RESTART are followed here by 50021. The value 50020
     * belongs to M_50020_UNAUTHORIZED_REQUEST, declared further down.
     */
    public int M_50018_FCC_GLORY = 50018;
    public int M_50019_GLORY_RESTART = 50019;
    public int M_50021_PRINTER_NOT_FOUND = 50021;
    public int M_50022_PRINTER_QUESTION = 50022;
    public int M_50023_CLOSING_TRANSACTION = 50023;
    public int M_50024_PAY_REMAINING_ITEMS = 50024;
    public int M_50025_SHOPPING_ALRDY_PAID_ONLINE = 50025;
    public int M_50026_SUCCESSFLLY_HANDED_OVER = 50026;
    public int M_50027_NEGATIVE_TRANSACTION = 50027;
    public int M_50028_PRINT_RETURN_VOUCHER = 50028;
    public int M_50029_FORCING_WEIGHT = 50029;
    public int M_50030_CONFRM_LAST_ITEM_WEIGHT = 50030;
    public int M_50031_SUPERVISOR_MODE = 50031;
    public int M_50032_TAKE_STATION_CTRL = 50032;
    public int M_50033_AUTHORIZATION_REQUEST_FOR = 50033;
    public int M_50034_REQUEST_BY = 50034;
    public int M_50070_DAILY_CLOSING = 50070;
    public int M_50071_Z_READ_QUESTION = 50071;
    /**
     * M_50127_REPORT_WAIT to M_50141_INSERT_ORIGINAL_RECEIPT_BARCODE form fifteen consecutive
     * values. M_50142 sits further down, ahead of M_50143 to M_50168 in the 50072 block.
     */
    public int M_50127_REPORT_WAIT = 50127;
    public int M_50128_THE_WAIT_LASTS_WANT_KEEP_WAITING = 50128;
    public int M_50129_SYSTEM_OFFLINE = 50129;
    public int M_50130_WNT_MAKE_INITIAL_STATEMENT_THOUGH_OFFLINE = 50130;
    public int M_50131_SEQR_PAYMENT_TIMEOUT = 50131;
    public int M_50132_ABORT_PAYMENT = 50132;
    public int M_50133_PRINT_ERROR = 50133;
    public int M_50134_WNT_REPRINT_RECEIPT = 50134;
    public int M_50135_MOTIVATE_RENDER = 50135;
    public int M_50136_FIRST_CHOOSE_REASON_THEN_ARTICLE = 50136;
    public int M_50137_CUSTOMERS_DETAIL_FOR_RETURN = 50137;
    public int M_50138_INSERT_NAME_LASTNAME = 50138;
    public int M_50139_CONTINUE_RETURN_PROCEDURE_OFFLINE = 50139;
    public int M_50140_RETURN_BY_RECEIPT = 50140;
    public int M_50141_INSERT_ORIGINAL_RECEIPT_BARCODE = 50141;

    /**
     * M_50277_GIFT_CRD_OR_ARTCL holds 50275 and M_50278_DO_U_WANT_SELL_GIFT_CRD holds 50276. These
     * are the same values as M_50275_VOUCHER_ERROR and M_50276_REFUND_VOUCHER_IS_PAYMENT. No
     * constant holds 50277 or 50278.
     */
    public int M_50277_GIFT_CRD_OR_ARTCL = 50275;
    public int M_50278_DO_U_WANT_SELL_GIFT_CRD = 50276;


    /**
     * Only part of 50346 to 50361 is declared here. 50348 sits in the customer-data group, 50349
     * and 50350 in the long list below, 50351 among the 50213 group, and 50355 beside 50365, so
     * the range is complete only across the whole file.
     */
    public int M_50346_VAT_CODE_NOT_CONGRUOUS_AS_ITALIAN = 50346;
    public int M_50347_DO_U_WNT_PROCEED_TO_ISSUE_INVOICE_FOREIGN_CUSTM = 50347;
    public int M_50352_MACHINE_RESET = 50352;
    public int M_50353_ARE_U_SURE_WANT_RESET = 50353;
    public int M_50354_GLORY_RESET = 50354;
    public int M_50356_SCALE_LOCK = 50356;
    public int M_50357_ARE_U_SURE_WNT_BLOCK_SCALE = 50357;
    public int M_50358_SCALE_UNLOCK = 50358;
    public int M_50359_ARE_U_SURE_WNT_UNLOCK_SCALE = 50359;
    public int M_50360_WEIGHT_RESET = 50360;
    public int M_50361_ARE_U_SURE_WNT_RESET_WEIGHT = 50361;


    //payment messages 50004-50017
    public int M_50004_LIMIT_FOR_PAYMENT = 50004;
    /**
     * The payment group fills 50004 to 50017 with no gap. Together with the four values above,
     * 50000 to 50019 are all named.
     */
    public int M_50005_LIMIT_FOR_PAYMENT_REACHED = 50005;
    public int M_50006_NOT_INPUT = 50006;
    public int M_50007_PAYMENT_IN_NOT_ALLOWED = 50007;
    public int M_50008_EXCESSIVE_AMOUNT = 50008;
    public int M_50009_NOT_ALLOW_REMAINDER = 50009;
    public int M_50010_PAYMENT_NOT_ALLOWED = 50010;
    public int M_50011_CHOOSE_OTHER_FORM_PAY = 50011;
    public int M_50012_MANDATORY_AMOUNT = 50012;
    public int M_50013_ENTER_CHOOSE_PAYMENT = 50013;
    public int M_50014_REST_NOT_ALLOWED = 50014;
    public int M_50015_ENTER_NOT_EXCED_AMOUNT = 50015;
    public int M_50016_AMOUNT_EXCED_LIMIT = 50016;
    public int M_50017_PAYMENT_FORM_LIMIT = 50017;

    /**
     * After M_50020_UNAUTHORIZED_REQUEST the list resumes at 50035 and runs without a gap to
     * 50069. 50021 to 50034 are declared near the top of the 50000 section.
     */
    public int M_50020_UNAUTHORIZED_REQUEST = 50020;
    public int M_50035_QUERY_RESULT = 50035;
    public int M_50036_SALES_VOUCHER = 50036;
    public int M_50037_WARNING_SALES_VOUCHER = 50037;
    public int M_50038_ERROR_RETRIVE_LAST_VOUCHER = 50038;
    public int M_50039_CLOSING_DECLARATION = 50039;
    public int M_50040_CLIENT_SELECTION = 50040;
    public int M_50041_WRONG_SELECTION = 50041;
    public int M_50042_BILL = 50042;
    public int M_50043_CF_PIVA_NOT_PRESENT = 50043;
    public int M_50044_DATA_MAINTENANCE_CENTER = 50044;
    public int M_50045_UNHANDLED_ACTION = 50045;
    public int M_50046_RECEIPT_BILL = 50046;
    public int M_50047_RECEIPT_NOT_FOUND = 50047;
    public int M_50048_ERROR_CHECKING_BILL_HISTORY = 50048;
    public int M_50049_SALES_RECEIPT = 50049;
    public int M_50050_NEW_GNRC_INPUT_HNDLIG = 50050;
    public int M_50051_CLLBCK_FIELD_IS_NULL = 50051;
    public int M_50052_UNHANDLED_CLLBCK = 50052;
    public int M_50053_GIFTCRD_MANAGEMENT = 50053;
    public int M_50054_FUNCTION_UNAVAILABLE_OFFLINE = 50054;
    public int M_50055_GIFTCRD = 50055;
    public int M_50056_CRRNT_EURO_BALANCE = 50056;
    public int M_50057_GIFTCRD_NOT_FOUND = 50057;
    public int M_50058_INSUFFICENT_CREDIT = 50058;
    public int M_50059_PRINT = 50059;
    public int M_50060_SAVED_IN_FILE = 50060;
    public int M_50061_PRINT_ERROR = 50061;
    public int M_50062_OP_NOT_ALLOWED = 50062;
    public int M_50063_WITH_CURRNT_TRANSACTION = 50063;
    public int M_50064_EMAIL_SERVICE = 50064;
    public int M_50065_EMAIL_SENT_TO = 50065;
    public int M_50066_PRCEED_PAYMENT_OR_CANCLL = 50066;
    public int M_50067_ORDER_FROM_E_COMMERCE = 50067;
    public int M_50068_ACCEPTED_ORDER = 50068;
    public int M_50069_SUSPEND_TRANSACTION = 50069;
    /**
     * M_50142 and M_50865 are placed in this group far from their numeric neighbours. 50865 lies
     * well above everything else in the 50000 range, whose next highest value is 50387.
     */
    public int M_50142_SRRY_REQUIRED_RECEIPT_WAS_NOT_FOUND = 50142;
    public int M_50865_SRRY_THE_RECEIPT_HAS_ALL_ITEMS_REFUNDED = 50865;
    /**
     * M_50275_VOUCHER_ERROR equals M_50277_GIFT_CRD_OR_ARTCL, and
     * M_50276_REFUND_VOUCHER_IS_PAYMENT equals M_50278_DO_U_WANT_SELL_GIFT_CRD. Code that receives
     * 50275 or 50276 cannot tell which name produced it.
     */
    public int M_50275_VOUCHER_ERROR = 50275;
    public int M_50276_REFUND_VOUCHER_IS_PAYMENT = 50276;
    public int M_50316_ERROR_NUMBER = 50316;
    public int M_50317_UNABLE_GET_INVOICE_NUM = 50317;
    public int M_50341_INPUT_ERROR = 50341;
    public int M_50342_CODE_ENTERED_NOT_CORRECT = 50342;
    public int M_50349_WARNING_SERVICE_NOT_ACTIVE_NOTIFY_HEADQRT = 50349;
    public int M_50350_ERROR_RECOVERING_CUSTOMER = 50350;
    /**
     * M_50362 and M_50363 fill in beside 50364 (the void-item name in the NS set 2 block) and
     * 50365 to 50367, so 50362 to 50367 are all named but split across three places.
     */
    public int M_50362_RETURN_TRANS_IN_PROGRESS = 50362;
    public int M_50363_ATTENTION_SALE_NOT_ALLWD = 50363;

    /**
     * This block runs from 50072 to 50083, skips 50084, then continues unbroken to 50126. 50085 to
     * 50126 occupy forty-two consecutive values.
     */
    public int M_50072_CASH_MNGMNT_NOT_CONFIGURED = 50072;
    public int M_50073_FRM_OF_PAYMNT_NOT_SUPPORTED = 50073;
    public int M_50074_CHOOSE_ANOTHER_PAYMENT_FRM = 50074;
    public int M_50075_INSERT_BANCOMAT = 50075;
    public int M_50076_OR_CREDIT_CARD = 50076;
    public int M_50077_AUTHORIZED = 50077;
    public int M_50078_CANC_RQST_NOT_SUCCESSFUL = 50078;
    public int M_50079_PRSS_KEY_TO_GO_BACK = 50079;
    public int M_50080_SOLD_ITEMS = 50080;
    public int M_50081_TRANSACTION_TOTAL = 50081;
    public int M_50082_SUSPENDED_TRANSACTION = 50082;
    public int M_50083_PAYMENT = 50083;
    //50084 not used
    public int M_50085_DAILY_TAX_TOTAL_REQUEST = 50085;
    public int M_50086_PLEASE_WAIT = 50086;
    public int M_50087_NONE = 50087;
    public int M_50088_TAX_CLOSING_NUM_REQUEST = 50088;
    public int M_50089_FISCAL_TOT = 50089;
    public int M_50090_SERIAL_NUM_REQUEST = 50090;
    public int M_50091_CLOSING = 50091;
    public int M_50092_TAX_RECEIPTS_REQUEST = 50092;
    public int M_50093_NO_TAX_RECEIPTS_REQUEST = 50093;
    public int M_50094_FISCAL_CLOSURE_REQUEST_Z = 50094;
    public int M_50095_FISCAL_CLOSURE_PERFORMED = 50095;
    public int M_50096_PRSS_KEY_CONCLUDE = 50096;
    public int M_50097_PRINTER_COMUNICATION_ERROR = 50097;
    public int M_50098_PRINTER_ON_OFF = 50098;
    public int M_50099_PRESS_OK_RETRY = 50099;
    public int M_50100_ERROR_DURING_ZREAD_PRINT = 50100;
    public int M_50101_PRINT_CONTROL = 50101;
    public int M_50102_NOT_ALLOWED_FUNCTION = 50102;
    public int M_50103_PERMIT_ONLY_FUNCTION_HOME_DELIVERY = 50103;
    public int M_50104_FUNCTION_AVAILABLE_AFTER_ORDER_RECOVERY = 50104;
    public int M_50105_FUNCT_NOT_ALLOWED_PAYMENT_ALRD_MADE = 50105;
    public int M_50106_ENTER_VOUCHER_CODE = 50106;
    public int M_50107_VOUCHER_CODE = 50107;
    public int M_50108_CODE_NOT_VALID = 50108;
    public int M_50109_THE_CODE = 50109;
    public int M_50110_NOT_COUPON = 50110;
    public int M_50111_SALE_NOT_ALLOWED = 50111;
    public int M_50112_ADDITIONAL_INFORMATION = 50112;
    public int M_50113_NO_ADDITIONAL_INFORMATION = 50113;
    public int M_50114_FOR_ARTICLE = 50114;
    public int M_50115_NO_CASH_DELIVERY = 50115;
    public int M_50116_ORIGINAL_TRANSACTION = 50116;
    public int M_50117_TERMINAL = 50117;
    public int M_50118_OPERATOR = 50118;
    public int M_50119_TOTAL = 50119;
    public int M_50120_DEPOSITED = 50120;
    public int M_50121_ERROR_CONTACT_MAIN_CRATE = 50121;
    public int M_50122_MONEY_ESTIMATE_IMPOSSIBLE = 50122;
    public int M_50123_ESTIMATE_MONEY_REND = 50123;
    public int M_50124_EURO = 50124;
    public int M_50125_PARTIAL_CANCELLATION = 50125;
    public int M_50126_HOW_MNY_ITEM_WANT_MAINTAIN = 50126;
    /**
     * M_50143 to M_50168 continue the same run as twenty-six consecutive values, 50168 − 50143 + 1
     * = 26. 50127 to 50142 are declared earlier in the file.
     */
    public int M_50143_REMOVE_BAG_FROM_PLATE = 50143;
    public int M_50144_WEIGHT_DETECTED = 50144;
    public int M_50145_HELP = 50145;
    public int M_50146_SELF_SHOPPING = 50146;
    public int M_50147_TO_GET_STARTED = 50147;
    public int M_50148_PRESS_THE_START_BUTTON = 50148;
    public int M_50149_START = 50149;
    public int M_50150_PUT_ARTICLE_ON_SCALE = 50150;
    public int M_50151_WRAP_ARTICLE = 50151;
    public int M_50152_CHECK_BALANCE_ITEM = 50152;
    public int M_50153_CONFIRM_CUSTOMERS_CONTAINER = 50153;
    public int M_50154_SUPERVISOR_CODE_TO_CONFIRM = 50154;
    public int M_50155_SUPERVISOR_INTERVENTION = 50155;
    public int M_50156_ENTER_SUPERVISOR_CODE = 50156;
    public int M_50157_ENTER_CUSTOMER_CODE = 50157;
    public int M_50158_E_COMMERCE_ORDER = 50158;
    public int M_50159_ENTER_ORDER_NUMBER = 50159;
    public int M_50160_ENTERING_CUSTOMER_ID = 50160;
    public int M_50161_NAME_LASTNAME = 50161;
    public int M_50162_CUSTOMER_DATA = 50162;
    public int M_50163_ENTER_GIFT_CODE = 50163;
    public int M_50164_GIFT_CARD_RECHARGE = 50164;
    public int M_50165_ENTER_AMOUNT_TO_LOAD = 50165;
    public int M_50166_THNX_YOU_FOR_USING = 50166;
    public int M_50167_HIS_FIDELITY_CARD = 50167;
    public int M_50168_FIDELITY_CARD_SAVED_YOU = 50168;
    public int M_50249_CRATE = 50249;
    /**
     * M_50314_INVALID_CARD_CODE and M_50315_CHECK_DIGIT_WRONG sit here, apart from 50316 and
     * 50317, which appear in the earlier list.
     */
    public int M_50314_INVALID_CARD_CODE = 50314;
    public int M_50315_CHECK_DIGIT_WRONG = 50315;

    /**
     * The customer-data group holds 50169 to 50177. M_50348_VERIFY_INVALID_VAT_OR_TAX_CODE is
     * appended to it even though its value lies far above.
     */
    public int M_50169_WRONG_CUSTOMER_DATA = 50169;
    public int M_50170_VERIFY = 50170;
    public int M_50171_NAME_VERIFY = 50171;
    public int M_50172_LASTNAME_VERIFY = 50172;
    public int M_50173_VERIFY_PIVA_OR_FISCAL_CODE_NOT_VALID = 50173;
    public int M_50174_CAP_VERIFY = 50174;
    public int M_50175_NOT_VALID = 50175;
    public int M_50176_CITY_VERIFY = 50176;
    public int M_50177_ADDRESS_VERIFY = 50177;
    public int M_50348_VERIFY_INVALID_VAT_OR_TAX_CODE = 50348;

    /**
     * 50178 to 50185 are consecutive. 50186 to 50188 follow below in the order 50188, 50186,
     * 50187, which has no effect on the values.
     */
    public int M_50178_SENT = 50178;
    public int M_50179_RESULT = 50179;
    public int M_50180_VOUCHER_PROCESSING_ERROR = 50180;
    public int M_50181_THNK_AND_GOODBYE = 50181;
    public int M_50182_CREDIT_NOTE = 50182;
    public int M_50183_STATUS = 50183;
    public int M_50184_TRANSACTION = 50184;
    public int M_50185_IN_PROGRESS = 50185;

    public int M_50188_WELCOME = 50188;
    public int M_50186_ELVIS_KITCHEN_CASH_DESK_OFFLINE = 50186;
    public int M_50187_KITCHEN_PAPER_PRINTER_EXHAUSTED = 50187;

    public int M_50189_PRINTER_OFFLINE_CHECK_STATUS = 50189;
    public int M_50190_FNSH_PAPER_ROLL_OR_OPEN_COVER = 50190;
    /**
     * M_50233 and M_50234, M_50240 and M_50312 are scattered values placed together here. Each
     * fills a single slot between groups declared elsewhere.
     */
    public int M_50233_ERROR_RETRIEVING_CODE = 50233;
    public int M_50234_ITEM_NOT_FOUND = 50234;
    public int M_50240_ELVIS_CRATE_ERROR_NO_TRANSACTION_SUSPENDED = 50240;
    public int M_50312_UNDEFINED_ELECT_PAYMENT = 50312;

    /**
     * 50191 to 50200 are named here except 50197, which appears as M_50197_SELECT_ITEM_TO_RETURN
     * in NS set 2.
     */
    public int M_50191_PRINTER_ERROR = 50191;
    public int M_50192_FISCAL_ERROR = 50192;
    public int M_50193_WAIT_FOR_PRINTER_ALIGN = 50193;
    public int M_50194_CONTINUE = 50194;
    public int M_50195_WAIT_FOR_PRINTER_RESET = 50195;
    public int M_50196_FIRST_RESOLVE_PRINTER_PROBLEM_BFR_CONTINUE = 50196;
    public int M_50198_WINEPTS_ERROR = 50198;
    public int M_50199_REMOVE_ARTICLE_FROM_PLATE = 50199;
    public int M_50200_REPLACE_ARTICLE_ON_PLATE = 50200;

    /**
     * 50213 to 50232 are all named in this group. M_50351_BALANCE_FOR_STORE is placed among them
     * without breaking that run.
     */
    public int M_50213_BASKET_ID = 50213;
    public int M_50214_INSERT_GROUP_DESCR = 50214;
    public int M_50215_GROUP_ID = 50215;
    public int M_50216_DESCRIPTION = 50216;
    public int M_50217_SRC_FOR_DB_FUNCTION = 50217;
    public int M_50218_FUNCTION_NAME = 50218;
    public int M_50219_APPLIES_ON = 50219;
    public int M_50220_FUNCTION_STATUS = 50220;
    public int M_50351_BALANCE_FOR_STORE = 50351;
    public int M_50221_STORED_PERIOD = 50221;
    public int M_50222_MOVEMENTS = 50222;
    public int M_50223_TRANSACTION_TYPE = 50223;
    public int M_50224_AMOUNT = 50224;
    public int M_50225_CASH_FLOW_FOR_TENDER = 50225;
    public int M_50226_BALANCE = 50226;
    public int M_50227_STORE = 50227;
    public int M_50228_SELECT_YOUR_ITEM = 50228;
    public int M_50229_ITEM_CODE = 50229;
    public int M_50230_CANNOT_BE_SOLD_TO_QUANTITY = 50230;
    public int M_50231_REVIEW_ARTICLE_TO_SCANNER = 50231;
    public int M_50232_SALE_TO_QUANTITY_NOT_ALLOWED = 50232;

    public int M_50235_CODE = 50235;
    public int M_50236_BACK = 50236;

    /**
     * After M_50236_BACK the next value is 50238, so 50237 is the one value in this stretch with
     * no name. 50240 is declared above, among the printer values.
     */
    public int M_50238_ENTER_ITEM_DETAILS = 50238;
    public int M_50239_UNITS_OF_MEASURE_WITH_DECIMALS = 50239;
    public int M_50241_TRANSACTION_DETAILS = 50241;
    public int M_50242_HANGING_ORDERS = 50242;
    public int M_50243_SELECT_COMMAND_TO_RETRIEVE = 50243;
    public int M_50251_IVA_SALE_FACILITATED = 50251;
    public int M_50252_PERCENTAGE = 50252;
    public int M_50253_YELLOW_BOX_IS_DOWN = 50253;
    public int M_50254_RECEIPT_AVAILABLE_ANNEX = 50254;
    public int M_50263_DISCNT_PRMTION_FOR_EVERY_AGE = 50263;
    public int M_50264_ENTER_CUSTOMER_AGE = 50264;
    public int M_50265_SALE_TO_DEPARTMENT = 50265;
    public int M_50266_DEPARTMENT_CODE = 50266;
    public int M_50267_DESCRIPTION = 50267;
    public int M_50268_SELL_NOT_ALLOW_WHILE_OPERATOR_WAITING = 50268;
    public int M_50269_TRY_TO_PASSING_ARTCL_AGAIN = 50269;
    public int M_50270_SELL_BY_QUANTITY_NOT_ALLWD_SELL_INDIVIDUAL = 50270;
    public int M_50271_ERROR = 50271;
    public int M_50279_FREE_RETURN_TRANSACTION = 50279;


    public int M_50284_PRICE = 50284;
    public int M_50285_ACTIVE = 50285;
    public int M_50286_WAITING_PRINTER_RSLT = 50286;
    public int M_50287_RECEIPT_CLOSING_SENT = 50287;
    public int M_50288_PLEASE_WAIT = 50288;

    /**
     * The payment-station group runs from 50299 to 50311, then 50313, 50318, 50319 and 50321. The
     * missing 50312, 50314 to 50317 and 50320 are declared in other groups.
     */
    public int M_50299_BUSY_PAYMENT_STATION = 50299;
    public int M_50300_PLS_WAIT_STATION_BUSY = 50300;
    public int M_50301_TRY_ANOTHER_PAYMENT_STATION_BUSY = 50301;
    public int M_50302_UNDERSTOOD = 50302;
    public int M_50303_ATTENTION = 50303;
    public int M_50304_PAYMENT_METHOD_NT_AVAILABLE = 50304;
    public int M_50305_PAYMENT_MTHD_NOT_CURR_AVAILABLE_CHOOSE_ANOTHER = 50305;
    public int M_50306_TOTAL_EXPENDITURE = 50306;
    public int M_50307_PLEASE_INSERT_CASH = 50307;
    public int M_50308_RETURN_VOUCHER = 50308;
    public int M_50309_ENTER_VOUCHER_CODE = 50309;
    public int M_50310_CANC_REQUEST_NOT_SUCCESS = 50310;
    public int M_50311_PRESS_BTN_GO_BCK = 50311;
    public int M_50313_ENTER_PAYBACK_CARD_CODE = 50313;
    public int M_50318_WAITING_TRANSACTION_INIT = 50318;
    public int M_50319_PLEASE_WAIT = 50319;
    public int M_50321_PICK_UP_REST = 50321;


    /**
     * 51364 to 51379 are placed between 50000-range groups but form their own run of sixteen
     * values. The next value, 51380, starts the group under M_51103 onward.
     */
    public int M_51364_CARD_IN_QUARANTINE = 51364;
    public int M_51365_NOT_FOUND = 51365;
    public int M_51366_INVOICE_ADDRESS_NOT_DEFINED = 51366;
    public int M_51367_ADDRESS_NOT_DEFINED = 51367;
    public int M_51368_AVAILABLE_AMOUNT_EURO = 51368;
    public int M_51369_DRAWER_CHECK = 51369;
    public int M_51370_CASH_LIMIT_EXCEEDED = 51370;
    public int M_51371_CONGRATULATION = 51371;
    public int M_51372_ENOGH_PTNS_FOR_CASH = 51372;
    public int M_51373_INSRT_CUSTOMER_FOR_BILLING = 51373;
    public int M_51374_PASS_CUSTOMER_CARD = 51374;
    public int M_51375_ENTERED_PRICE_EXCEEDS_LIMIT_THRESHOLD = 51375;
    public int M_51376_NO_ORDER_TO_CLOSE = 51376;
    public int M_51377_RETURNED_BY_RECEIPT = 51377;
    public int M_51378_CODE_ENTERED = 51378;
    public int M_51379_NOT_VALID = 51379;

    /**
     * M_50355_CASHIER_NOT_AVAILABLE stands alone, while 50365 to 50367 join 50362 to 50364 to
     * close the gap up to 50368.
     */
    public int M_50355_CASHIER_NOT_AVAILABLE = 50355;
    public int M_50365_SELECT_ONE_ROW = 50365;
    public int M_50366_QUANTITY = 50366;
    public int M_50367_PAID = 50367;

    //---------------------- NS set 2
    public int M_50197_SELECT_ITEM_TO_RETURN = 50197;

    /**
     * The INSERT group holds 50203 to 50212. M_50283_ADD_ARTICLE_TO_MENU at 50283 fills a single
     * slot between 50282 and 50284.
     */
    public int M_50203_INSERT_GROUP_NUMBER = 50203;
    public int M_50204_INSERT_ITEM_CODE = 50204;
    public int M_50205_INSERT_BASKET_DESCR = 50205;
    public int M_50206_INSERT_DEPARTEMENT_CODE = 50206;
    public int M_50207_INSERT_STOCK_NUMBER = 50207;
    public int M_50208_INSERT_TENDER_NUMBER = 50208;
    public int M_50209_INSERT_CLUSTER_NUMBER = 50209;
    public int M_50210_INSERT_CUSTOMER_CODE = 50210;
    public int M_50211_INSERT_CUSTOMER_NUMBER = 50211;
    public int M_50212_INSERT_FUNCTION_NAME = 50212;
    public int M_50283_ADD_ARTICLE_TO_MENU = 50283;

    public int M_50364_VOID_ITEM = 50364;

    public int M_50201_INSERT_CARD_OR_NAME = 50201;
    public int M_50202_INSERT_CODE_OR_DESCR = 50202;

    /**
     * 50244 to 50262 are all named, but across four places: 50244 to 50248 and 50255 to 50262
     * here, 50249 by the card-code values, 50250 below, and 50251 to 50254 in the earlier list.
     */
    public int M_50244_TO_REQUEST = 50244;
    public int M_50245_FISCAL_RECEIPT_N = 50245;
    public int M_50246_OF = 50246;
    public int M_50247_RETURN_RECEIPT_FOR = 50247;
    public int M_50248_THE_CUSTOMER = 50248;
    public int M_50255_FOR_CUSTOMER = 50255;
    public int M_50256_EMITTED_BY = 50256;
    public int M_50257_VALIDITY_FROM = 50257;
    public int M_50258_TO = 50258;
    public int M_50259_WORTH = 50259;
    public int M_50260_PERCENTAGE_DISCOUNT = 50260;
    public int M_50261_VALUE = 50261;
    public int M_50262_SEE_YOU_SOON = 50262;


    public int M_50289_WITHDRAWN = 50289;
    public int M_50290_ROUND_CLOSURE = 50290;
    public int M_50291_CASH_WITHDRAWN = 50291;
    public int M_50292_CASH_PAID = 50292;
    public int M_50293_CASHIER = 50293;
    public int M_50294_DATE_AND_HOUR = 50294;
    public int M_50295_STORE = 50295;
    public int M_50296_RESPONSIBLE_SIGNATURE_FOR_COLLECT = 50296;
    public int M_50250_ERROR_RECHARGE_ITEM = 50250;
    public int M_50272_WAITING_TO_RECONN = 50272;
    public int M_50273_ONE_MOMENT = 50273;
    public int M_50274_RECEIPT_REPRINT_SENT = 50274;
    public int M_50280_RETURNED_ARTCL = 50280;
    public int M_50281_SELECT_AT_LEAST_ONE_ARTCL = 50281;
    public int M_50282_FUNCTION_NOT_POSSIBLE = 50282;

    public int M_50297_PRINT_INVOICE = 50297;
    public int M_50298_WAITING_INVOICE_DATA = 50298;
    public int M_50320_DELIVERED_REST = 50320;

    public int M_50322_GLORY_INVENTORY = 50322;
    public int M_50323_REQUEST_INVENTORY_SUBMITTED = 50323;
    public int M_50324_REQUEST_REBOOT_SUBMITTED = 50324;
    public int M_50325_REQUEST_HARDWARE_RESET_SUBMITTED = 50325;
    public int M_50326_RESET_REQUEST_RESULT = 50326;
    public int M_50327_REBOOT_REQUEST_RESULT = 50327;
    public int M_50328_EXCEPTION = 50328;
    public int M_50329_TO_BE_PAID = 50329;

    public int M_50343_SPLIT_PAYMENT = 50343;
    public int M_50344_UNDFND_SPLIT_PAYMNT_MTHD = 50344;
    public int M_50345_FUNCTION_NOT_ALLOWED = 50345;

    /**
     * 50330 to 50340 are consecutive, and M_50368 and M_50369 follow after a jump. M_50369_CANCEL
     * (50369) differs from M_50000_CANCEL (50000), M_21_CANCEL (21) and NS_M_3008_CANCEL (3008).
     */
    public int M_50330_CANCEL_REQUIRED = 50330;
    public int M_50331_GLORY_NOT_AVAILABLE = 50331;
    public int M_50332_CANCEL_SUCCEEDED = 50332;
    public int M_50333_CANCEL_FAILD_CHECK_MACHINE = 50333;
    public int M_50334_DEPOSIT_COMPLETED = 50334;
    public int M_50335_PAYMENT_CANCELED = 50335;
    public int M_50336_MONEY_NOT_RETURNED = 50336;
    public int M_50337_GLORY_STATE_OF_ERROR = 50337;
    public int M_50338_GLORY_ERROR = 50338;
    public int M_50339_DELIVERED_REST_2 = 50339;
    public int M_50340_WITHDRAWN_MONEY_RETURNED = 50340;
    public int M_50368_CANCEL_ALL_REPLACEMENT_ITEMS = 50368;
    public int M_50369_CANCEL = 50369;

    /**
     * M_50370_ARE_U_SURE_WANT_FREE_RETURN and M_50370_TO_PAY both hold 50370. Neither can be told
     * apart from the other once passed as an int, and they cannot both be case labels in one
     * switch.
     */
    public int M_50370_ARE_U_SURE_WANT_FREE_RETURN = 50370;
    public int M_51280_RETURN_TRANSACTION_BY_LIST = 51280;
    public int M_51281_ARE_U_SURE_WANT_RETURN_FROM_TRANS = 51281;
    /**
     * M_50370_TO_PAY shares 50370 with the free-return prompt above. M_51341_TO_PAY (51341) and
     * M_50329_TO_BE_PAID (50329) are separate values.
     */
    public int M_50370_TO_PAY = 50370;
    public int M_50371_PAID = 50371;

    public int M_50372_TOTALLABEL = 50372;

    //ITM specific msg
    public int M_50373_SCPARLANTE_TITLE = 50373;
    /**
     * The ITM group pairs titles and texts: from 50373 to 50384 each TITLE holds an odd value and
     * the matching TEXT is one higher. For example, M_50381_DOWNPAYMENT_TITLE is 50381 and
     * M_50382_DOWNPAYMENT_TEXT is 50382. The group ends with 50385 to 50387.
     */
    public int M_50374_SCPARLANTE_TEXT = 50374;
    public int M_50375_LOTTERY_TITLE = 50375;
    public int M_50376_LOTTERY_TEXT = 50376;
    public int M_50377_GIFT_BOOKING_TITE = 50377;
    public int M_50378_GIFT_BOOKING_TEXT = 50378;
    public int M_50379_GIFT_WITHDRAWAL_TITLE = 50379;
    public int M_50380_GIFT_WITHDRAWAL_TEXT = 50380;
    public int M_50381_DOWNPAYMENT_TITLE = 50381;
    public int M_50382_DOWNPAYMENT_TEXT = 50382;
    public int M_50383_DOWNPAYMENT2VOUCHER_TITLE = 50383;
    public int M_50384_DOWNPAYMENT2VOUCHER_TEXT = 50384;
    public int M_50385_CURRENT_CODE = 50385;
    public int M_50386_ALREADY_INSERTED_OK_TO_REPLACE = 50386;
    public int M_50387_DOWNPAYMENT_INVALID_AMOUNT = 50387;

    /**
     * 51280 to 51289 are all named, counting M_51280 and M_51281 above, and the next value is
     * 51300. 51290 to 51299 are not declared.
     */
    public int M_51282_HOW_WAS_CUSTOMER_EXPERIENCE = 51282; //how was your shopping experience?
    public int M_51283_HAPPY = 51283;
    public int M_51284_NORMAL = 51284;
    public int M_51285_BAD = 51285;
    public int M_51286_PRICE = 51286;
    public int M_51287_NO_OPERATOR_WITH_OPEN_PERIOD = 51287;
    public int M_51288_CUSTOMER_ADDRESS_NOT_DEFINED = 51288;

    public int M_51289_DELIVERY_TIME_NOT_DEFINED = 51289;
    /**
     * From 51300 the values run without a gap to 51355. M_51300_ERROR and M_51311_ERROR are two
     * different ints.
     */
    public int M_51300_ERROR = 51300;
    public int M_51301_BLOCKED_CARD = 51301;
    public int M_51302_POINTS = 51302;

    public int M_51303_SPENT_POINTS = 51303;
    public int M_51304_BOOKED_POINTS = 51304;
    public int M_51305_VISITS = 51305;
    public int M_51306_TOTAL_PURCHASES = 51306;
    public int M_51307_AVAILABLE_BALANCE = 51307;
    public int M_51308_CREDIT_LIMIT = 51308;
    public int M_51309_CARD_DETAILS = 51309;
    public int M_51310_AVAILABLE_POINTS = 51310;

    public int M_51311_ERROR = 51311;
    public int M_51312_PASS_LOYALTY_CARD = 51312;
    public int M_51313_DONT_HAVE_ENOUGH_POINTS = 51313;
    public int M_51314_WANT_PAY_CASH_CONTIBUTION = 51314; //Do you want to pay with a cash contribution [U+x]?
    public int M_51315_FOR_REWARD = 51315; //for ["number"] reward(s)
    public int M_51316_REWARD_BOOKING = 51316; //Reward booking
    public int M_51317_DIRECT_REWARD_WITHDRAWAL = 51317; //Direct reward withdrawal
    public int M_51318_HOW_MANY_REWARDS = 51318; //How many rewards do you want?
    public int M_51319_VALUE_NOT_VALID = 51319;
    public int M_51320_WANT_RECEIPT_SENT_BY_EMAIL = 51320; //Do you want the receipt to be sent by email?
    public int M_51321_INSERT_EMAIL_TO_SEND_RECEIPT = 51321;
    public int M_51322_PAYMENT_WITH_POINTS = 51322;
    public int M_51323_CREDIT_PAYMENT = 51323;
    public int M_51324_WANT_PAY_EXPENSE_OF = 51324; // Do you want to pay the expense of [U+x] for "number"]points?
    public int M_51325_TOTAL = 51325;
    public int M_51326_OF_VAT = 51326; // of vat:
    public int M_51327_CHANGE = 51327;
    public int M_51328_POINTS_EARNED = 51328;
    public int M_51329_RECEIPT_ONLINE = 51329; //your online receipt
    public int M_51330_BODY = 51330; //Thank you. A receipt has been sent to your email address!
    public int M_51331_VOID = 51331;
    public int M_51332_CONFIRM = 51332;
    public int M_51333_CRONO = 51333;
    public int M_51334_CATEGORY = 51334;
    public int M_51335_PAYMENT = 51335;
    public int M_51336_BEST_SELLING_ITEM = 51336;
    public int M_51337_CART = 51337;
    public int M_51338_CART_SIZE = 51338;
    public int M_51339_EMPTY_CART = 51339;
    public int M_51340_RECEIPT_TOTAL = 51340;
    public int M_51341_TO_PAY = 51341;
    public int M_51342_TENDER_AVAILABLE = 51342;
    public int M_51343_TENDER_PERFORMED = 51343;
    public int M_51344_EURO_WITH = 51344;
    public int M_51345_DEPARTMENTS = 51345;
    public int M_51346_SEARCH = 51346;
    public int M_51347_CREDIT_BALANCE_OF_CRD = 51347;
    public int M_51348_PAYMENT_NOT_ALLOWED = 51348;
    public int M_51349_NO_CUSTOMER_INSERT = 51349;
    public int M_51350_NO_CONVERSION_DEFINED = 51350;
    public int M_51351_NO_ENOUGH_POINTS = 51351;
    public int M_51352_CREDIT_LIMIT_EXCEEDED = 51352;
    public int M_51353_SUB_TOTAL = 51353;
    public int M_51354_REVIEW = 51354;
    public int M_51355_FUNTIONS = 51355;
    /**
     * M_51357_VALUE_DISCOUNT follows 51355, so 51356 has no name here.
     */
    public int M_51357_VALUE_DISCOUNT = 51357;
    public int M_51358_PERCENTAGE_DISCOUNT = 51358;
    public int M_51359_FORCE_PRICE = 51359;
    public int M_51360_ITEM_CODE = 51360;
    public int M_51361_INTERNAL_CODE = 51361;
    public int M_51362_VOUCHER_ONLINE = 51362;
    public int M_51363_EMAIL_VOUCHER_BODY = 51363;
    /**
     * The group from 51380 to 51388 follows 51364 to 51379, declared earlier, so 51364 to 51388
     * are all named.
     */
    public int M_51380_AMOUNT_OVER_LIMIT = 51380;
    public int M_51381_MAX_AMOUNT_FOR = 51381;
    public int M_51382_PRiCE_FORCING = 51382;
    public int M_51383_WARNING_INSERT_PRICE_IN_CENTS_WITHOUT_COMMA = 51383;
    public int M_51384_ONLINE_INVOICE = 51384;
    public int M_51385_ONLINE_INVOICE_BODY = 51385;
    public int M_51386_MORE_CONVENTIONS_THAN_COVERED = 51386;
    public int M_51387_MORE_DISCOUNTS_THAN_COVERED = 51387;
    public int M_51388_MORE_VOUCHERS_THAN_COVERED = 51388;

    /**
     * 51389 to 51445 form fifty-seven consecutive values, 51445 − 51389 + 1 = 57, which continue
     * without a break into the next section at 51446.
     */
    public int M_51389_SELECT_REASON_CODE = 51389;
    public int M_51390_AVAILABLE_POINTS = 51390;
    public int M_51391_FISCAL_CODE = 51391;
    public int M_51392_DISCOUNT = 51392;
    public int M_51393_RETURN = 51393;
    public int M_51394_SUB_TOTAL = 51394;
    public int M_51395_OVERALL_TOTAL = 51395;
    public int M_51396_VAT = 51396;
    public int M_51397_RECEIPT_TOTAL = 51397;
    public int M_51398_CHANGE = 51398;
    public int M_51399_SELL_TRANSACTION_IN_PROGRESS = 51399;
    public int M_51400_ATTENTION_CHANGE_NOT_ALLOWED = 51400;
    public int M_51401_MACHINE_INITIALIZATION = 51401;
    public int M_51402_CASH_DESK_NOT_AVAILABLE = 51402;
    public int M_51403_PRESS_START_OR_PASS_ARTICLE = 51403;
    public int M_51404_START_SHOPPING = 51404;
    public int M_51405_PASS_ARTICLE_OR_FINISH_AND_PAY = 51405;
    public int M_51406_EMPTY_BAG_AREA = 51406;
    public int M_51407_REMOVE_ALL_ITEMS_FROM_BAG_AREA = 51407;
    public int M_51408_POSITION_BAG_CORRECTLY = 51408;
    public int M_51409_CALL_OPERATOR = 51409;
    public int M_51410_WAIT_SUPERVISOR_FOR_REMOVE_ARTICLE = 51410;
    public int M_51411_WAIT_SUPERVISOR = 51411;
    public int M_51412_REMOVE = 51412;
    public int M_51413_FROM_BAG_AREA = 51413;
    public int M_51414_PUT_BACK = 51414;
    public int M_51415_IN_THE_BAG_AREA = 51415;
    public int M_51416_REMOVE_ARTICLE_FROM_BAG_AREA = 51416;
    public int M_51417_PUT_BACK_ARTICLE_TO_THE_BAG_AREA = 51417;
    public int M_51418_PLACE = 51418;
    public int M_51419_THE_BAG_AREA = 51419;
    public int M_51420_PLACE_CORRECTLY = 51420;
    public int M_51421_PASS_ARTICLE_TO_CHECK_WEIGHT = 51421;
    public int M_51422_PASS_ARTICLE_TO_BE_CANCELLED = 51422;
    public int M_51423_VOID_OPERATION = 51423;
    public int M_51424_CONFIRMED_ARTICLE = 51424;
    public int M_51425_WRONG_ARTICLE = 51425;
    public int M_51426_NOT_VALID_ARTICLE = 51426;
    public int M_51427_QUANTITY_SALE = 51427;
    public int M_51428_ARTICLE_ON_PLATE = 51428;
    public int M_51429_VOIDED_ARTICLE = 51429;
    public int M_51430_OPERATOR_COMING = 51430;
    public int M_51431_PLS_WAIT_OPERATOR_COMING = 51431;
    public int M_51432_CANCEL_REQUEST = 51432;
    public int M_51433_OPERATOR_COMING_TO_PROPERLY_ARRANGE_UR_CONTAINERS = 51433;
    public int M_51434_OPERATOR_COMING_TO_VERIFY_UR_SHOPPING = 51434;
    public int M_51435_OPERATOR_COMING_TO_HELP_U_WITH_THIS_ARTICLE = 51435;
    public int M_51436_CASH_DESK_BLOCKED_FOR_PROLONGED_INACTIVITY = 51436;
    public int M_51437_PLS_WAIT_FOR_ASSISTANT_TO_ARRIVE = 51437;
    public int M_51438_CAHS_DESK_NOT_AVAILABLE = 51438;
    public int M_51439_VERIFY_SECURITY_SENSOR = 51439;
    public int M_51440_VOUCHER_CONVERSION_INTO_CASH = 51440;
    public int M_51441_ARTICLES_IN_YOUR_CART = 51441;
    public int M_51442_REPORT_PREPARATION_IN_PROGRESS = 51442;
    public int M_51443_AUTOMATIC_EXECUTION = 51443;
    public int M_51444_PERIOD = 51444;
    public int M_51445_GLORY_NOT_READY = 51445;


    // elvis RECALL ORDER CC messages
    public int M_51446_SELF_SERVICE_CASH_DESK = 51446;
    public int M_51447_SELF_CHECKOUT_CASH_DESK = 51447;
    public int M_51448_MANUAL_DISCOUT = 51448;
    public int M_51449_SALES_VOUCHER_NUMBER = 51449;
    public int M_51450_EMISSION = 51450;
    public int M_51451_ORDER_READY_FOR_PICKUP_WHEN = 51451;
    public int M_51452_NUMBER_APPEAR_ON_THE_MONITOR = 51452;
    public int M_51453_QUANTITY_SALE = 51453;
    public int M_51454_PASS_ARTICLE_INSERT_QTY_ARRANGE_ITEMS = 51454;
    public int M_51455_PASS_ARTICLE_INSERT_QTY = 51455;
    public int M_51456_SALE_TOTAL = 51456;
    public int M_51457_PLEASE_INSERT_CASH = 51457;
    public int M_51458_INSERT_CASH = 51458;
    public int M_51459_ARTICLES = 51459;
    public int M_51460_PROCEED_TO_PAY = 51460;
    public int M_51461_REF_ITEM_OR_DEFAULT_DEPT_NOT_DEFINED = 51461;
    public int M_51462_ID = 51462;
    public int M_51463_PROGRESSIVE = 51463;
    public int M_51464_EMAIL_NOT_DEFINED = 51464;
    /**
     * M_51467_ENTER_PERC_OFF follows 51464, so 51465 and 51466 are undeclared. It is distinct from
     * M_106_ENTER_PERC_OFF (106).
     */
    public int M_51467_ENTER_PERC_OFF = 51467;
    public int M_51468_ENTER_DISCOUNT_AMOUNT = 51468;
    public int M_51469_XACT_INFO = 51469;
    public int M_51470_XACT_MESSAGES = 51470;
    public int M_51471_FUNC_SEC_MANAGER = 51471;
    public int M_51472_OPERATOR_NOT_FOUND = 51472;
    public int M_51473_SALE_NOT_AUTHORIZED = 51473;
    public int M_51474_NOT_AUTHORIZED = 51474;
    public int M_51475_MANAGER_AUTHORIZATION = 51475;
    public int M_51476_CASH_STATION_BUSY = 51476;
    public int M_51477_PRINTER_STATUS = 51477;
    public int M_51478_RUN_Z_READ_TO_CONTINUE = 51478;
    public int M_51479_MISSING_DESCR = 51479;
    public int M_51480_VEL_CODES = 51480;
    public int M_51481_NO_DESCRIPTION = 51481;
    public int M_51482_NO_CODE = 51482;
    public int M_51483_INSERT_NEW_CUSTOMER = 51483;
    public int M_51484_ENTER_AUTH_OPID = 51484;
    public int M_51485_INITIATIVE_CODE = 51485;
    public int M_51486_FIDELITY_CARD_DELETE = 51486;
    public int M_51487_DO_U_WANT_DEL_LOYALTY_CARD = 51487;
    public int M_51488_SELECT_CIRCUIT = 51488;
    public int M_51489_EURECART_TRANS_SUSPENDED = 51489;
    public int M_51490_SELECT_TRANS_TO_RETRIEVE = 51490;
    public int M_51491_ORDER_RECOVERY = 51491;
    public int M_51492_RETRIEVING_ORDERS_IN_PROG_PLS_WAIT = 51492;
    public int M_51493_THERE_ARE_NO_ORDERS_TO_RETRIEVE = 51493;
    public int M_51494_ERR_OCCURRED_WHILE_RETRIEV_ORDERS = 51494;
    public int M_51495_SELECT_REASON = 51495;
    public int M_51496_GIFT_ID = 51496;

    /**
     * 51497 to 51510 continue the run from 51467 across the blank-line groups. Each pair or trio
     * still takes the next integer.
     */
    public int M_51497_PAYMENT_STATION_IN_ERROR = 51497;
    public int M_51498_ERR_DURING_PAYMENT_CALL_SUP = 51498;
    public int M_51499_PROMO_ENGINE_PROCESSING = 51499;
    public int M_51500_PLS_WAIT = 51500;

    public int M_51501_HOT_PRICE_CHANGE = 51501;
    public int M_51502_STATION_BUSY = 51502;
    public int M_51503_FORCE_RELEASE_OF_THE_STATION = 51503;

    public int M_51504_ENTRY_ERROR = 51504;
    public int M_51505_MUST_BE_8_CHRT_LONG = 51505;

    public int M_51506_PAYBACK_CARD = 51506;
    public int M_51507_DIGITAL_COUPON = 51507;
    public int M_51508_PAYMENT_FORM_NOT_ACCEPTED = 51508;

    public int M_51509_WITHOUT_FIDELITY = 51509;
    public int M_51510_ASK_CUSTOMER_FOR_A_CARD = 51510;

    //Coupon verification processing
    public int M_51511_PASS_COUPON_OR_TYPE_CODE = 51511; //Pass the coupon  or type its code
    public int M_51512_VERIFICATION_VALIDITY_IN_PROGR = 51512; //Verification of coupon validity
    public int M_51513_CONNECTION_FAILED = 51513; //Connection failed
    public int M_51514_NOT_POSSIBLE_TO_VERIFY_COUPON = 51514; //Not possible to verify coupon
    public int M_51515_COUPON_WAS_BLOCKED = 51515; //coupon was blocked
    public int M_51516_NOW_HAS_BEEN_UNLCK = 51516; //now has been unlocked
    public int M_51517_RETRY_PROCEDURE = 51517; //Retry procedure

    //Coupon verification messages
    public int M_51518_VERIFICATION_ERROR = 51518; // verification error
    /**
     * The coupon-message group runs from 51518 to 51529 in order. The processing group above ends
     * at 51517, so 51511 to 51529 is unbroken.
     */
    public int M_51519_OF_COUPON = 51519; //of type coupon
    public int M_51520_COUPON_CANNOT_BE_ACCEPTED = 51520; //it cannot be accepted
    public int M_51521_CHCK_IF_TRANS_TOTAL_IS_SUFFICIENT = 51521; //Check if the transaction total is sufficient
    public int M_51522_PRESS_ANY_KEY_TO_CONTINUE = 51522; //press any key to continue.
    public int M_51523_NOT_POSSIBLE_TO_ACCEPT = 51523; //it is not possible to accept
    public int M_51524_OTHER_COUPONS = 51524; //other coupons
    public int M_51525_PRESS_ANY_KEY_CANCEL_OP = 51525; //press any key to cancel the operation.
    public int M_51526_TRANS_TOT_MUST_BE_AT_LEAST = 51526; //transaction total must be at least
    public int M_51527_COUPON_VERIFY_REQUEST = 51527; //coupon validity verification request
    public int M_51528_IN_PROGRESS = 51528; // in progress
    public int M_51529_FAILURE_TO_ISSUE = 51529; //failure to issue

    /**
     * 51530 to 51543 are consecutive. M_51539_TABLE (51539) and M_51720_TABLE_NUMBER (51720)
     * differ from the table-management values near 1125.
     */
    public int M_51530_SALES_BY_HOUR = 51530;
    public int M_51531_TOT_SALES_CUST_ITMS = 51531;
    public int M_51532_VARIANT = 51532;
    public int M_51533_SELECT_DESIRED_VARIANT = 51533;
    public int M_51534_MERCHANT_SELECTION = 51534;
    public int M_51535_PLEASE_SELECT_THE_MERCHANT = 51535;
    public int M_51536_INACTIVE_KIOSK = 51536;
    public int M_51537_CONTINUE_WITH_ORDER = 51537;
    public int M_51538_PINPAD_INIT = 51538;
    public int M_51539_TABLE = 51539;
    public int M_51540_ENTER_TABLE_NUMBER = 51540;
    public int M_51541_NOT_POSSIBLE_ADD_ITEMS_WHILE_RETRIEVING_ORDER = 51541;
    public int M_51542_RCPT_AMT_HIGHER_THAN_PRE_AUTHORIZED = 51542;
    public int M_51543_ORDER_ALREADY_INSERTED = 51543;

    //Scale hardware
    public int M_51544_VALID_ARTICLE = 51544; //valid article
    /**
     * The scale group runs from 51544 to 51560, seventeen values. M_51561 and M_51562 follow
     * directly.
     */
    public int M_51545_NOT_VALID_ARTICLE = 51545; //not-valid article
    public int M_51546_EXPECTED = 51546; //expected
    public int M_51547_DETECTED = 51547; //detected
    public int M_51548_REMOVE_ITEM_FROM_SCANNER_SCALE = 51548; //Remove the item from scanner scale
    public int M_51549_SCALE_RESETTING = 51549; //Scale resetting...
    public int M_51550_CHECK_WEIGHING_PAN_IS_EMPTY = 51550; //check weighing pan is empty
    public int M_51551_FACTORY_RESET = 51551; //factory reset
    public int M_51552_WRNG_ARE_U_SURE_FOR_FACTORY_RESET = 51552; //Warning are you sure you want to proceed with the factory reset?
    public int M_51553_NECESSARY_TO_PROCEED_WITH_CALIBRATION = 51553; //It's necessary to proceed with the calibration
    public int M_51554_RESET_TO_FACTORY_PARMS = 51554; //Reset to factory parms
    public int M_51555_OPERATION_DONE = 51555; //operation done
    public int M_51556_SCALE_CALIBRATION = 51556; //scale calibration
    public int M_51557_PLACE_1KG_ON_PLATE = 51557; //place a 1KG object on plate
    public int M_51558_SCLAE_TEST = 51558; //scale test
    public int M_51559_CURRENT_WEIGHT = 51559; //current weight
    public int M_51560_FACTORY_SETTINGS = 51560; //factory settings

    public int M_51561_CAL_AND_SETTINGS = 51561;//Calibrations and settings

    public int M_51562_BALANCE_BY_TEND_FOR = 51562;//Balance by MOV_TEND_ID for

    //Gift card management
    public int M_51563_SEARCH_GIFT_ITEM = 51563; //Search gift items
    /**
     * The gift-card group fills 51563 to 51590 across its blank-line breaks, twenty-eight values
     * in all, 51590 − 51563 + 1 = 28.
     */
    public int M_51564_SEARCH_GIFT_ITEM_LABEL = 51564; //Search by code or desription
    public int M_51565_CODE = 51565; //Code
    public int M_51566_DESCRIPTION = 51566; //Description
    public int M_51567_POINTS = 51567;//Points
    public int M_51568_POINTS_CONTRIBUTION = 51568;//Points + contribution
    public int M_51569_BOOKABLE = 51569;//Reserved
    public int M_51570_ONLY_CONTIBUTION = 51570;//Only contribution

    public int M_51571_SEARCH_COLLECTIONS = 51571;//search collections
    public int M_51572_SEARCH_COLLECTIONS_LABEL = 51572;//search by code or description
    public int M_51573_START_DATE = 51573;//Start date
    public int M_51574_END_DATE = 51574;//End date

    public int M_51575_GIFT_ITEM_WITHDRAWAL = 51575;//Gift item withdrawal
    public int M_51576_GIFT_ITEM_WITHDRAWAL_LABEL = 51576;//scan gift token or enter customer code
    public int M_51577_TO_BE_DELIVERED = 51577;//To be delivered
    public int M_51578_NO_DATA = 51578;//No data
    public int M_51579_CODE = 51579;//Code
    public int M_51580_ITEM = 51580;//Item
    public int M_51581_NOT_FOUND = 51581;//Not found
    public int M_51582_CHECK_ITEM_WEIGHT = 51582;//Check the item weight
    public int M_51583_SELECT = 51583;//Select
    public int M_51584_SELECT_ARTICLE = 51584;//select article
    public int M_51585_SELF_SCANNING_RECAL = 51585;//self scanning kiosk
    public int M_51586_ORDER_ALREADY_PROCESSED = 51586;//order already processed
    public int M_51587_SUSPENDED_TRANSACTIONS = 51587;//suspended transactions
    public int M_51588_SELECT_TRANSACTION_TO_RETRIEVE = 51588;//select transactions to retrieve
    public int M_51589_PRICE = 51589;//Price:
    public int M_51590_PAYABLE = 51590;//Payable

    ////remain credit on shopping
    public int M_51591_EURO_ON_SHOPPING_TOTAL_OF = 51591;//"EURO ON SHOPPING (TOTAL OF 
    /**
     * M_51591 and M_51592 take the next two values. The tender-message and later groups continue
     * from 51593 without a gap.
     */
    public int M_51592_FIDELITY_ALREADY_INSERTED = 51592; //Fidelity card already inserted OK to replace?

    ////tender messages
    public int M_51593_LOYALTY_LINK_NOT_AVAILABLE = 51593; //Loyalty link not available
    public int M_51594_CARD_ACCEPTED_WITH_DEF_VALUES = 51594; //Card accepted with default values.
    public int M_51595_CARD_NOT_FOUND = 51595; //Card not found

    public int M_51596_CENTRAL_ERROR = 51596; // Central error
    public int M_51597_COUNTER_TYPE = 51597; // Counter-type
    public int M_51598_STOLEN_OR_LOST_CARD = 51598; // Stolen or lost card

    public int M_51599_RESET_DONE = 51599; // reset done
    public int M_51600_CALIBRATION_DONE = 51600; // calibration done
    public int M_51601_SUCCESS = 51601; // Success

    //Cash Flow
    public int M_51602_ITEM = 51602;// Item
    /**
     * 51602 to 51613 are consecutive. M_51602_ITEM (51602) differs from M_51580_ITEM (51580).
     */
    public int M_51603_COLLECTION_NOT_DEF_OR_END_DATE_NOT_INS = 51603; // Collection not defined or end date not inserted.
    public int M_51604_PAYMENT_NOT_ACCEPT_BECAUSE_THR_IS_NO_ORDER = 51604; // Payment not accept because there is no order
    public int M_51605_PAYMENT_TYPE = 51605; // Payment type
    public int M_51606_NOT_CORRECTLY_CONFIGURED = 51606; // Not correctly configured
    public int M_51607_NOT_VALID = 51607;// Not valid
    public int M_51608_CREATE_TICKET = 51608;// Create ticket
    public int M_51609_STORE_GROUP_MAINTENANCE = 51609; //Store group maintenance

    public int M_51610_STORE_LIST = 51610;//Store list
    public int M_51611_STORE_IN_THE_GROUP = 51611; //Stores in the group
    public int M_51612_SELECT_OPERATION = 51612;//Select operation
    public int M_51613_RESEARCH = 51613;//Research


    /**
     * 51614 to 51651 form thirty-eight consecutive values. The next name is
     * M_51655_4E_SAME_OP_NOT_ALWD, so 51652 to 51654 are undeclared.
     */
    public int M_51614_SELECT_OPERATION_TYPE = 51614;//Select operation type
    public int M_51615_BILL = 51615;//Bill
    public int M_51616_ENTER_VALUE = 51616;//Enter value
    public int M_51617_MAN_DISCOUNT_ITM_PRICE_CHNG_NOT_ALLOWED = 51617;//Manual discount.Item price change not allowed 
    public int M_51618_MAN_DISCOUNT_QTY_CHNG_NOT_ALLOWED = 51618;//Manual discount.Item quantity changing not allowed 
    public int M_51619_MAN_DISCOUNT_APPLIED = 51619;//Manual discount applied
    public int M_51620_VOID_ENTRY_AND_RETRY = 51620;//Void entry and retry
    public int M_51621_DROP_INTO_DRAWER = 51621;//Drop into drawer 
    public int M_51622_PICK_FROM_DRAWER = 51622;//Pick from drawer 
    public int M_51623_LOAN = 51623;  //Loan
    public int M_51624_INIT_DECLARATION = 51624;  // Initial declaration
    public int M_51625_CASH_FUND = 51625;  // Cash fund
    public int M_51626_ENTER_AMOUNT = 51626;  // Enter the amount in euros (es. 100.00)
    public int M_51627_SEARCH_ITEM_TITLE = 51627; //Search item
    public int M_51628_SEARCH_ITEM_LABEL = 51628; // Search by (code / description / price(EUR) )
    public int M_51629_SEARCH_CUSTOMER_TITLE = 51629;//Customer search
    public int M_51630_SEARCH_CUSTOMER_LABEL = 51630;//Search by (Customer code / Surname / Name )
    public int M_51631_NOT_POSSIBLE_CF_OR_PIVA_PRESENT = 51631; //Not possible if CF or PIVA is present
    /**
     * M_51632_SEARCH_GIFT_ITEM (51632) and M_51563_SEARCH_GIFT_ITEM (51563) carry the same label
     * but different values. So do the collection-search pairs (51634, 51571) and the withdrawal
     * pairs (51636, 51575). Whichever number a caller passes decides which one matches.
     */
    public int M_51632_SEARCH_GIFT_ITEM = 51632;  // Search gift items
    public int M_51633_SEARCH_GIFT_ITEM_LABEL = 51633; // Search by code or description
    public int M_51634_SEARCH_COLLECTION = 51634; //Search collections
    public int M_51635_SEARCH_COLLECTION_LABEL = 51635; //Search by code or description
    public int M_51636_GIFT_ITEM_WITHDRAWAL = 51636; //Gift item withdrawal
    public int M_51637_GIFT_ITEM_WITHDRAWAL_LABEL = 51637; //Scan gift token or enter customer code
    public int M_51638_DIGITAL_COUPON_USED = 51638; //Digital coupon used
    public int M_51639_WANT_CONTINUE_WITH_COUPON_VOIDING = 51639; // Want to continue with coupon voiding
    public int M_51640_PARTIAL_ELECTRONIC_PAYMENT_MADE = 51640; // Partial electronic payment made
    public int M_51641_NOT_ALLOWED_GO_BACK_TO_SALE_CONCLUDE_PAYMENTS = 51641; // Not allowed go back to re sale conclude payments
    public int M_51642_ROUNDING_CANNOT_BE_CANCELLED = 51642; // Rounding cannot be cancelled
    public int M_51643_ELECTRONIC_PAYMENT_CANNOT_BE_CANCELLED = 51643; //Electronic payment cannot be cancelled 
    public int M_51644_PROMO_TENDER_PROCESSING = 51644;
    public int M_51645_RESIDUE = 51645;
    public int M_51646_HOW_MANY_TICKET = 51646;
    public int M_51647_TICKET_NUMBER = 51647;
    public int M_51648_CUSTOMER_DATA_ENTRY = 51648; //Customer data entry
    public int M_51649_NAME_SURNAME = 51649; //Name and surname
    public int M_51650_FINANCING_CODE = 51650; //Financing code
    public int M_51651_ACCEPT_NUMBER_CHECK_NUMBER = 51651; //Accept number:|Check number:
    /**
     * From 51655 the values run unbroken to 51804, one hundred and fifty constants, 51804 − 51655
     * + 1 = 150. A new constant added within that span cannot reuse any of those numbers.
     */
    public int M_51655_4E_SAME_OP_NOT_ALWD = 51655; //4 eyes.Same operator
    public int M_51656_FUNC_4EYES_MANAGER = 51656; //Manager authorization
    public int M_51657_MSG_FROM_KITCHEN = 51657; //Message from kitchen
    public int M_51658_ORDER = 51658;
    public int M_51659_MODIFY = 51659;
    public int M_51660_DO_U_WANT_RECALCULATE_PRICE = 51660;
    public int M_51661_HIGHER_WEIGHT_THAN_LABEL = 51661;
    public int M_51662_LOWER_WEIGHT_THAN_LABEL = 51662;
    public int M_51663_CONFIRM_LABEL_PRICE = 51663;
    public int M_51664_WEIGHT_SELL = 51664;
    public int M_51665_PIECES_NUMBER_NOT_ALLOWED = 51665;
    public int M_51666_NOT_CORRECTLY_DEFINED = 51666;
    public int M_51667_MISSING_UNIT_MEASURE = 51667;
    public int M_51668_TRANSCATION_PERFORMED_WITH = 51668;
    public int M_51669_PLEASE = 51669;
    public int M_51670_ON_SCALE_TO_CALC_PRICE = 51670;
    public int M_51671_WEIGHT_CONFIRM = 51671;
    public int M_51672_DO_U_CONFIRM_WEIGHT_OF = 51672;
    public int M_51673_REMOVE_ARTCL_FROM_SCALE = 51673;
    public int M_51674_RETRIEVING_ORDER_IN_PROGRESS = 51674;
    public int M_51675_DO_U_STILL_WANT_TO_SELL_THIS_ITEM = 51675;
    public int M_51676_ERROR_RETRIEVING_ORDER = 51676;
    public int M_51677_ORDER_ALREADY_CLOSED = 51677;
    public int M_51678_DO_YOU_STILL_WANT_TO_RECOVER_ORDER = 51678;
    public int M_51679_E_COMMERCE_ARTICLE = 51679;
    public int M_51680_NOT_FOUND_TRANSACTION_RESET = 51680;
    public int M_51681_ORDER_NOT_PROCESSABLE = 51681;
    public int M_51682_SELL_NOT_ALLOWED_ARTICLE_WITHOUT_DEPT = 51682;
    public int M_51683_CONFIRMATION_REQUEST = 51683;
    public int M_51684_SIDE_DISH_PAIRED_WITH_A_SECOND_DISH = 51684;
    public int M_51685_VOUCHER_CAN_BE_SPENT_FROM = 51685;
    public int M_51686_VOUCHER_WAS_REDEEMABLE_UNTIL = 51686;
    public int M_51687_RECEIPT_EXPLOSION = 51687;
    public int M_51688_RCPT_ALREADY_EXPL_DO_U_WANT_EXPLODE_ANYWAY = 51688;
    public int M_51689_ITEM_NOT_FOUND_FOR_TRANSACTION = 51689;
    public int M_51690_EXPLODED_RECEIPT_TOT_AND_ARTICLES_SUM_ARE_DIFFERENT = 51690;
    public int M_51691_ITEM_INSIDE_BAG = 51691;
    public int M_51692_WOULD_U_LIKE_TO_MAKE_DEPT_SALE = 51692;
    public int M_51693_SOURCE_PAYMENT = 51693;
    public int M_51694_RECIPIENT_PAYMENT = 51694;
    public int M_51695_PAYMENT_TRANSFER = 51695;
    public int M_51696_FROM_SOURCE_PAYMENT = 51696;
    public int M_51697_TO_RECIPIENT_PAYMENT = 51697;
    public int M_51698_PRINTER_STATUS_OK = 51698;
    public int M_51699_CHECKING_PRINTER = 51699;
    public int M_51700_PRINT_ELECTRONIC_PAYMENT_TOTAL = 51700;
    public int M_51701_AWAITING_RESPONSE = 51701;
    public int M_51702_E_COMMERCE_PROMOTION_CALC = 51702;
    public int M_51703_E_COMMERCE_ORDER_CLOSING = 51703;
    public int M_51704_PAYMENT_IN_PROGRESS_CONFIRM = 51704;
    public int M_51705_FIDELITY_CARDS_NOT_AVAILABLE = 51705;
    public int M_51706_CARD = 51706;
    public int M_51707_NOT_CORRECTLY_DEFINED = 51707;
    public int M_51708_WARNING = 51708;
    public int M_51709_DATA_NOT_AVAILABLE = 51709;
    public int M_51710_DAILY_PAYMENTS = 51710;
    public int M_51711_PAYMENT_TYPE = 51711;
    public int M_51712_AMOUNT = 51712;
    public int M_51713_NOT_POSSIBLE_LOTTERY_CODE_PRESENT = 51713;
    public int M_51714_NOT_DISCOUNTABLE_ITEM = 51714;
    public int M_51715_SYSTEM_PARAMETERS = 51715;
    public int M_51716_ACCOUNTING_SYSTEM_NOT_DEFINED = 51716;
    public int M_51717_UNABLE_TO_CONTINUE = 51717;
    public int M_51718_FORCE_LOGOFF_RECEIVED = 51718;
    public int M_51719_TABLE_INDICATIONS = 51719;
    public int M_51720_TABLE_NUMBER = 51720;
    public int M_51721_NO_SUSPENDED_TRANSACTIONS = 51721;
    /**
     * M_51722 and M_51755 share the label RETURN_VOUCHER_NOT_AVAILABLE_IN_TRAINING_MODE but hold
     * 51722 and 51755. Code matching one will not match the other.
     */
    public int M_51722_RETURN_VOUCHER_NOT_AVAILABLE_IN_TRAINING_MODE = 51722;
    /**
     * M_51723_VOID_PREV_XACT (51723) and M_51822_VOID_PREV_XACT (51822) differ only in the digits
     * of their names, and the values differ accordingly.
     */
    public int M_51723_VOID_PREV_XACT = 51723;
    public int M_51724_TRANSACTION_RETRIEVIAL_FAILED = 51724;
    public int M_51725_RETURN_PAYMENT_FORM_NOT_DEFINED = 51725;
    public int M_51726_RETURN_NOT_AVAILABLE_DEFINE_RETURN_PAYMENT = 51726;
    public int M_51727_ORDER_CLOSURE = 51727;
    public int M_51728_SELECT_AT_LEAST_ONE_ORDER = 51728;
    public int M_51729_THEY_HAVE_BEEN_CLOSED = 51729;
    public int M_51730_ORDERS = 51730;
    public int M_51731_WITH_SUCCESS = 51731;
    public int M_51732_PRESS_ANY_KEY_TO_CONTINUE = 51732;
    public int M_51733_REPRINT_EFT_BILLING = 51733;
    public int M_51734_RECEIPT_NUMBER = 51734;
    public int M_51735_NOT_FOUND = 51735;
    public int M_51736_DO_U_WANT_TO_MAKE_DEPT_SALE = 51736;
    public int M_51737_SOLD = 51737;
    public int M_51738_TO_RETURN = 51738;
    public int M_51739_ACTIVE_SCALE = 51739;
    public int M_51740_DEACTIVATED_SCALE = 51740;
    public int M_51741_SCALE_NOT_AVAILABLE_IMPOSSIBLE_TO_CONTINUE = 51741;
    public int M_51742_FOUND_MORE_THAN_50_ORDER_TO_CLOSE_PROCEDE_WITH_FIRST_50 = 51742;
    public int M_51743_SELECT_BETWEEN = 51743;
    public int M_51744_TO_CLOSE = 51744;
    public int M_51745_DATE = 51745;
    public int M_51746_ORDER_NUMBER = 51746;
    public int M_51747_TOTAL = 51747;
    public int M_51748_ARTICLE_NUMBER = 51748;
    public int M_51749_TRANSACTION_NUMBER = 51749;
    public int M_51750_SEARCH = 51750;
    public int M_51751_ITS_NOT_ACTIVE = 51751;
    public int M_51752_OFFLINE_RETURN = 51752;
    public int M_51753_SCAN_ITEM_AND_ENTER_ORIGINAL_RECEIPT_TOTAL = 51753;
    public int M_51754_RETURN_ITEMS_NOT_POSSIBLE = 51754;
    public int M_51755_RETURN_VOUCHER_NOT_AVAILABLE_IN_TRAINING_MODE = 51755;
    public int M_51756_VOUCHER_PRINTING_NOT_AVAILABLE_IN_TRAINING_MODE = 51756;
    public int M_51757_THE_DEVICE = 51757;
    public int M_51758_IS_NOT_DEFINED = 51758;
    public int M_51759_SELECTED_DEVICE_NOT_DEFINED = 51759;
    public int M_51760_LOGIN_FAILED = 51760;
    public int M_51761_OPERATOR_WITHOUT_AN_ASSOSCIATED_GROUP = 51761;
    public int M_51762_WOULD_YOU_LIKE_TO_DELETE_ALL_SALES_DATA = 51762;
    public int M_51763_DO_U_WANT_TO_CLEAN_PERIODS_TOO = 51763;
    public int M_51764_VOIDING_PREVIOUS_TRANSACTION_NOT_POSSIBLE = 51764;
    public int M_51765_TRANSACTION_NUMBER = 51765;
    public int M_51766_CONFIRM = 51766;
    public int M_51767_VOIDING_TRANSACTION = 51767;
    public int M_51768_MANUAL_PERC_DISCOUNT = 51768;
    public int M_51769_MANUAL_DISCOUNT_AMOUNT = 51769;
    public int M_51770_MISSING_CHANGE_TENDER = 51770;
    public int M_51771_PAYMENT_TRANSFER = 51771;
    public int M_51772_TRANSFERRED_AMOUNT = 51772;
    public int M_51773_FROM_SOURCE_PAYMENT = 51773;
    public int M_51774_TO_DESTINATION_PAYMENT = 51774;
    public int M_51775_TRANSACTION_SUSPENDED = 51775;
    public int M_51776_RECEIPT_NUMBER = 51776;
    public int M_51777_SUSPENDED = 51777;
    public int M_51778_FIDELITY_CARD = 51778;
    public int M_51779_ARTICLE_NUMBER = 51779;
    public int M_51780_FIDELITY_CARD_DISCOUNT = 51780;
    public int M_51781_FIDELITY_CARD_TOTAL_DISCOUNT = 51781;
    public int M_51782_ITEM_POINTS = 51782;
    public int M_51783_ADDITIONAL_DISCOUNT = 51783;
    public int M_51784_OTHER_DISCOUNTS = 51784;
    public int M_51785_PARTNER_CARD_TOT_DISCOUNT = 51785;
    public int M_51786_OTHER_TOT_DISCOUNT = 51786;
    public int M_51787_DICOUNT_ON_RECEIPT_AMOUNT = 51787;
    public int M_51788_SUSPENDED_RECEIPT_AMOUNT = 51788;
    public int M_51789_ANY_MANUAL_DISCOUNT = 51789;
    public int M_51790_THEY_WILL_NOT_BE_RECUPERATE = 51790;
    public int M_51791_VAT_SUMMARY = 51791;
    public int M_51792_CANCELLED_BY_OPERATOR = 51792;
    public int M_51793_OF = 51793;
    public int M_51794_AMOUNT = 51794;
    public int M_51795_MADE_IN_THE_SHOP = 51795;
    public int M_51796_ELECTRONIC_SIGN = 51796;
    public int M_51797_VOIDED_RECEIPT = 51797;
    public int M_51798_TRANSACTION = 51798;
    public int M_51799_MADE_INT_THE_SHOP = 51799;
    public int M_51800_AT_THE_TERMINAL = 51800;
    public int M_51801_FOR_CUSTOMER = 51801;
    public int M_51802_ISSUED_BY = 51802;
    public int M_51803_DEPT = 51803;
    public int M_51804_TRIGGER_CODE = 51804;

    /**
     * After 51804 the next value is 51821, so 51805 to 51820 are not declared.
     * M_51823_SELECT_ITEM_TO_RETURN (51823) differs from M_50197_SELECT_ITEM_TO_RETURN (50197).
     */
    public int M_51821_RECEIPT_COPY = 51821;
    public int M_51822_VOID_PREV_XACT = 51822;
    public int M_51823_SELECT_ITEM_TO_RETURN = 51823;
    public int M_51824_TERMINAL = 51824;
    public int M_51825_PPERFORMED_ON = 51825;


    /**
     * M_51828 follows 51825, so 51826 and 51827 carry no name. 51828 to 51838 then run on across
     * the voucher comment.
     */
    public int M_51828_CARD_POINT_DETAILS = 51828;
    public int M_51829_PREVIOUS_POINTS = 51829;
    public int M_51830_RECEIPT_POINTS = 51830;
    public int M_51831_TOTAL_POINTS = 51831;
    public int M_51832_TOT_NUMB_STAMPS = 51832;

    //Vouchers
    public int M_51833_CONTINGENT_OFFERS = 51833;
    public int M_51834_MAXIMUM_QUANTITY_REACHED = 51834;
    public int M_51835_ALLOWED_VALUE = 51835;
    public int M_51836_RESIDUAL_VALUE = 51836;
    public int M_51837_VALUE_USED = 51837;
    public int M_51838_REMAINING_VALUE = 51838;


    /**
     * 51839 to 51868 are consecutive across the blank-line groups. The next value, 51870, leaves
     * 51869 undeclared.
     */
    public int M_51839_VAT = 51839;
    public int M_51840_VAT_TOTALS = 51840;
    public int M_51841_ADDRESSES_NOT_PRESENT = 51841;
    public int M_51842_WRONG_COMPANY_NAME = 51842;
    public int M_51843_CUSTOMER_TYPE_NOT_SUPPORTED = 51843;
    public int M_51844_INVOICE_ADDRESS_NOT_VALID = 51844;
    public int M_51845_REFERENCE_ACCOMPANYING_INVOICE = 51845;
    public int M_51846_THIS_ARTICLE_CANNOT_BE_DELETED = 51846;
    public int M_51847_SELECT_THE_ITEM_WITH_ZERO_PRICE = 51847;
    public int M_51848_SCALE_ERROR = 51848;
    public int M_51849_ARTICLE_WEIGHT_IS_INVALID = 51849;
    public int M_51850_WEIGH_AGAIN = 51850;
    public int M_51851_PLEASE_PUT_ARTICLE_ON_PLATE = 51851;
    public int M_51852_PLEASE_PUT_ARTICLES_ON_PLATE = 51852;
    public int M_51853_RELATED_ARTICLE_NOT_FOUND = 51853;
    public int M_51854_CODE = 51854;

    public int M_51855_TRANSACTION_NOT_FOUND = 51855;
    public int M_51856_TRANSACTION_JUST_VOIDED = 51856;
    public int M_51857_TRANSACTION_VERIFICATION_ERROR = 51857;

    public int M_51858_TRANSACTION_WITH_RETURN_ITEMS = 51858;
    public int M_51859_VOID_NOT_POSSIBLE = 51859;
    public int M_51860_RETURN_TRANSACTION_NOT_VOIDABLE = 51860;
    public int M_51861_ITEMS_NOT_PAYABLE_WITH = 51861;
    public int M_51862_PRINT_RETURN_VOUCHER_OF = 51862;

    public int M_51863_NOT_POSSIBLE_INV_IF_PRESENT_LOTTERY_CODE = 51863;
    public int M_51864_INV_REQ_LOTTERY_CODE_NOT_GRANTED = 51864;
    public int M_51865_INVOICE_REQUESTED = 51865;
    public int M_51866_COUNTED = 51866;
    public int M_51867_COUNT = 51867;
    public int M_51868_NOT_VALID_BARCODE = 51868;
    public int M_51870_QTY_WGHT_NOT_ALLWD = 51870;
    public int M_51871_INSERT_OP_PSSWD = 51871;

    //Recirculation
    public int M_51874_GLORY_WITHDRAWAL = 51874;
    /**
     * 51874 to 51888 are consecutive. 51872 and 51873, between M_51871 and this group, carry no
     * name.
     */
    public int M_51875_MOVED = 51875;
    public int M_51876_CASH_NOT_DFND_FOR_STORE = 51876;
    public int M_51877_VOID_ELECTRONIC_PAYMENT = 51877;
    public int M_51878_DO_U_WANT_PROCCD_WITH_VOID = 51878;
    public int M_51879_AMOUNT_TO_BE_RETURNED = 51879;
    public int M_51880_WITHDRAWAL_ERROR = 51880;
    public int M_51881_MANUAL_RECHARGE_END = 51881;
    public int M_51882_END_MANUAL_RECHARGE_REQUEST_END = 51882;
    public int M_51883_MANUAL_RECHARGE_DONE = 51883;
    public int M_51884_MANUAL_RECHARGE_DONE_RESPONSE = 51884;
    public int M_51885_BANKNOTES_AND_COINS_RELEASE = 51885;
    public int M_51886_BANKNOTES_AND_COINS_RELEASE_REQUEST = 51886;
    public int M_51887_BANKNOTES_AND_COINS_RELEASE_RESPONSE = 51887;
    public int M_51888_PINPAD_NOT_CONNECTED = 51888;

    public int M_51889_CASHBACK_REQUEST = 51889;
    public int M_51890_WLD_U_LIKE_ADD_CASHBACK = 51890;
    public int M_51891_ENTER_CASHBACK_AMOUNT = 51891;

    // price cannot be changed
    public int M_51892_PRICE_CANNOT_BE_CHANGED = 51892;
    public int M_51893_RETURN_VOUCHER_ALREADY_USED = 51893;
    public int M_51894_DO_U_WNT_RESUME_WITH_BRCD = 51894;
    public int M_51895_QTY_CHANGE_NOT_ALLWD = 51895;
    public int M_51896_DO_U_WNT_RECOVER_TRANS_FROM_PLD_SCRIPT_FILE = 51896;

    /**
     * M_51899 follows 51896, so 51897 and 51898 are not declared. The group then runs to 51910,
     * and M_51912 below leaves 51911 without a name.
     */
    public int M_51899_SWIPE_FIDELITY_CARD_FIRST = 51899;
    public int M_51900_TRANSACTION_TOTAL_LESS_THAN_POINTS_DISCOUNT = 51900;
    public int M_51901_GIFT_TRIGGER_ITEM_ALREADY_PRESENT = 51901;
    public int M_51902_INSUFFICIENT_POINTS = 51902;
    public int M_51903_MEAL_VOUCHER_VALIDATION_ERROR = 51903;
    public int M_51904_CONTINUE_WITH_ANOTHER_COUPON = 51904;
    public int M_51905_EXCESSIVE_VALUE_FOR = 51905;
    public int M_51906_THE_EXCESS_WILL_BE_LOST_CONTINUE = 51906;
    public int M_51907_UPB_SERVICE = 51907;
    public int M_51908_TICKET_VALUE_EXCEEDS_BY = 51908;
    public int M_51909_TOTAL_PAYABLE = 51909;
    public int M_51910_TICKET_NOT_ACCEPTED = 51910;

    /**
     * M_52100_WRONG_LABEL_PRICE stands alone between 52002 and 52200.
     */
    public int M_52100_WRONG_LABEL_PRICE = 52100;

    /**
     * M_90000_SCO_WELCOME (90000) and M_100046_PAYMENT_NOT_AUTH (100046) are the two largest
     * values here. Both fit easily in an int.
     */
    public int M_90000_SCO_WELCOME = 90000;

    public int M_100046_PAYMENT_NOT_AUTH = 100046;

    /**
     * M_52000 and M_52001 are declared before 51912 to 51925. Numeric order and source order
     * differ again, with no effect on the values.
     */
    public int M_52000_REFUND_COMPLETE = 52000;
    public int M_52001_REFUND_RETURN = 52001;

//-------------retail core LOYALTY
    public int M_52002_LOYALTY_CARD = 52002;

    /**
     * 51912 to 51919 are consecutive. The biometric group continues at 51920 to 51925, so 51912 to
     * 51925 is unbroken.
     */
    public int M_51912_CATALINA_COUPON = 51912;
    public int M_51913_CATALINA_COUPON_NOT_VALID = 51913;
    public int M_51914_CATALINA_COUPON_TENDER = 51914;
    public int M_51915_CATALINA_COUPON_DISCOUNT = 51915;
    public int M_51916_CATALINA_COUPON_ID = 51916;
    public int M_51917_CATALINA_ENTER_COUPON = 51917;
    public int M_51918_COMPANY_NAME = 51918;
    public int M_51919_VAT_NUMBER = 51919;

    // Bio metry
    public int M_51920_BIOMETRIC_ENROLL_READY = 51920;
    public int M_51921_BIOMETRIC_IDENTITY_VERIFY = 51921;

    public int M_51922_BIOMETRIC_ERR_DOUBLE_ENROLL = 51922;
    public int M_51923_BIOMETRIC_ERR_ALREADY_ENROLLED = 51923;
    public int M_51924_BIOMETRIC_ERR_READ_TIMEOUT = 51924;
    public int M_51925_BIOMETRIC_ERR_POOR_QUALITY = 51925;

    /**
     * M_52200_PRINT_LAUNCHED and M_52201_WAIT_FOR_PRINT_END are adjacent, the highest values
     * declared in the 50000 range and above.
     */
    public int M_52200_PRINT_LAUNCHED = 52200;
    public int M_52201_WAIT_FOR_PRINT_END = 52201;

}
