/*
 * The base of the reply types, holding two strings that every subclass inherits; both are null
 * until set, and nothing here interprets the status value.
 */
package com.lorsavia.webreader.view.data.response;

/** The fields every web-service reply carries: a status and a message. */
public class WSBase {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
