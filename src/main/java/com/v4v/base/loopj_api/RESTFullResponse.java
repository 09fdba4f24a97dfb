/*
 * Every request shares one static AsyncHttpClient, and each public method builds its form
 * parameters. Reply routes every answer either into a parsing step or into failure(), which
 * separates unresolvable hosts from other errors. Login, sign-up and password reset go through
 * post(), which reads the status, message and config envelope.
 */
package com.v4v.base.loopj_api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.v4v.base.constants.ServerConstants;
import com.v4v.base.modal.Server;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Calls to the account server. Each answer is JSON with a "status" ("success" or "error"), a
 * "message" and, for a login, the "config" URL of the server's .ovpn. Callbacks arrive on the
 * calling thread's Looper.
 */
public class RESTFullResponse {

    /**
     * Both response interfaces extend this, so Reply and failure() can report errors to either one
     * without knowing which success type it expects.
     */
    public interface Failure {
        void failed(String response);

        void failedUnableToResolveHost();
    }

    public interface TheResponse extends Failure {
        void success(String response);
    }

    public interface TheResponseServerList extends Failure {
        void success(List<Server> response);
    }

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The system property v4v.base_url points the app at another account server.
     */
    static String baseUrl() {
        // Read on every call rather than cached, so changing the property between requests
        // redirects the next request.
        return System.getProperty("v4v.base_url", ServerConstants.BASE_URL);
    }

    /**
     * Gson fills these fields by name from the JSON envelope; keys the answer lacks stay null.
     */
    static class Answer {
        String status;
        String message;
        String config;
    }

    public static void GetServerList(final TheResponseServerList callback) {
        client.get(baseUrl() + ServerConstants.SERVER_LIST, new Reply(callback) {
            @Override
            void answer(String body) {
                // The body must be a JSON array of Server objects. A malformed body throws
                // JsonParseException, which Reply turns into failed(body).
                List<Server> list = new Gson().fromJson(body, new TypeToken<List<Server>>() {
                }.getType());
                callback.success(list);
            }
        });
    }

    public static void DoLogin(String user, String password, String serverId, TheResponse callback) {
        RequestParams params = new RequestParams();
        params.put(ServerConstants.USER_AUTH_UNAME, user);
        params.put(ServerConstants.USER_AUTH_PASSWORD, password);
        params.put("server_id", serverId);
        // config true makes a successful login deliver the envelope's config URL instead of its
        // message.
        post(ServerConstants.LOGIN_URL + ServerConstants.LOGIN_PING, params, true, callback);
    }

    public static void DoSignUp(String user, String email, String password, TheResponse callback) {
        RequestParams params = new RequestParams();
        params.put(ServerConstants.USER_AUTH_UNAME, user);
        params.put("email", email);
        params.put(ServerConstants.USER_AUTH_PASSWORD, password);
        post(ServerConstants.SIGNUP_URL, params, false, callback);
    }

    public static void ForgotPasswordRequest(String email, TheResponse callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        post(ServerConstants.FORGOT_URL, params, false, callback);
    }

    /**
     * Saves the body of url to targetPath and answers success(targetPath).
     */
    public static void Download(String url, final String targetPath, Context context, final TheResponse callback) {
        // The handler writes the body into targetPath. On success it hands back the path string,
        // not the File.
        client.get(context, url, new FileAsyncHttpResponseHandler(new File(targetPath)) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                callback.success(targetPath);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                // No body is passed here, so failed receives the error's own message.
                failure(callback, null, error);
            }
        });
    }

    private static void post(String path, RequestParams params, final boolean config, final TheResponse callback) {
        client.post(baseUrl() + path, params, new Reply(callback) {
            @Override
            void answer(String body) {
                Answer answer = new Gson().fromJson(body, Answer.class);
                // Only an exact "success" counts. Any other status, or none at all, reports the
                // message, which is null when the answer has none.
                if ("success".equals(answer.status)) {
                    callback.success(config ? answer.config : answer.message);
                } else {
                    callback.failed(answer.message);
                }
            }
        });
    }

    /**
     * loopj reports an unresolvable host as an IOException whose message names it.
     */
    static void failure(Failure callback, String body, Throwable error) {
        // String.valueOf turns a null message into "null", so startsWith needs no null check.
        String message = String.valueOf(error.getMessage());
        if (error instanceof UnknownHostException || message.startsWith("UnknownHostException")) {
            callback.failedUnableToResolveHost();
        } else {
            // A server's error body is preferred. For example, an HTTP 404 with body "Not found"
            // reports "Not found"; an error with no body reports the exception's message.
            callback.failed(body != null ? body : message);
        }
    }

    /**
     * Keeps the shared error handling in one place; each request supplies only answer(), which
     * parses a successful body.
     */
    private abstract static class Reply extends TextHttpResponseHandler {
        private final Failure callback;

        Reply(Failure callback) {
            this.callback = callback;
        }

        abstract void answer(String body);

        @Override
        public void onSuccess(int statusCode, Header[] headers, String body) {
            try {
                answer(body);
            } catch (JsonParseException e) {
                callback.failed(body);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
            failure(callback, body, error);
        }
    }
}
