package ca.pelvirex.web.notify;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This class keeps track of all events that are fired from the message bus,
 * either for all notifiers or for the notifiers passed as parameters.
 *
 * One is stored per session, and unsubscribed when it leaves the session.
 */
public class EventAccumulator implements Listener, HttpSessionBindingListener
{
    private static final List<EventAccumulator> accumulators = new CopyOnWriteArrayList<EventAccumulator>();
    /**
     * At JVM shutdown, every accumulator in this list is unsubscribed from the message bus.
     * An accumulator leaves the list when its session ends.
     */
    static
    {
        Runtime.getRuntime().addShutdownHook(new Thread("EventAccumulator Shutdown")
        {
            @Override
            public void run()
            {
                for (EventAccumulator curr : accumulators)
                {
                    curr.shutdown();
                }
            }
        });
    }

    /**
     * A Vector, so each add from a bus thread and each copy or clear from a request thread is
     * synchronized; take holds its lock across the copy and the clear.
     */
    private final List<Event> events = new Vector<Event>();

    /**
     * With null or no notifiers it listens to the whole bus. Otherwise it receives every event
     * from each notifier given.
     */
    public EventAccumulator(Object ... notifiers)
    {
        if(notifiers == null || notifiers.length == 0)
        {
            MessageBus.subscribe(this);
        }
        else
        {
            for (Object curr : notifiers)
            {
                MessageBus.subscribeToAllFrom(curr, this);
            }
        }

        accumulators.add(this);
    }


    protected void shutdown()
    {
        MessageBus.unsubscribe(this);
    }

    public void valueBound(HttpSessionBindingEvent event)
    {
    }

    /**
     * The session ended or dropped it: it stops listening.
     */
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        shutdown();
        accumulators.remove(this);
    }


    /**
     * Just adds the event to our list.
     */
    public boolean onEvent(Object notifier, Event event)
    {
        events.add(event);
        return true;
    }

    /**
     * Returns the events gathered since the last take, in arrival order, and empties the buffer.
     * Returns an empty list when nothing arrived.
     */
    public List<Event> take()
    {
        synchronized (events)
        {
            List<Event> result = new ArrayList<Event>(events);
            events.clear();
            return result;
        }
    }

    public static EventAccumulator createInSession()
    {
        return createInSession(new Object[]{});
    }

    /**
     * There is at most one accumulator per session, stored under the class name. Once one exists,
     * later calls return it and ignore the notifiers passed.
     */
    public static EventAccumulator createInSession(Object ... notifiers)
    {
        HttpSession session = RequestHandlerThread.getSession();
        EventAccumulator catcher = (EventAccumulator) session.getAttribute(EventAccumulator.class.getName());
        if(catcher == null)
        {
            catcher = new EventAccumulator(notifiers);
            session.setAttribute(EventAccumulator.class.getName(), catcher);
        }
        return catcher;
    }

    /**
     * Returns null, not an empty list, when the session has no accumulator yet.
     */
    public static List<Event> takeEvents()
    {
        HttpSession session = RequestHandlerThread.getSession();
        EventAccumulator catcher = (EventAccumulator) session.getAttribute(EventAccumulator.class.getName());
        if(catcher == null)
        {
            return null;
        }
        else
        {
            return catcher.take();
        }
    }
}
