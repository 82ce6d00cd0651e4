package com.dalvirel.control.material.validation;

/**
 * Abstract length checker for anyone who are going to
 * compute content length of given text
 */
public abstract class METLengthChecker {

    public abstract int getLength(CharSequence s);

}
