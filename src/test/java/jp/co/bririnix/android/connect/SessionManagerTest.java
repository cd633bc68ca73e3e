/*
 * Checks how SessionManager pulls the session id out of a "k=v; k=v" cookie string, including the
 * cases of no match and null.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SessionManagerTest {

    /** The session is connect_session_id's value in a "k=v; k=v" cookie; none for null or absent. */
    @Test
    public void sessionFromCookie() {
        // SessionManager holds static state, so each case starts from reset.
        SessionManager.reset();
        SessionManager.setCookie("webfoot=1; connect_session_id=S1; connect_invite_key=k");
        assertTrue(SessionManager.hasSessionId());
        assertEquals("S1", SessionManager.getSessionId());

        SessionManager.reset();
        // The key must match exactly, so my_connect_session_id does not count.
        SessionManager.setCookie("webfoot=1; my_connect_session_id=X");
        assertFalse(SessionManager.hasSessionId());
        SessionManager.setCookie(null);
        assertFalse(SessionManager.hasSessionId());
        // With no session, getSessionId returns "" rather than null.
        assertEquals("", SessionManager.getSessionId());
    }
}
