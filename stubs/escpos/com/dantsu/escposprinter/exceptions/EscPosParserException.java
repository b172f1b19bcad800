/*
 * stubs/: part of the small replacement for the ESC/POS printer library that YaziciSinifi
 * imports (no registry here serves it). Thrown for formatted text that cannot be parsed.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
