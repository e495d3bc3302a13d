/*
 * Protocol errors, caught by handlers for ConnectionException as well.
 */
package com.valrinex.cmdclient;

public class ProtocolException extends ConnectionException {

    ProtocolException(String s) {
        super(s);
    }

}
