/*
 * An unchecked exception with an optional message; VktInvalidTask records it for failed requests.
 */
package ru.dralelor.vkt4;

public class MyNewException extends RuntimeException {

    public MyNewException(){

    }

    public MyNewException(String message) {
        super(message);
    }

}
