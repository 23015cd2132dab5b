/*
 * Talks to the Authy two-factor service to create and delete users, verify tokens, request
 * one-time passwords by SMS, voice call or email, and update a user's email. User, token and
 * SMS/voice calls go through a lazily built AuthyApiClient, while the email token and email update
 * paths send raw HTTP POSTs carrying the API key header. Most failure paths store an error object
 * in a shared field that getAuthenticationError reads back, so that method reports the most recent
 * recorded failure. The API key is captured when the client is first built, so setApiKey should
 * come before the first SDK call.
 */
package net.torterex.selfservice.twofactor;

import com.authy.AuthyApiClient;
import com.authy.AuthyException;
import com.authy.api.Hash;
import com.authy.api.Token;
import com.authy.api.Tokens;
import com.authy.api.User;
import com.authy.api.Users;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.ITwoFactorAuthProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthyImpl implements ITwoFactorAuthProvider {

    private AuthyApiClient client;
    private String apiKey;
    /**
     * Last failure recorded by an operation; null means none, and getAuthenticationError returns
     * its message.
     */
    private com.authy.api.Error error;
    /**
     * Read from configuration once per instance, falling back to the SDK's default URI.
     */
    private String apiUrl = SelfServiceEngine.getConfig("security.twofactor.apiurl", AuthyApiClient.DEFAULT_API_URI);
    /**
     * Derived from apiUrl at field initialisation; the %s is filled with the Authy user id in
     * sendTokenEmail.
     */
    private String apiEmailUrl = apiUrl + "/protected/json/email/%s";

    private static final Logger logger = Logger.getLogger(AuthyImpl.class);

    @Override
    public String getProviderName() throws SelfServiceException {
        return "Authy (http.//authy.com)";
    }

    @Override
    public void setApiKey(String apiKey) throws SelfServiceException {
        this.apiKey = apiKey;
    }

    @Override
    public String createUser(String email, String phoneNumber, String countryCode) throws SelfServiceException {

        try {

            logger.debug(String.format("Create user: email: %s and phonenumber: +%s %s", email, countryCode, phoneNumber));
            // Cleared first so a failure from an earlier call is not reported for this one.
            error = null;
            Users users = getClient().getUsers();
            User authyUser = users.createUser(email, phoneNumber, countryCode);
            if (!authyUser.isOk()) {
                logger.debug(String.format("Error occurred: %s", authyUser.getError().getMessage()));
                error = authyUser.getError();
                // This exception is caught by the generic catch below and wrapped again, while the
                // error field stays set.
                throw new SelfServiceException("Error creating user. " + error.getMessage());
            }

            logger.debug(String.format("All Ok. Authy userid: %s", authyUser.getId()));
            // The numeric Authy id is returned as text; the other methods parse it back with
            // Integer.parseInt.
            return String.valueOf(authyUser.getId());

        } catch (Exception ex) {
            throw new SelfServiceException(ex);
        }
    }

    @Override
    public boolean verify(String userReferenceId, String authToken) throws SelfServiceException {

        error = null;
        try {
            Tokens tokens = getClient().getTokens();
            // A non-numeric userReferenceId throws here and ends in the NumberFormatException
            // branch, returning false with error set instead of throwing.
            Token verification = tokens.verify(Integer.parseInt(userReferenceId), authToken);

            boolean isVerified = verification.isOk();
            if (!isVerified) {
                error = verification.getError();
            }

            return isVerified;

        } catch (NumberFormatException ex) {
            error = new com.authy.api.Error();
            error.setMessage("Only numbers can be used in the authentication token");
            return false;
        } catch (Exception ex) {

            // Unexpected failures both record the message and propagate as SelfServiceException.
            error = new com.authy.api.Error();
            error.setMessage(ex.getMessage());
            throw new SelfServiceException(ex);
        }
    }

    @Override
    public boolean requestOTP(String userReferenceId, ITwoFactorAuthProvider.OneTimePassword type) throws SelfServiceException {

        try {
            Users users = getClient().getUsers();
            // A null type throws NullPointerException here, which the generic catch records and
            // rethrows.
            if (type.equals(ITwoFactorAuthProvider.OneTimePassword.SMS)) {
                Hash response = users.requestSms(Integer.parseInt(userReferenceId));
                if (response.isOk()) {
                    return true;
                } else {
                    error = response.getError();
                    return false;
                }

            } else if (type.equals(ITwoFactorAuthProvider.OneTimePassword.VOICE)) {
                Hash response = users.requestCall(Integer.parseInt(userReferenceId));
                if (response.isOk()) {
                    return true;
                } else {
                    error = response.getError();
                    return false;
                }
            } else if (type.equals(ITwoFactorAuthProvider.OneTimePassword.EMAIL)) {

                // Passing true appends force=true to the request URL.
                String result = sendTokenEmail(userReferenceId, true);
                try {
                    JSONObject job = new JSONObject(result);
                    boolean success = false;
                    // A response without a success field counts as failure.
                    if (job.has("success")) {
                        success = job.getBoolean("success");
                    }

                    if (success) {
                        return true;
                    }

                    // The error is only replaced when error_code is present, preferring the
                    // message text and falling back to the code itself.
                    if (job.has("error_code")) {
                        com.authy.api.Error err = new com.authy.api.Error();
                        if (job.has("message")) {
                            err.setMessage(job.getString("message"));
                        } else {
                            err.setMessage(job.getString("error_code"));
                        }
                        error = err;
                    }

                } catch (JSONException ex) {
                    // A body that is not JSON is only logged; the method then returns false with
                    // error left unchanged.
                    logger.error("Response is not JSON");
                }

                return false;
            }

            // A type matching none of the three branches returns false without recording an error.
            return false;

        } catch (NumberFormatException ex) {
            error = new com.authy.api.Error();
            error.setMessage("Only numbers can be used in the authentication token");
            return false;
        } catch (Exception ex) {

            error = new com.authy.api.Error();
            error.setMessage(ex.getMessage());
            throw new SelfServiceException(ex);
        }

    }

    @Override
    public boolean deleteUser(String userReferenceId) throws SelfServiceException {

        try {
            // Non-numeric ids are rejected before parsing and reported through the error field.
            if (StringUtils.isNumeric(userReferenceId)) {
                Hash response = getClient().getUsers().deleteUser(Integer.parseInt(userReferenceId));
                if (response.isOk()) {
                    return true;
                } else {
                    error = response.getError();
                    return false;
                }
            }
            error = new com.authy.api.Error();
            error.setMessage("The user reference number must be numeric");
            return false;
        } catch (AuthyException ex) {
            throw new SelfServiceException(ex);
        }
    }

    @Override
    public String getAuthenticationError() throws SelfServiceException {

        if (error != null) {
            return error.getMessage();
        }

        return null;
    }


    /**
     * Posts to the email token endpoint with the API key header and returns the raw response body;
     * the HTTP client and response are closed by try-with-resources, and IOException reaches
     * requestOTP's generic catch.
     */
    private String sendTokenEmail(String authyId, boolean force) throws IOException {

        String result = "";
        String url = String.format(apiEmailUrl, authyId);
        if (force) {
            url += "?force=true";
        }

        logger.debug(String.format("Creating url request: %s ", url));

        HttpPost post = new HttpPost(url);
        post.setHeader("X-Authy-API-Key", apiKey);

        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {
            result = EntityUtils.toString(response.getEntity());
        }
        return result;
    }


    @Override
    public String updateEmailAddress(String authyId, String email) throws SelfServiceException {

        try {
            // The email is sent as a form-encoded field, and the raw response body is returned to
            // the caller without checking it for success.
            String url = String.format(apiUrl + "/protected/json/users/%s/update", authyId);
            String result = "";
            HttpPost post = new HttpPost(url);
            post.setHeader("X-Authy-API-Key", apiKey);

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", email));
            post.setEntity(new UrlEncodedFormEntity(params));

            try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {
                result = EntityUtils.toString(response.getEntity());
            }

            return result;

        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }

    private AuthyApiClient getClient() {
        if (client == null) {
            logger.debug("Creating new Authy client");
            // The third argument is true only when apiUrl uses plain http; the client is cached,
            // so later apiKey changes do not reach it.
            client = new AuthyApiClient(apiKey, apiUrl, apiUrl.startsWith("http:"));
        }
        return client;
    }
}
