/*
 * Holds an auth token encrypted with AesCbcWithIntegrity, together with a validity flag, and
 * converts both to and from JSON. setToken encrypts a plain token into the stored string, and
 * getToken decrypts it again, both using keys derived from the same fixed key string. toJSON and
 * the String constructor copy the stored encrypted form, not the plain token. getOriginalToken
 * exposes that encrypted form.
 */
package nl.calteria.Declaree.model.data;

import nl.calteria.Declaree.utils.AesCbcWithIntegrity;
import nl.calteria.Declaree.utils.log.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {

    private String  token;
    private boolean isValid = true;


    public Credentials(){}

    public Credentials (final String jsonString){
        try {
            // If the JSON is malformed, the exception leaves token null and isValid true. With
            // valid JSON, a missing "token" becomes "" and a missing "isValid" becomes false.
            JSONObject jsonObject = new JSONObject(jsonString);
            this.token = jsonObject.optString("token");
            this.isValid = jsonObject.optBoolean("isValid");

        } catch (JSONException e) {
            L.d(e.toString());
        }
    }
    public static Credentials getEmptyInstance() {
        Credentials credentials = new Credentials();
        // The empty string bypasses encryption, so isEmpty returns true for this instance.
        credentials.setOriginalToken("");
        return credentials;
    }

    @Override
    public String toString(){
        return toJSON().toString();
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("isValid", isValid);
        } catch (JSONException e) {
            L.d(e.toString());
        }
        return jsonObject;
    }



    public String getToken() {
        String token;
        try {
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.keys("<AES_KEYS_PLACEHOLDER>");
            // Parses the stored string back into its IV, MAC and ciphertext parts, in the form
            // setToken wrote with CipherTextIvMac.toString.
            AesCbcWithIntegrity.CipherTextIvMac civ = new AesCbcWithIntegrity.CipherTextIvMac(this.token);
            token = AesCbcWithIntegrity.decryptString(civ, key);
        }
        catch (Exception e)
        {
            L.d("Exception " +e);
            // Any failure, such as a null or empty stored token or a MAC mismatch, yields this
            // fixed string instead of an exception.
            token = "wrongtoken";
        }
        return token;
    }
    public String getOriginalToken() {
        return this.token;
    }
    private void setOriginalToken(final String token) {
        this.token = token;
    }


    public void setToken(final String token) {
        String ivs = null;
        try {
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.keys("<AES_KEYS_PLACEHOLDER>");
            AesCbcWithIntegrity.CipherTextIvMac civ = AesCbcWithIntegrity.encrypt(token, key);
            ivs = civ.toString();
        }
        catch (Exception e)
        {
          L.d("Exception " +e);
        }
        // If encryption fails, ivs is still null, so the stored token becomes null and isEmpty
        // returns true.
        this.token = ivs;
    }

    public boolean isValid() {
        return isValid;
    }


    public void setValid(final boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isEmpty() {
        return token == null || token.length() == 0;
    }
}
