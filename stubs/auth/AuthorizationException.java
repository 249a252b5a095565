// Stand-in for the sign-in library's unrecoverable authorization failure (the role of GMS
// GoogleAuthException): thrown by AuthTokenHelper when no token can be had for the account.
package auth;

public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
