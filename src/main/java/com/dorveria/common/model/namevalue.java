package com.dorveria.common.model;

/**
 * A name shown to the user beside the value it stands for, e.g. "دوربین" for the CAMERA permission.
 */
public class namevalue {
    public final String name;
    public final String value;

    public namevalue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
