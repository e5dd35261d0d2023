/*
 * Serializable response holder with a return code, a return message and a list of per-branch
 * BanknotesReservation entries; each accessor name puts an extra underscore before the field name.
 */
package com.brilalix.com.bean;

import java.io.Serializable;
import java.util.List;

public class Banknotes implements Serializable {
    /**
     * 返回代码
     */
    private String _RtnCd;

    /**
     * 返回消息
     */
    private String _RtnMsg;

    /**
     * Returns null until set, because no default list is created.
     */
    public List<BanknotesReservation> get__Br() {
        return _Br;
    }

    public String get__RtnCd() {
        return _RtnCd;
    }

    public String get__RtnMsg() {
        return _RtnMsg;
    }

    public void set__Br(List<BanknotesReservation> _Br) {
        this._Br = _Br;
    }

    public void set__RtnCd(String _RtnCd) {
        this._RtnCd = _RtnCd;
    }

    public void set__RtnMsg(String _RtnMsg) {
        this._RtnMsg = _RtnMsg;
    }

    /**
     * 银行信息
     */
    private List<BanknotesReservation> _Br;

}
