package com.telletro.boc.authapp.model;

/**
 * Request body that names a registered FIO id (the stored fioKey).
 */
public class fidoid {

    private String fioId;

    public fidoid(String fioId) {
        this.fioId = fioId;
    }
}
