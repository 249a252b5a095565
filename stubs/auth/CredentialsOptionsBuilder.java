// Stand-in for the builder of the credentials API options (Auth.AuthCredentialsOptions.Builder):
// copies the given options and replaces their token.
package auth;

public class CredentialsOptionsBuilder {

    String token;

    public CredentialsOptionsBuilder(CredentialsOptions options) {
        if (options != null) {
            this.token = options.token;
        }
    }

    public CredentialsOptionsBuilder setToken(String token) {
        this.token = token;
        return this;
    }
}
