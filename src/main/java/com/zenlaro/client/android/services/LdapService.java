/*
 * Runs one LDAP lookup per received external event and sends the outcome back as an event.
 * onEventReceived starts a worker thread that copies the JSON config into the public fields and
 * connects over plain, SSL or StartTLS transport using the platform trust store. It then binds,
 * runs a subtree search when a filter is set, closes the connection and passes the result field to
 * sendEvent. That field is shared: connect stores a bare success object, search replaces it with
 * the entries, and failures replace it through setError. The payload sits under extEventData as a
 * JSON string, not a nested object.
 */
package com.zenlaro.client.android.services;

import android.util.Log;

import app.external.ExternalEventService;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;
import app.util3.StringUtils2;
import com.unboundid.util.Validator;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

public class LdapService extends ExternalEventService
{
    public final String logTag = getClass().getSimpleName();

    // configuration
    public LDAPConnection connection2; // ldap connection
    public String baseDN = ""; // baseDN of the ldap
    public String bindDN; // bindDN of the ldap
    public String bindPassword = "";
    public String searchFilter = "";
    public int searchSizeLimit;
    public int searchTimeLimitSeconds;
    public boolean useSSL = false;
    public boolean useStartTLS = false;
    public int port; // port of the ldap
    public String host; // host of the ldap
    public int connectionTimeoutMillis;

    /**
     * Holds only the thread of the latest event, which is the one onDestroy interrupts.
     */
    public Thread worker;

    // returned result
    public JSONObject result = new JSONObject();

    /**
     * Missing keys fall back to org.json defaults: 0 for numbers, an empty string for text, false
     * for flags, and 10,000 ms for the connect timeout. optString does not return null, so bindDN
     * and bindPassword are non-null after this call.
     */
    public static void applyConfig(LdapService service, JSONObject config)
    {
        service.port = config.optInt("port");
        service.host = config.optString("host");
        service.bindDN = config.optString("bindDN");
        service.baseDN = config.optString("baseDN");
        service.searchFilter = config.optString("searchFilter");
        service.searchSizeLimit = config.optInt("searchRequestSizeLimit");
        service.searchTimeLimitSeconds = config.optInt("searchRequestTimeLimitSeconds");
        service.useSSL = config.optBoolean("useSSL");
        service.useStartTLS = config.optBoolean("useStartTLS");
        service.bindPassword = config.optString("bindPassword");
        service.connectionTimeoutMillis = config.optInt("connectionTimeoutMillis", 10 * 1000);
    }

    @Override
    public void onEventReceived(final JSONObject config)
    {
        // Connect and search block on network I/O, so they run on a new thread per event and not
        // on the caller's thread.
        worker = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    applyConfig(LdapService.this, config);
                    connect();
                    search();
                    if (connection2 != null && connection2.isConnected()) {
                        connection2.close();
                    }
                } catch (LDAPException e) {
                    // LDAP failures report the result code name and its numeric value; any other
                    // failure reports the exception message with code -1.
                    LdapService.this.setError(e.getResultCode().getName(), e.getResultCode().intValue());
                } catch (Exception e) {
                    LdapService.this.setError(e.getMessage(), -1);
                }
                // Placed after the try, so a reply is sent after both success and failure.
                sendEvent(result);
            }
        });
        worker.start();
    }

    // trust manager backed by the platform's default trust store
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates; the
        // first X509TrustManager found is returned.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no default trust manager available");
    }

    public void connect() throws LDAPException, GeneralSecurityException
    {
        SSLSocketFactory socketFactory = null;

        // With useSSL the socket is TLS from the start; otherwise socketFactory stays null and the
        // connection is opened in plain text.
        if (useSSL) {
            SSLUtil sslConfig = new SSLUtil(defaultTrustManager());
            try {
                socketFactory = sslConfig.createSSLSocketFactory();
            } catch (Exception e) {
                throw new LDAPException(ResultCode.LOCAL_ERROR, "server instance err. cannot initialize ssl", e);
            }
        }

        LDAPConnectionOptions options = new LDAPConnectionOptions();
        // Auto-reconnect lets the library re-establish a dropped connection, and with referrals
        // not followed only the configured host is queried.
        options.setAutoReconnect(true);
        options.setConnectTimeoutMillis(connectionTimeoutMillis);

        options.setFollowReferrals(false);
        int controlsCacheByteLimit = 1048576;
        // 1048576 bytes is 1 MiB; Math.max only keeps a negative value out and leaves this one
        // unchanged.
        options.setMaxMessageSize(Math.max(0, controlsCacheByteLimit));

        // This constructor opens the connection at once, so unreachable hosts and timeouts surface
        // here as LDAPException.
        connection2 = new LDAPConnection(socketFactory, options, host, port);

        // StartTLS upgrades the connection just opened; a non-success result aborts by throwing
        // that result as an LDAPException.
        if (useStartTLS) {
            SSLUtil sslConfig = new SSLUtil(defaultTrustManager());
            ExtendedResult startTLSResult = connection2.processExtendedOperation(
                    new StartTLSExtendedRequest(sslConfig.createSSLContext(SSLUtil.getDefaultSSLProtocol())));
            if (startTLSResult.getResultCode() != ResultCode.SUCCESS) {
                throw new LDAPException(startTLSResult);
            }
        }

        final boolean ok = connection2.isConnected();

        // After applyConfig both values are non-null, so a simple bind is sent even when they are
        // empty.
        if (bindDN != null && bindPassword != null) {
            connection2.bind(new SimpleBindRequest(bindDN, bindPassword));
        }

        try {
            // A status-only success object is stored so that an event with no search filter still
            // reports success after a good bind.
            result = new JSONObject();
            JSONObject extEventData = new JSONObject();
            extEventData.put("status", "success");
            result.put("extEventData", extEventData.toString());
        } catch (JSONException e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * For one entry, extEventData holds the string form of an object with status success and
     * searchResult set to an array of dn plus attributes, each attribute name mapped to an array
     * of its values; an attribute without values maps to an empty array, and no entries give an
     * empty searchResult.
     */
    public JSONObject buildSearchResult(SearchResult sResponse) throws JSONException
    {
        // build the JSON result from the entries of the search response
        JSONObject result = new JSONObject();
        JSONObject extEventData = new JSONObject();
        extEventData.put("status", "success");

        JSONArray searchResult = new JSONArray();
        extEventData.put("searchResult", searchResult);
        if (sResponse.getEntryCount() > 0) {
            for (SearchResultEntry searchEntry : sResponse.getSearchEntries()) {
                JSONObject jEntry = new JSONObject();
                // The entry object is added before it is filled; org.json keeps the reference, so
                // the later puts still appear in the array.
                searchResult.put(jEntry);
                jEntry.put("dn", searchEntry.getDN());
                JSONObject attributes = new JSONObject();
                jEntry.put("attributes", attributes);
                for (Attribute a : searchEntry.getAttributes()) {
                    String attrName = a.getName();
                    if (a.getRawValues().length > 0) {
                        JSONArray values = new JSONArray();
                        for (String v : a.getValues()) {
                            values.put(v);
                        }
                        attributes.put(attrName, values);
                    } else {
                        attributes.put(attrName, new JSONArray());
                    }
                }
            }
        }
        result.put("extEventData", extEventData.toString());

        return result;
    }

    /**
     * Replaces result entirely, dropping any earlier success payload; if building the JSON fails,
     * result keeps its previous value.
     */
    public void setError(String errorMsg, int errorCode)
    {
        try {
            JSONObject error = new JSONObject();
            JSONObject extEventData = new JSONObject();
            extEventData.put("status", "fail");
            extEventData.put("errorMessage", errorMsg);
            extEventData.put("errorCode", errorCode);
            error.put("extEventData", extEventData.toString());
            result = error;
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Catches its own failures and records them through setError, so the worker still closes the
     * connection and sends the event; an empty filter skips the search and leaves the connect
     * result in place.
     */
    public void search()
    {
        try {
            if (!StringUtils2.isEmpty(searchFilter)) {

                // prepare filter
                String filterText = searchFilter;
                Validator.ensureNotNull(filterText);
                Filter filter = Filter.create(filterText);

                // Subtree search under baseDN with no alias dereferencing; the empty attribute
                // list asks for all user attributes, and the 0 limits here are replaced just
                // below.
                SearchRequest request = new SearchRequest(
                        null,
                        null,
                        baseDN,
                        SearchScope.SUB,
                        DereferencePolicy.NEVER,
                        0, 0,
                        false,
                        filter,
                        new String[0]);

                // Negative limits are clamped to 0, which LDAP treats as no client-side limit; a
                // limit missing from the config is also 0.
                if (searchSizeLimit < 0) {
                    request.setSizeLimit(0);
                } else {
                    request.setSizeLimit(searchSizeLimit);
                }

                if (searchTimeLimitSeconds < 0) {
                    request.setTimeLimitSeconds(0);
                } else {
                    request.setTimeLimitSeconds(searchTimeLimitSeconds);
                }

                SearchResult response = connection2.search(request);
                result = buildSearchResult(response);
            }
        } catch (LDAPException e) {
            Log.e(logTag, Log.getStackTraceString(e));
            setError(e.getResultCode().getName(), e.getResultCode().intValue());
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
            setError(e.getMessage(), -1);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // The connection is closed from this thread before the worker is interrupted.
            if (connection2 != null && connection2.isConnected()) {
                connection2.close();
            }
            if (worker != null) {
                worker.interrupt();
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldn't stop LDAP service correctly. Error message: " + e);
        }
    }
}
