/*
 * Serializable entry for one bank branch in a Banknotes response. Every value, the count included,
 * is stored as a String, and each accessor name puts an extra underscore before the field name.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

public class BanknotesReservation implements Serializable {

    /**
     * 银行行号
     */
    private String _BrCd;

    /**
     * 是否可以取票
     */
    private String _ENABLETICKETING;

    /**
     * Has no description in the code; it is read and written only through get__ENABLERESERVINGRM
     * and set__ENABLERESERVINGRM.
     */
    private String _ENABLERESERVINGRM;

    /**
     * 可预约次数
     */
    private String _ENABLERESERVINGCnt;

    public String get__BrCd() {
        return _BrCd;
    }

    public String get__ENABLERESERVINGCnt() {
        return _ENABLERESERVINGCnt;
    }

    public String get__ENABLERESERVINGRM() {
        return _ENABLERESERVINGRM;
    }

    public String get__ENABLETICKETING() {
        return _ENABLETICKETING;
    }

    public void set__BrCd(String _BrCd) {
        this._BrCd = _BrCd;
    }

    public void set__ENABLERESERVINGCnt(String _ENABLERESERVINGCnt) {
        this._ENABLERESERVINGCnt = _ENABLERESERVINGCnt;
    }

    public void set__ENABLERESERVINGRM(String _ENABLERESERVINGRM) {
        this._ENABLERESERVINGRM = _ENABLERESERVINGRM;
    }

    public void set__ENABLETICKETING(String _ENABLETICKETING) {
        this._ENABLETICKETING = _ENABLETICKETING;
    }
}
