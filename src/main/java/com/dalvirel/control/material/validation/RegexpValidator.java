/*
 * Checks text by requiring all of it to match a regular expression, which is compiled once at
 * construction or passed in already compiled, and then reused on every check.
 */
package com.dalvirel.control.material.validation;

import java.util.regex.Pattern;

/**
 * Validate views against regexp rule
 */
public class RegexpValidator extends METValidator {

    private Pattern mPattern;

    public RegexpValidator(String errorMessage, String pattern) {
        super(errorMessage);
        mPattern = Pattern.compile(pattern);
    }

    public RegexpValidator(String errorMessage, Pattern pattern) {
        super(errorMessage);
        mPattern = pattern;
    }

    @Override
    public boolean isValid(CharSequence text, boolean isEmpty) {
        // matches() needs the entire text to match, not just part of it. isEmpty is ignored, so
        // empty text passes only if the pattern accepts "".
        return mPattern.matcher(text).matches();
    }

}
