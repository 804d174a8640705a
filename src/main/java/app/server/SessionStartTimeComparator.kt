package app.server

import `in`.fenvatia.fusionhotspot.data.Session

/** Orders sessions by start time, newest first. */
class SessionStartTimeComparator : Comparator<Session> {

    override fun compare(o1: Session, o2: Session): Int {
        return compareValues(o2.startTime, o1.startTime)
    }
}
