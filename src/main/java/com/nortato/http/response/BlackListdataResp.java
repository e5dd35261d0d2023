/*
 * Adds to the common reply frame a result object whose only field, isBlacklist, is a string.
 */
package com.nortato.http.response;

public class BlackListdataResp extends BaseResp {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String isBlacklist;

        public String getIsBlacklist() {
            return isBlacklist;
        }
    }
}
