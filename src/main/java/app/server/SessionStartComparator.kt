package app.server

import `in`.fenvatia.fusionhotspot.data.Session

/**
 * Comparator for ordering sessions by start time descending (most recent first).
 */
internal class SessionStartComparator : Comparator<Session> {
    /**
     * Arguments are swapped to put the newest first; equal start times give 0.
     */
    override fun compare(a: Session, b: Session): Int = compareValues(b.startTime, a.startTime)
}
