package in.fenvatia.fusionhotspot.data;

import java.util.List;

import r5.k_2;

import v5.d_2;

/**
 * Sessions are looked up by row id or MAC address. Each method returns Object and states its
 * result type only through the continuation's type argument.
 */
public interface SessionDao {
    Object getActiveSessions(d_2<? super List<Session>> continuation);

    Object insertSession(Session session, d_2<? super Long> continuation);

    Object updateSession(Session session, d_2<? super k_2> continuation);

    Object deactivateSessionByMac(String mac, d_2<? super k_2> continuation);

    Object getActiveSessionByMac(String mac, d_2<? super Session> continuation);

    Object getAllSessions(d_2<? super List<Session>> continuation);

    Object getSessionByMac(String mac, d_2<? super Session> continuation);

    Object deactivateSession(long id, d_2<? super k_2> continuation);
}
