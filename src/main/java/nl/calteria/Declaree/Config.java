/*
 * Compile-time constants: the server scheme and host, a single sign-on address format whose one %s
 * placeholder takes a subdomain, a key string, and test login values.
 */
package nl.calteria.Declaree;

public class Config {
    public static final String KEY_STRING = "YOUR_KEY_STRING";

    public static final String SCHEME_URL = "https";
    public static final String BASE_URL = "app.expenses.example";
    public static final String SSO_URL = "https://%s.expenses.example/application/sso?noredirect=1&scheme=1";

    public static final String TEST_LOGIN = "";
    public static final String TEST_PASSWORD = "";
}
