/*
 * Groups three enums, one per function, whose CN, TW and EN constants hold that function's label
 * in simplified Chinese, traditional Chinese and English, and getFunc returns the label.
 */
package com.brilalix.com.enums;

public class VoiceFunctions {

    public enum TRANSFER {

        CN("转账"),
        TW("轉賬"),
        EN("Transfer");

        private String func;

        TRANSFER(String func) {
            this.func = func;
        }

        public String getFunc() {
            return this.func;
        }

        /**
         * Enum constants exist once per process, so setFunc replaces the label for every caller,
         * not just the current one.
         */
        public void setFunc(String func) {
            this.func = func;
        }
    }

    public enum PAYMENT {

        CN("缴付账单"),
        TW("繳付賬單"),
        EN("Bill Payment");

        private String func;

        PAYMENT(String func) {
            this.func = func;
        }

        public String getFunc() {
            return this.func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

    }

    public enum TRADING {

        /**
         * CN and TW carry the same label because the term is written the same way in both scripts.
         */
        CN("股票交易"),
        TW("股票交易"),
        EN("Trading");

        private String func;

        TRADING(String func) {
            this.func = func;
        }

        public String getFunc() {
            return this.func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

    }

}
