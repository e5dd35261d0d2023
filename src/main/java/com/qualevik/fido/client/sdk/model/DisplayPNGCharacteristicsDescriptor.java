package com.qualevik.fido.client.sdk.model;

/** Characteristics of a PNG transaction display. */
public class DisplayPNGCharacteristicsDescriptor {
    public long width;
    public long height;
    public int bitDepth;
    public int colorType;
    public int compression;
    public int filter;
    public int interlace;
}
