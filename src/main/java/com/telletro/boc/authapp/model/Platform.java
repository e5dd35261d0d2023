/*
 * Single-value platform tag set on SoftTokenRegResponse; AOS is its only constant.
 */
package com.telletro.boc.authapp.model;

public enum Platform {
    AOS
}
