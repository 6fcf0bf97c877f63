// Stand-in for the SecurID authentication server that the agent API (AuthSession) asks: the users
// it knows, each with the passcode the user's token shows now and, for a token that is out of
// step, the next tokencode the server asks for after that passcode. A code is accepted once.
// The launcher's accounts files give the tokens (standin.Hosts --accounts: a line
// "securid USER PASSCODE [NEXT-TOKENCODE]").
package standin.securid;

import com.rsa.authagent.authapi.AuthSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurIDStandIn {

    /** user name: {passcode, next tokencode or null} */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();

    private SecurIDStandIn() {
    }

    /** Gives the user a token showing passcode; with a next tokencode the server asks for it too. */
    public static void setToken(String user, String passcode, String nextTokencode) {
        TOKENS.put(user, new String[] {passcode, nextTokencode});
    }

    /** Checks a user's passcode: one AuthSession status. */
    public static int check(String user, String passcode) {
        final String[] token = user == null ? null : TOKENS.get(user);
        if (token == null || !same(token[0], passcode)) {
            return AuthSession.ACCESS_DENIED;
        }
        if (token[1] != null) {
            return AuthSession.NEXT_CODE_REQUIRED;
        }
        TOKENS.remove(user);
        return AuthSession.ACCESS_OK;
    }

    /** Checks the next tokencode asked for after a user's passcode. */
    public static int nextCode(String user, String tokencode) {
        final String[] token = user == null ? null : TOKENS.get(user);
        if (token == null || token[1] == null || !same(token[1], tokencode)) {
            return AuthSession.ACCESS_DENIED;
        }
        TOKENS.remove(user);
        return AuthSession.ACCESS_OK;
    }

    private static boolean same(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }
}
