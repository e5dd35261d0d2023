/*
 * Mutable holder for one evaluation record: seven string fields with plain getters and setters, no
 * validation, and a toString that prints every field.
 */
package com.belnoro.chat.enity;

public class Eval {
    /**
     * Every field starts null, and nothing here checks that a record is complete before it is
     * used.
     */
    private String agentId;
    private String caller;
    private String channelType;
    private String evaluationItem;
    private String sessionId;
    private String skillgroup;

    public String getAgentId() {
        return agentId;
    }


    public String getCaller() {
        return caller;
    }

    public String getChannelType() {
        return channelType;
    }

    public String getEvaluationItem() {
        return evaluationItem;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSkillgroup() {
        return skillgroup;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Declared after the getters but an ordinary instance field all the same; it stays null until
     * setTenantId is called.
     */
    private String tenantId;

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }


    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setEvaluationItem(String evaluationItem) {
        this.evaluationItem = evaluationItem;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSkillgroup(String skillgroup) {
        this.skillgroup = skillgroup;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so a null field prints as the word null inside the
        // quotes, e.g. agentId='null'.
        return "Eval{" +
                "agentId='" + agentId + '\'' +
                ", caller='" + caller + '\'' +
                ", channelType='" + channelType + '\'' +
                ", evaluationItem='" + evaluationItem + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", skillgroup='" + skillgroup + '\'' +
                ", tenantId='" + tenantId + '\'' +
                '}';
    }
}
