package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.json.JSONArray;
import com.unboundid.util.json.JSONField;
import com.unboundid.util.json.JSONObject;
import com.unboundid.util.json.JSONString;
import com.unboundid.util.json.JSONValue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app server (see StandInServer): its directory, UnboundID's
 * in-memory directory server on loopback (a free port), with the entries of directory.ldif beside
 * the screens file. The client's LdapService binds and searches it over LDAP (the exec: link of a
 * screen's script names its port: "%PORT" in a question's exit script is filled in with it); the
 * server's /auth/ldap endpoints look their users up in it.
 */
final class Directory {

    static final String BASE = "dc=example,dc=org";

    final InMemoryDirectoryServer server;

    Directory(Path ldif, ScreenData data) throws IOException {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
            server = new InMemoryDirectoryServer(config);
            server.importFromLDIF(true, ldif.toFile());
            server.startListening();
        } catch (LDAPException e) {
            throw new IOException(e);
        }
        byte[] mark = "%PORT".getBytes(StandardCharsets.UTF_8);
        byte[] port = String.format("%5d", server.getListenPort()).getBytes(StandardCharsets.UTF_8);
        for (ScreenData.Synevel s : data.synevels.values()) {
            for (ScreenData.Question q : s.questions) {
                for (int i = 0; q.exit != null && i + mark.length <= q.exit.length; i++) {
                    if (Arrays.equals(q.exit, i, i + mark.length, mark, 0, mark.length)) {
                        System.arraycopy(port, 0, q.exit, i, port.length);
                    }
                }
            }
        }
    }

    /** The entry whose attribute has the value, as {"dn": ..., "attributes": {name: [values]}} (passwords left out), or null. */
    synchronized JSONObject find(String attribute, String value) throws LDAPException {
        List<SearchResultEntry> found = server.search(BASE, SearchScope.SUB, Filter.createEqualityFilter(attribute, value))
                .getSearchEntries();
        if (found.isEmpty()) {
            return null;
        }
        Map<String, JSONValue> attributes = new LinkedHashMap<>();
        for (Attribute a : found.get(0).getAttributes()) {
            if (!a.getName().equalsIgnoreCase("userPassword")) {
                List<JSONValue> values = new ArrayList<>();
                for (String v : a.getValues()) {
                    values.add(new JSONString(v));
                }
                attributes.put(a.getName(), new JSONArray(values));
            }
        }
        return new JSONObject(new JSONField("dn", found.get(0).getDN()), new JSONField("attributes", new JSONObject(attributes)));
    }

    /** Whether the password is the entry's (a simple bind as the entry). */
    synchronized boolean bind(String dn, String password) {
        try {
            return server.bind(dn, password).getResultCode().intValue() == 0;
        } catch (LDAPException e) {
            return false;
        }
    }

    void stop() {
        server.shutDown(true);
    }
}
