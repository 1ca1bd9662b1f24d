// Stand-in for the Webtrends analytics SDK's parameter exception, which no package registry serves.
package com.webtrends.mobile.analytics;

/** Thrown by the stand-in collector when an event is given no event path. */
public class IllegalWebtrendsParameterValueException extends Exception {

    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
