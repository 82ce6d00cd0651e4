/*
 * Event naming which permission to request, as storage, camera or phone call, using its own enum
 * separate from PermissionRespondEvent's.
 */
package com.dalvirel.event;

public class RequestPermissionEvent {

    RequestEventType type;

    public RequestPermissionEvent(RequestEventType type){
        this.type = type;
    }

    public RequestEventType getType() {
        return type;
    }

    public enum RequestEventType {
        REQUEST_PERMISSION_STORAGE,
        REQUEST_PERMISSION_CAMERA,
        REQUEST_PERMISSION_PHONE_CALL
    }

}
