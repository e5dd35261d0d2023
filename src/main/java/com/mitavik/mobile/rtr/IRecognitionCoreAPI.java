package com.mitavik.mobile.rtr;

/**
 * Recognition core API; engines from load do not create it.
 */
public interface IRecognitionCoreAPI extends AutoCloseable {
}
