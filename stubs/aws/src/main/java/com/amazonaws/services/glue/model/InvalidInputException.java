// Stand-in for the Glue service model's invalid input error: a runtime exception with a message.
package com.amazonaws.services.glue.model;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
