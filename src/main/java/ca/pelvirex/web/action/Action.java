package ca.pelvirex.web.action;

import ca.pelvirex.java.annotations.Register;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An Action is a function which operates on an object
 * 
 *
 */
@Register
public interface Action {

	/**
	 * @param forObject the argument to the action
	 * @return true if the action is applicable on this object
	 */
	public boolean isActive(Object forObject);
	
	/**
	 * How an action is rendered. ActionImpl defaults to Icon, and XSLAction falls back to Icon
	 * when its type template gives no known name.
	 */
	public static enum ActionType {
		Icon,
		Button,
		Advanced
	};

	/**
	 * Return the type of this action
	 * @param forObject
	 * @return
	 */
	public ActionType getType(Object forObject);
	
	/**
	 * return html which describes the action in enough detail to be rendered in a menu
	 * 
	 * <p>Must not be null.
	 * 
	 * @param forObject
	 * @return
	 */
	public String getLabelHTML(Object forObject);
	
	/**
	 * return html which can be rendered in a menu button to show an action
	 * 
	 * <p>If displayed as an Icon type action, do not include any text; In 
	 * all other cases do not rely on the rendering mechanism is not render 
	 * the text that is returned here.
	 * 
	 * <p>Must not be null.
	 * 
	 * @param forObject
	 * @return
	 */
	public String getIconHTML(Object forObject);
	
	/**
	 * return optional html that should be included in the support area.
	 * 
	 * <p>This html is rendered and included in the overall page
	 * as it simply must be rendered with an PlainPageRenderer
	 * 
	 * <p>The default implementation returns null.
	 * 
	 * @param forObject
	 * @return
	 */
	public String getSupportHTML(Object forObject);
	
	/**
	 * Use this to direct the Action to only appear for a particular 
	 * object
	 * 
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE})
	public @interface ActionAppliesTo {
		// This is the class name the action is filed under. It is compared case-insensitively with
		// both the fully qualified and the simple class name of the object.
		String value();
	}
	
}
