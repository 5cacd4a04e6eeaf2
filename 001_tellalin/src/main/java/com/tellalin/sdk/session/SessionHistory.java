/*
 * Keeps sessions in creation order; createSession appends a new Session and returns it, so the
 * newest is last.
 */
package com.tellalin.sdk.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The sessions not yet accepted by the server, the current one last; saved as a whole.
 */
public class SessionHistory implements Serializable {

    @Getter
    private final List<Session> sessions = new ArrayList<>();

    public Session createSession() {
        Session session = new Session();
        sessions.add(session);
        return session;
    }
}
