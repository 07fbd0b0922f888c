// Stand-in for the StarIO SDK (Star Micronics, not served by any Maven repository).
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
