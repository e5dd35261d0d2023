/*
 * Holds a prompt string and a list of LabelText entries. Both start null, and setTransinfo keeps
 * the caller's list itself, so later edits to that list show through getTransinfo.
 */
package com.brilalix.com.bean.picedit;

import java.util.List;

public class ShareData {
    private String prompt;
    private List<LabelText> transinfo;
    public String getPrompt() {
        return prompt;
    }
    public List<LabelText> getTransinfo() {
        return transinfo;
    }
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
    public void setTransinfo(List<LabelText> transinfo) {
        this.transinfo = transinfo;
    }

}
