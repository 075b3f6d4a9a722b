/*
 * Common parent that makes the HST errors here CardExceptions carrying an error code and a
 * message.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.CardException;

public abstract class HSTExceptionBase extends CardException {

    public HSTExceptionBase(String errorCode, String message) {
        super(errorCode, message);
    }
}
