/*
 * Bean holding the state and error message that response types share, with plain getters and
 * setters.
 */
package com.brilalix.com.speech.bean;

/**
 * Base Response Bean
 */
public class BaseResponse
{
    public String state;
    public String errorMessage;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getState()
    {
        return state;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public void setState(String state)
    {
        this.state = state;
    }
}
