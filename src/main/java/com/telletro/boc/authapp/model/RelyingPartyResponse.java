/*
 * Result holder used by the background tasks: it carries either a typed server response or an
 * Error.
 */
package com.telletro.boc.authapp.model;

public class RelyingPartyResponse<T> {
    private Error error;
    private T response;

    public RelyingPartyResponse(Error error) {
        this.error = error;
    }

    public RelyingPartyResponse(T response) {
        this.response = response;
    }

    public Error getError() {
        return error;
    }

    public T getResponse() {
        return response;
    }

   /**
    * Success depends only on error being null, so an instance built with a null response still
    * counts as successful.
    */
   public boolean isSuccessful() {
        return getError() == null;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setResponse(T response) {
        this.response = response;
    }
    
}
