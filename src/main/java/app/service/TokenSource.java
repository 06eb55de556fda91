/*
 * Supplies a user, password and token, and can be reset.
 */
package app.service;

public interface TokenSource {
    void reset() throws Exception;

    String getUser() throws Exception;

    String getPassword() throws Exception;

    String getToken() throws Exception;
}
