/*
 * Event carrying the outcome of a permission request: which kind it was, as one of three
 * RequestEventType values for storage, camera or phone call, and whether it was allowed.
 */
package com.dalvirel.event;

public class PermissionRespondEvent{

    RequestEventType type;
    boolean allowed;

    public PermissionRespondEvent(RequestEventType type, boolean allowed){
        this.type = type;
        this.allowed = allowed;
    }

    public RequestEventType getType() {
        return type;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public enum RequestEventType {
        PERMISSION_RESPONDED_STORAGE,
        PERMISSION_RESPONDED_CAMERA,
        PERMISSION_RESPONDED_PHONE_CALL
    }

}
