// Stands in for Sakai: the host's thread-bound state (ThreadLocalManager), sessions (SessionManager,
// UsageSessionService) and events (EventTrackingService).
package com.quatatec.turningtool.host;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.sakaiproject.event.api.Event;
import org.sakaiproject.event.api.EventTrackingService;
import org.sakaiproject.event.api.UsageSession;
import org.sakaiproject.event.api.UsageSessionService;
import org.sakaiproject.thread_local.api.ThreadLocalManager;
import org.sakaiproject.tool.api.Session;
import org.sakaiproject.tool.api.SessionManager;

public class Sessions {

    /** Sakai's ThreadLocalManager keys of the current session and the current tool placement. */
    static final String CURRENT_SESSION = "org.sakaiproject.api.kernel.session.current";
    static final String CURRENT_PLACEMENT = "sakai:ToolComponent:current.placement";

    static final class SessionRec {
        final String id;
        volatile String userId, userEid;

        SessionRec(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id + ":" + userId;
        }
    }

    static final class EventRec {
        String event, resource, context, userId, sessionId;
        boolean modify;
        int priority;
        final Date time = new Date();

        @Override
        public String toString() {
            return event + "@" + resource;
        }
    }

    /** Observers are told of each event in the posting thread, when it is posted. */
    private static final class Observers extends Observable {
        void tell(Event event) {
            setChanged();
            notifyObservers(event);
        }
    }

    private final ThreadLocal<Map<String, Object>> bound = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Observers observers = new Observers();

    /** This thread's ThreadLocalManager values. */
    Map<String, Object> bound() {
        return bound.get();
    }

    String currentUserId() {
        Session current = (Session) bound().get(CURRENT_SESSION);
        return current == null ? null : Answers.<SessionRec> state(current).userId;
    }

    public ThreadLocalManager threadLocalManager() {
        return new Answers("ThreadLocalManager")
                .on("get", a -> bound().get(a[0]))
                .on("set", a -> {
                    if (a[1] == null)
                        bound().remove(a[0]);
                    else
                        bound().put((String) a[0], a[1]);
                    return null;
                })
                .on("clear", a -> {
                    bound().clear();
                    return null;
                })
                .as(ThreadLocalManager.class);
    }

    public SessionManager sessionManager() {
        return new Answers("SessionManager")
                .on("startSession", a -> {
                    Session session = session(new SessionRec(a.length > 0 ? (String) a[0] : UUID.randomUUID().toString()));
                    sessions.put(session.getId(), session);
                    return session;
                })
                .on("getSession", a -> sessions.get(a[0]))
                .on("setCurrentSession", a -> a[0] == null ? bound().remove(CURRENT_SESSION) : bound().put(CURRENT_SESSION, a[0]))
                .on("getCurrentSessionUserId", a -> currentUserId())
                .on("getCurrentSession", a -> {
                    // as Sakai: a thread without one (a job's, say) gets a new session, bound but not kept
                    if (!bound().containsKey(CURRENT_SESSION))
                        bound().put(CURRENT_SESSION, session(new SessionRec(UUID.randomUUID().toString())));
                    return bound().get(CURRENT_SESSION);
                })
                .as(SessionManager.class);
    }

    private Session session(SessionRec s) {
        return new Answers(s)
                .on("getId", a -> s.id)
                .on("getUserId", a -> s.userId)
                .on("getUserEid", a -> s.userEid)
                .on("setUserId", a -> {
                    s.userId = (String) a[0];
                    return null;
                })
                .on("setUserEid", a -> {
                    s.userEid = (String) a[0];
                    return null;
                })
                .on("invalidate", a -> {
                    invalidate(s);
                    return null;
                })
                .as(Session.class);
    }

    private void invalidate(SessionRec s) {
        sessions.remove(s.id);
        Session current = (Session) bound().get(CURRENT_SESSION);
        if (current != null && Answers.state(current) == s)
            bound().remove(CURRENT_SESSION);
    }

    public UsageSessionService usageSessionService() {
        return new Answers("UsageSessionService")
                .on("startSession", a -> {
                    // (user id, remote address, user agent)
                    String id = UUID.randomUUID().toString();
                    return new Answers(id + ":" + a[0])
                            .on("getId", b -> id)
                            .on("getUserId", b -> a[0])
                            .on("getIpAddress", b -> a[1])
                            .on("getUserAgent", b -> a[2])
                            .on("isClosed", b -> false)
                            .as(UsageSession.class);
                })
                .on("logout", a -> {
                    Session current = (Session) bound().get(CURRENT_SESSION);
                    if (current != null) {
                        observers.tell(newEvent("user.logout", null, null, true, 3));
                        invalidate(Answers.<SessionRec> state(current));
                    }
                    return null;
                })
                .as(UsageSessionService.class);
    }

    public EventTrackingService eventTrackingService() {
        Answers.Answer add = a -> {
            observers.addObserver((Observer) a[0]);
            return null;
        };
        return new Answers("EventTrackingService")
                .on("newEvent", a -> {
                    // (event, resource, modify[, priority]) or (event, resource, context, modify, priority)
                    boolean withContext = a.length == 5;
                    return newEvent((String) a[0], (String) a[1], withContext ? (String) a[2] : null,
                            (Boolean) a[withContext ? 3 : 2], a.length > 3 ? (Integer) a[a.length - 1] : 3);
                })
                .on("post", a -> {
                    observers.tell((Event) a[0]);
                    return null;
                })
                .on("addObserver", add)
                .on("addPriorityObserver", add)
                .on("addLocalObserver", add)
                .on("deleteObserver", a -> {
                    observers.deleteObserver((Observer) a[0]);
                    return null;
                })
                .as(EventTrackingService.class);
    }

    /** An event by the current session's user. */
    private Event newEvent(String event, String resource, String context, boolean modify, int priority) {
        EventRec e = new EventRec();
        e.event = event;
        e.resource = resource;
        e.context = context;
        e.modify = modify;
        e.priority = priority;
        Session current = (Session) bound().get(CURRENT_SESSION);
        e.sessionId = current == null ? null : current.getId();
        e.userId = currentUserId();
        return new Answers(e)
                .on("getEvent", a -> e.event)
                .on("getResource", a -> e.resource)
                .on("getContext", a -> e.context)
                .on("getSessionId", a -> e.sessionId)
                .on("getUserId", a -> e.userId)
                .on("getModify", a -> e.modify)
                .on("getPriority", a -> e.priority)
                .on("getEventTime", a -> e.time)
                .as(Event.class);
    }
}
