/*
 * Receives an API result: either a parsed response or an error message.
 */
package com.dalvirel.etc;

public abstract class ApiCallback {

    public abstract void onSuccess (Object response);

    public abstract void onFailure (String error);

}
