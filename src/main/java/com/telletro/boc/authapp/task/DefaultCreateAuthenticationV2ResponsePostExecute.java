/*
 * Parses an encoded authentication reply string into a FioAuthenticationResponseResponse, then
 * reports it to the FIDO SDK. The constructor does the decoding and throws a FidoAppException if
 * decoding or parsing fails. process() calls notifyUafResult with the server code, and throws a
 * FidoAppException for any code other than 1200. A blank input leaves authResponse null, so
 * process() then does nothing.
 */
package com.telletro.boc.authapp.task;

import android.util.Base64;

import com.telletro.boc.authapp.exception.FidoAppException;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;

import org.json.JSONObject;

public class DefaultCreateAuthenticationV2ResponsePostExecute {

    /**
     * Converter used only in the constructor to map JSON text onto the response model.
     */
    private JsonMapper jsonConverter = new JsonMapper();
    private FioAuthenticationResponseResponse authResponse;

    public DefaultCreateAuthenticationV2ResponsePostExecute(final String strResponse) {

        // Blank input is not an error here; it leaves authResponse null and returns quietly.
        if (!AppPreferences.isBlank(strResponse)) {
            try {
                // URL_SAFE expects the '-' and '_' alphabet, and NO_WRAP means no line breaks are
                // expected in the input.
                byte[] data = Base64.decode(strResponse, Base64.URL_SAFE | Base64.NO_WRAP);
                String dStr = new String(data);
                // The decoded JSON is parsed twice, once to test for the key and once to read it.
                // When a "response" field exists, only that inner value is mapped; otherwise the
                // whole document is treated as the reply.
                if(new JSONObject(dStr).has("response")){
                    this.authResponse = jsonConverter.fromJson(
                            new JSONObject(dStr).getString("response"),
                            FioAuthenticationResponseResponse.class);
                } else {
                    this.authResponse = jsonConverter.fromJson(
                            dStr,
                            FioAuthenticationResponseResponse.class);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
                throw new FidoAppException(Error.SERVER_RESPONSE_NOT_FOUND);
            } catch (Exception e){
                e.printStackTrace();
                throw new FidoAppException(Error.SERVER_RESPONSE_NOT_FOUND);
            }
        }

    }

    public void process() {
        if (authResponse != null) {
            try {
                FidoSdkHolder.getFidoSdk().notifyUafResult(authResponse.getFidoBioAuthenticationResponse(), authResponse.getFidoBioResponseCode().shortValue());
                int fidoBioResponseCode = authResponse.getFidoBioResponseCode().intValue();
                // Only 1200 counts as success. Any other code becomes a FidoAppException carrying
                // that code and the server message. That exception is not a NullPointerException,
                // so the handler below does not catch it and it reaches the caller of process().
                if (fidoBioResponseCode != 1200) {
                    FidoAppException fidoException = new FidoAppException(new Error(fidoBioResponseCode, authResponse.getFidoBioResponseMsg()));
                    throw fidoException;
                }
            } catch(NullPointerException e){
                e.printStackTrace();
            }
        }
    }
}
