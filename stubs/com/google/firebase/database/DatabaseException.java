// Stand-in for com.google.firebase.database.DatabaseException, written from the app's calls:
// thrown when a value can't be stored or a node can't be read as the asked class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
