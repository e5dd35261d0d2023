/*
 * Chooses the SRP client for an authenticator id: one id gets the passthrough client, another the
 * SRP-6 client, and any other id gets null.
 */
package com.qualevik.sdk.authenticator.srp;

public class SrpStrategyFactory {

  public static SrpClient createStrategy(String id) {
    switch (id) {
      case "7f9e554e-1898-4d60-804e-e4980c7c6794":
        return new PassthroughStrategy();
      case "c2a5f125-9c4e-48ac-8b39-afe948c0e251":
        return new Srp6ClientStrategy();
      default:
        return null;
    }
  }

}
