package ca.pelvirex.web.servlet;

import ca.pelvirex.java.notify.event.Event;

/**
 * Sent once a ServletRunner's server has started and is waiting for connections.
 */
public class
  ServletRunnerInitializedEvent
extends Event
{
  private static final long serialVersionUID = 1L;

  public transient ServletRunner runner;

  public ServletRunnerInitializedEvent(ServletRunner runner)
  {
    super("initialized: "+runner.getClass().getName());
    this.runner = runner;
  }
}
