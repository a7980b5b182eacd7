/*
 * Authenticates users and looks up their details through the Kinetic Core REST API, building a
 * KineticCoreIdentity from the returned user record. initialize must run first, because both login
 * and lookup build request URLs from the stored space URL. login sends the user's own credentials
 * to the /me endpoint, and lookup sends the configured proxy admin credentials to /users/{login}.
 * Both paths go through retrieveCoreIdentity. It issues one GET with Basic authentication, then
 * maps the JSON display name, team memberships and spaceAdmin flag onto the identity. It returns
 * null for any non-200 response.
 */
package com.norlelio.authentication.kineticcore;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * This implementation of the IdentityStore interface is used to acquire
 * identity information through the Kinetic Core API.
 */
public class KineticCoreIdentityStore implements IdentityStore {

    private static final Logger logger = Logger.getLogger(KineticCoreIdentityStore.class);

    /**
     * Configuration parameters for the Kinetic Core identity store.
     */
    public static final String PROPERTY_SERVER = "Kinetic Core Space Url";
    public static final String PROPERTY_PROXY_USERNAME = "Proxy Username (Space Admin)";
    public static final String PROPERTY_PROXY_PASSWORD = "Proxy Password (Space Admin)";

    /**
     * Instance variables for the Kinetic Core identity store.
     */
    private String spaceUrl;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * The configurable properties that will be used to control the behavior of
     * this identity store.
     */
    public static final ConfigurableProperty[] CONFIGURABLE_PROPERTIES = {
        new ConfigurableProperty(PROPERTY_SERVER)
        .setIsRequired(true)
        .setDescription("The Location of the Kinetic Core Space to authenticate against.")
        .setValue("http://localhost:8080/kinetic/space"),
        new ConfigurableProperty(PROPERTY_PROXY_USERNAME)
        .setIsRequired(false)
        .setDescription("If using Proxy authentication, "
            +   "a Space Admin username used to search for the user details for the login user."),
        new ConfigurableProperty(PROPERTY_PROXY_PASSWORD)
        .setIsRequired(false)
        .setDescription("If using Proxy authentication, "
            +   "a Space Admin password used to search for the user details for the login user.")
        .setIsSensitive(true)
    };
    
    public void initialize(Map<String,String> properties) {
        this.spaceUrl = properties.get(PROPERTY_SERVER).replaceFirst("/$", ""); //remove trailing slash
        // The proxy credentials are optional settings and are read only by lookup.
        this.proxyUsername = properties.get(PROPERTY_PROXY_USERNAME);
        this.proxyPassword = properties.get(PROPERTY_PROXY_PASSWORD);
    }

    @Override
    public KineticCoreIdentity login(String login, String password) throws AuthenticatorException {
        // The login doubles as the authenticating username, so the user proves their own password
        // against /me.
        return retrieveCoreIdentity(login, login, password, false);
    }

    public void logout(Identity identity) throws AuthenticatorException {
        identity = null;
    }

    @Override
    public KineticCoreIdentity lookup(String login) throws AuthenticatorException {
        // The admin credentials authenticate the request, while the login only names the user
        // being fetched.
        return retrieveCoreIdentity(login, proxyUsername, proxyPassword, true);
    }

    private KineticCoreIdentity retrieveCoreIdentity(String identityLogin, String authUsername, String authPassword, Boolean proxy)
        throws AuthenticatorException {

        KineticCoreIdentity result = null;

        // A fresh client is created per call, and its connection manager is shut down in the
        // finally block below.
        DefaultHttpClient client = new DefaultHttpClient();

        HttpGet get;
        if (!proxy) {
            // /me identifies the user from the credentials alone, so the login does not appear in
            // the URL.
            get = new HttpGet(this.spaceUrl + "/app/api/v1/me?include=memberships");
        } else {
            // Encode the login so it stays a single path segment
            String encodedLogin;
            try {
                // URLEncoder turns spaces into '+', which a URL path would read as a literal plus,
                // so they become %20 instead; for example "jane doe" becomes "jane%20doe" and
                // "a/b" becomes "a%2Fb".
                encodedLogin = identityLogin == null
                    ? null
                    : URLEncoder.encode(identityLogin, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new AuthenticatorException("Unable to encode login " + identityLogin, e);
            }
            get = new HttpGet(this.spaceUrl + "/app/api/v1/users/" + encodedLogin + "?include=memberships");
        }

        //Add the Basic Authorization header
        String creds = authUsername + ":" + authPassword;
        // The header carries the Base64 form of "username:password".
        byte[] basicAuthBytes = Base64.encodeBase64(creds.getBytes());
        get.setHeader("Authorization", "Basic " + new String(basicAuthBytes));

        if (logger.isTraceEnabled()) {
            logger.trace("Retrieving core identity: " + get.getURI());
        }

        String output;
        int statusCode;
        try{

            //Make the actual request. Connection failures are thrown as an
            //AuthenticatorException; any non-200 response results in null
            //being returned.
            HttpResponse response = client.execute(get);

            // The body is read inside the try so it is consumed before the finally block shuts the
            // connection down.
            output = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();

            if (logger.isTraceEnabled()) {
                logger.trace("Core Identity Response :: " + statusCode + " :: " + output);
            }
        } catch (IOException e) {
            throw new AuthenticatorException("Unable to make connection to " + this.spaceUrl, e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        
        // In proxy mode a 401 means the admin credentials are wrong, which is a configuration
        // error rather than a missing user. In login mode a 401 falls through and yields null,
        // meaning a failed login.
        if (proxy && statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new AuthenticatorException("The proxy username and password are not a valid combination");
        }

        // Any other status, such as 404 for an unknown user, leaves result null.
        if (statusCode == HttpStatus.SC_OK) {

            JSONObject user = (JSONObject)JSONValue.parse(output);

            // Since the /me path returns to us directly and /users/{userid} path
            // does not, we have this special check here.
            if (proxy) {
                // The /users response wraps the record under a "user" key, while /me returns the
                // record at the top level.
                user = (JSONObject)user.get("user");
            }

            // The identity is keyed by the requested login rather than by any value in the
            // response.
            result = new KineticCoreIdentity(identityLogin);
            result.setName((String)user.get("displayName"));

            Set<String> groups = new HashSet<String>();
            JSONArray memberships = (JSONArray)user.get("memberships");
            // Each membership contributes its team's name, and the set collapses duplicate names.
            for (Object genericMbr : memberships) {
                JSONObject membership = (JSONObject)genericMbr;
                JSONObject team = (JSONObject)membership.get("team");
                groups.add((String)team.get("name"));
            }

            result.setGroupNames(groups);
            // The flag is stored as its string form, for example "true" or "false".
            result.setProperty("spaceAdmin", user.get("spaceAdmin").toString());

            if (logger.isTraceEnabled()) {
                logger.trace("Kinetic Core Identity: " + result.toJsonString());
            }
            
        }

        // Null signals a failed login or unfound user to the caller.
        return result;
    }
}
