package ca.pelvirex.web.action;

/**
 * Simple Action implementation, for convenience
 * 
 * <p>This implementation will always appear to be active 
 * and will be of type {@link Action.ActionType#Icon}.
 * 
 *
 */
public abstract class ActionImpl implements Action {

	public ActionImpl() {
		type = ActionType.Icon;
	}
	
	/**
	 * For subclasses that need a type other than Icon. The type is fixed for the life of the
	 * instance.
	 */
	protected ActionImpl(ActionType type) {
		this.type = type;
	}
	
	@Override
	public boolean isActive(Object forObject) {
		return active;
	}

	/**
	 * Subclasses can set this to switch the action off. isActive ignores the object and returns
	 * this flag.
	 */
	protected boolean active = true;
	private final ActionType type;
	
	@Override
	public ActionType getType(Object forObject) {
		return type;
	}
	
	/**
	 * Implement in a subclass to provide the text to be used to describe the action
	 */
	@Override
	public abstract String getLabelHTML(Object forObject);
	
	/**
	 * Implement in a subclass to provide the button text to render a button for a menu
	 */
	@Override
	public abstract String getIconHTML(Object forObject);

	/**
	 * Default implementation returns null.  Override to produce 
	 * stuff that needs to be included in the rendered page
	 */
	@Override
	public String getSupportHTML(Object forObject) {
		return null;
	}
}
