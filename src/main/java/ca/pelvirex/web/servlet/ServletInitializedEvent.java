/*
 * Event carrying a SimpleServlet in a public, mutable field.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.notify.event.Event;

public class
  ServletInitializedEvent
extends Event
{
  public SimpleServlet servlet;
  public ServletInitializedEvent(SimpleServlet servlet)
  {
    this.servlet = servlet;
  }
}
