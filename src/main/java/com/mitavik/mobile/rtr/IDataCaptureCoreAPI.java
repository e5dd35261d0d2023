package com.mitavik.mobile.rtr;

/**
 * Data capture core API; engines from load do not create it.
 */
public interface IDataCaptureCoreAPI extends AutoCloseable {
}
