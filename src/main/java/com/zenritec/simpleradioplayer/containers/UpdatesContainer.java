package com.zenritec.simpleradioplayer.containers;

/**
 * One update sent by RadioService to the UI: its kind (1 = state through 10 = track title, as in
 * the UPDATE_ constants of Const) and its value.
 */
public class UpdatesContainer {

    private final int kind;
    private final String value;

    public UpdatesContainer(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public int getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }
}
