/*
 * Action for objects named ActionableObject that shows the same text label and the same cancel
 * icon whatever object it is asked about.
 */
package test.ca.pelvirex.web.action;

import ca.pelvirex.web.action.Action;
import ca.pelvirex.web.action.ActionImpl;

@Action.ActionAppliesTo ("ActionableObject")
public class JavaBasedAction extends ActionImpl
{
    @Override public String getLabelHTML ( Object forObject )
    {
        return "java action";
    }

    @Override public String getIconHTML ( Object forObject )
    {
        return "<img src='/images/icons/cancel.png'/>";
    }
}
