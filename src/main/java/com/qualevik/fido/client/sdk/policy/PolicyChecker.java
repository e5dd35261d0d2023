package com.qualevik.fido.client.sdk.policy;

public interface PolicyChecker {
}
