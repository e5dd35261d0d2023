/*
 * Builds AsmOperation wrappers for the four ASM request kinds. Register, authenticate and
 * deregister each have a plain form that passes null extensions to its WithExtensions form. That
 * form creates the typed request, sets requestType and hands off to buildRequest to fill the
 * shared fields. GetInfo is built separately because it names no authenticator and carries no
 * arguments.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.IAsmRequestArgs;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;

public class AsmRequestFactory {

    public static AsmOperation createAuthenticateRequest(int authenticatorIndex, Version version, AuthenticateIn authenticateIn) {
        return createAuthenticateRequestWithExtensions(authenticatorIndex, version, authenticateIn, null);
    }

    public static AsmOperation createAuthenticateRequestWithExtensions(int authenticatorIndex, Version version, AuthenticateIn authenticateIn, Extension[] extensions) {
        AuthenticateAsmRequest request = new AuthenticateAsmRequest();
        // Stored as the enum's toString result. Each factory sets this before calling
        // buildRequest, which leaves it untouched.
        request.requestType = AsmRequest.Type.Authenticate.toString();
        return buildRequest(request, authenticatorIndex, version, authenticateIn, extensions);
    }

    public static AsmOperation createDeregisterRequest(int authenticatorIndex, Version version, DeregisterIn deregisterIn) {
        return createDeregisterRequestWithExtensions(authenticatorIndex, version, deregisterIn, null);
    }

    public static AsmOperation createDeregisterRequestWithExtensions(int authenticatorIndex, Version version, DeregisterIn deregisterIn, Extension[] extensions) {
        DeregisterAsmRequest request = new DeregisterAsmRequest();
        request.requestType = AsmRequest.Type.Deregister.toString();
        return buildRequest(request, authenticatorIndex, version, deregisterIn, extensions);
    }

    public static AsmOperation createRegisterRequest(int authenticatorIndex, Version version, RegisterIn registerIn) {
        return createRegisterRequestWithExtensions(authenticatorIndex, version, registerIn, null);
    }

    public static AsmOperation createRegisterRequestWithExtensions(int authenticatorIndex, Version version, RegisterIn registerIn, Extension[] extensions) {
        RegisterAsmRequest request = new RegisterAsmRequest();
        request.requestType = AsmRequest.Type.Register.toString();
        return buildRequest(request, authenticatorIndex, version, registerIn, extensions);
    }

    /**
     * Fills the fields shared by every per-authenticator request. The int index is boxed to
     * Integer, and the arguments are attached through setArgs, so the typed request decides where
     * they land. A null extensions array leaves exts null.
     */
    private static AsmOperation buildRequest(AsmRequest request, Integer authenticatorIndex, Version version, IAsmRequestArgs args, Extension[] extensions) {
        request.asmVersion = version;
        request.authenticatorIndex = authenticatorIndex;
        request.setArgs(args);
        request.exts = extensions;
        return new AsmOperation(request);
    }

    /**
     * Only the request type and the optional version are set. With a null version, asmVersion
     * keeps whatever value the AsmRequest constructor gives it, and authenticatorIndex, args and
     * exts are never assigned.
     */
    public static AsmOperation createGetInfoRequest(Version version) {
        AsmRequest request = new AsmRequest();
        request.requestType = AsmRequest.Type.GetInfo.toString();
        if(version!=null){
            request.asmVersion = version;
        }
        return new AsmOperation(request);
    }
}
