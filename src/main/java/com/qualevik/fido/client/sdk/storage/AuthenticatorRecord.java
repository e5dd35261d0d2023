/*
 * Mutable data holder for one registration that the storage classes turn into JSON with Gson and
 * back. With Gson's default naming the field names become the stored JSON keys, so after a field
 * is renamed, records saved earlier load with that field null or zero.
 */
package com.qualevik.fido.client.sdk.storage;

/**
 * One stored registration: the key an authenticator made for an app and user, with its counters.
 */
public class AuthenticatorRecord {
    private String aaid;
    private String keyId;
    private String appId;
    private String userName;
    private String accountName;
    private String keyStore;
    /**
     * The four counters start at 0 in a new record, and also in a loaded record whose JSON lacks
     * them; nothing here increments them, so callers read, change and set them.
     */
    private int regCounter;
    private int signCounter;
    private int unlockCounter;
    private int reenrolCounter;

    public String getAaid() { return aaid; }
    public void setAaid(String aaid) { this.aaid = aaid; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getKeyStore() { return keyStore; }
    public void setKeyStore(String keyStore) { this.keyStore = keyStore; }
    public int getRegCounter() { return regCounter; }
    public void setRegCounter(int regCounter) { this.regCounter = regCounter; }
    public int getSignCounter() { return signCounter; }
    public void setSignCounter(int signCounter) { this.signCounter = signCounter; }
    public int getUnlockCounter() { return unlockCounter; }
    public void setUnlockCounter(int unlockCounter) { this.unlockCounter = unlockCounter; }
    public int getReenrolCounter() { return reenrolCounter; }
    public void setReenrolCounter(int reenrolCounter) { this.reenrolCounter = reenrolCounter; }
}
