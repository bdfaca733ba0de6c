/*
 * Holds the string keys that broadcast senders and receivers must agree on. These are action names
 * for the idcard, psam, pinpad, soundplayer, checkcard, printer, pay, auth, order id and share
 * operations, plus FLAG_DATA, the extra key under which BroadCastTool stores its JSON payload.
 */
package com.pelronor.hybird.module.wx;

/**
 * 常量集合类
 *
 */
public class ModuleConstant {
    ///////////////////////////////////////////设备模块相关常量///////////////////////////////////
    public static final String ACTION_IDCARD_OPEN="action_idcard_open";
    /**
     * Intent filters match actions by exact string, so senders and receivers should both use these
     * constants and not retyped literals.
     */
    public static final String ACTION_IDCARD_STOP = "action_idcard_stop";

    public static final String ACTION_PSAM_OPEN="action_psam_open";
    public static final String ACTION_PSAM_RESET="action_psam_reset";
    public static final String ACTION_PSAM_APDU="action_psam_apdu";
    public static final String ACTION_PSAM_ETUTIME="action_psam_etutime";
    public static final String ACTION_PSAM_CLOSE="action_psam_close";


    public static final String ACTION_PINPAD_OPEN="action_pinpad_open";
    public static final String ACTION_PINPAD_CLOSE="action_pinpad_close";
    public static final String ACTION_PINPAD_GETPWD="action_pinpad_getpwd";

    public static final String ACTION_SOUNDPLAYER_OPEN="action_soundplayer_open";

    public static final String ACTION_CHECKCARD_START="action_checkcard_start";
    public static final String ACTION_CHECKCARD_CANCEL="action_checkcard_cancel";

    public static final String ACTION_PRINTER_INIT="action_printer_init";
    public static final String ACTION_PRINTER_BARCODE="action_printer_barcode";
    public static final String ACTION_PRINTER_TEXT = "action_printer_text";
    public static final String ACTION_PRINTER_QRCOdEFAST="action_printer_qrcodefast";
    public static final String ACTION_PRINTER_SPITPAPER="action_printer_spitpaper";
    public static final String ACTION_PRINTER_BMPFAST="action_printer_bmpfastt";

    /**
     * Both sendBoradcast overloads write the payload under this key, so a receiver reads it back
     * with getStringExtra and this same constant.
     */
    public static final String FLAG_DATA="devicedata";


    //////////////////////////////////////////////微信模块相关常量/////////////////////////////////

    public static final String ACTION_PAY = "action_pay";
    /**
     * Like the device actions, these values only tell broadcasts apart, so each must stay distinct
     * from every other action here.
     */
    public static final String ACTION_GETAUTH="action_getauth";
    public static final String ACTION_GETORDEROD = "action_getorderid";
    public static final String ACTION_SHARE="action_share";

}
