package com.dalvirel.control.material.validation;

/**
 * Base of the validators that check a field's text and carry the message shown when it fails.
 */
public abstract class METValidator {

    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
