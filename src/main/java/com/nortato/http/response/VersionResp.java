/*
 * Reply frame whose result carries the update decision and the texts and link shown for it. Every
 * field, including isUpdate, is a plain string, so callers compare text rather than booleans.
 */
package com.nortato.http.response;

public class VersionResp extends BaseResp {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String isUpdate;
        private String updateUrl;
        /**
         * Force and soft updates each have their own message and button texts. The soft case has
         * two buttons, later and now, and the force case has one.
         */
        private String forceUpdateInfo;
        private String forceUpdateButtonText;
        private String softUpdateInfo;
        private String softUpdateLaterButtonText;
        private String softUpdateNowButtonText;

        public String getIsUpdate() {
            return isUpdate;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        public String getForceUpdateInfo() {
            return forceUpdateInfo;
        }

        public String getForceUpdateButtonText() {
            return forceUpdateButtonText;
        }

        public String getSoftUpdateInfo() {
            return softUpdateInfo;
        }

        public String getSoftUpdateLaterButtonText() {
            return softUpdateLaterButtonText;
        }

        public String getSoftUpdateNowButtonText() {
            return softUpdateNowButtonText;
        }
    }
}
