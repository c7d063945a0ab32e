package ca.pelvirex.web.action;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.web.dev.MaintainableItems;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ActionManager {

	private static final Logger log = Logger.getLogger(ActionManager.class);
	
	/**
	 * The outer key is the upper-cased ActionAppliesTo value. Each inner TreeMap is keyed by
	 * position as decimal text, so it iterates in the string order of those keys.
	 */
	private static Map<String, Map<String, Action>> actionsInOrderByAppliesTo = new HashMap<String, Map<String,Action>>();
	
	static {
		// Runs once at class load. It creates one shared instance of every registered concrete
		// Action that carries an ActionAppliesTo annotation.
		String msg = "";

		List<Class<Action>> actionClasses = ResourceValue.loadRegisteredClasses(Action.class);
		for (Class<? extends Action> actionClass: actionClasses) {
			if (actionClass.equals(XSLAction.class)) {
				// skip this
				continue;
			}
			if (actionClass.equals(ActionImpl.class)) {
				// skip this
				continue;				
			}
			int mods = actionClass.getModifiers();
			if (Modifier.isAbstract(mods) || Modifier.isInterface(mods)) {
				continue;
			}
			
			if (!actionClass.isAnnotationPresent(Action.ActionAppliesTo.class)) {
				log.warn("Missing ActionAppliesTo annotation on action: "+actionClass.getName()+".  Action will not be loaded.");
				continue;
			}
			String appliesTo = actionClass.getAnnotation(Action.ActionAppliesTo.class).value();
			
			try {
				Map<String, Action> as = actionsInOrderByAppliesTo.get(appliesTo.toUpperCase());
				if (as == null) {
					as = new TreeMap<String, Action>();
					actionsInOrderByAppliesTo.put(appliesTo.toUpperCase(), as);
				}
				// The position defaults to 50 unless a Position annotation sets it. A taken
				// position is bumped by one until it is free, so two classes at 50 end up at 50
				// and 51.
				int pos = 50;
				if (actionClass.isAnnotationPresent(Position.class)) {
					pos = actionClass.getAnnotation(Position.class).value();
				}
				while (as.containsKey(""+pos)) pos+=1;
				// The class needs a no-argument constructor. Any failure here skips only this
				// class.
				Action action = ReflectionCache.getCache(actionClass).newInstance();
				as.put(""+pos, action);
				
				msg += "\t"+appliesTo+"->"+actionClass.getName()+"\n";
			} catch (Exception e) {
				log.warn("Error instantiating " + actionClass.getName()+".  Ensure zero parameter constructor.  Action will be ignored.",e);
			}
		}
		
		if (msg.length() > 0) {
			log.info("Loaded action handlers:\n"+msg);
		}
	}
	
	/**
	 * Merges Java and XSL actions for the fully qualified name, then for the simple name. A later
	 * source replaces an earlier action at the same position key. A null object throws
	 * NullPointerException.
	 */
	public static List<Action> getActions(Object forObject) {
		
		// The resulting actions map in-order.  This must be set up like this to ensure the 
		// correct ordering is kept. 
		Map<String, Action> allActionsInOrder = new TreeMap<String, Action>();
		
		// add in first those that are registered via java
		String key = forObject.getClass().getName().toUpperCase();
		Map<String, Action> as = actionsInOrderByAppliesTo.get(key);
		addActions(as, forObject, allActionsInOrder);
		
		// further add in ones that are registered via xsl
		addActions(getXSLActions(key, forObject), forObject, allActionsInOrder);
		
		// and again using class name vs fully qualified
		key = forObject.getClass().getSimpleName().toUpperCase();
		as = actionsInOrderByAppliesTo.get(key);
		addActions(as, forObject, allActionsInOrder);
		
		// further add in ones that are registered via xsl
		addActions(getXSLActions(key, forObject), forObject, allActionsInOrder);
		
		return new ArrayList<Action>(allActionsInOrder.values());
		
	}

	/**
	 * Copy the actions to this stuff
	 * 
	 * <p>This also respects that actions are in order in both allActionsInOrder and 
	 * in forObject.
	 * 
	 * @param actions
	 * @param forObject
	 * @param allActionsInOrder
	 */
	private static void addActions(Map<String, Action> actions,
			Object forObject, Map<String, Action> allActionsInOrder) {
		
		// This is null when no Java actions are registered for the key.
		if (actions == null) return;
		
		for (String key: actions.keySet()) {
			Action curr = actions.get(key);
			if (curr.isActive(forObject)) {
				allActionsInOrder.put(key, curr);
			}
		}
		
	}

	private static Map<String, Action> getXSLActions(String key, Object forObject) {

		Map<String, Action> results = new TreeMap<String, Action>();

		try {
			List<String> items = MaintainableItems.getItems("action", true);
			for (String item: items) {
				// items are var/site/action/<class name, any case>/<action>.xsl, maybe from a jar
				item = item.replaceFirst(" \\(from: .*\\)$", "");
				if (item.toUpperCase().startsWith(key + "/") && item.endsWith(".xsl")) {
					URL res = ResourceManager.getResource("var/site/action/" + item);
					if (res == null) {
						log.warn("Unexpected null resource: " + item + ".  Check packaging");
						continue;
					}
					try {
						XSLAction a = new XSLAction("action/" + item.substring(0, key.length()),
								item.substring(key.length() + 1, item.length() - ".xsl".length()));
								
						int pos = a.getPosition(forObject);
						while (results.containsKey(""+pos)) pos+=1;
						
						results.put(""+pos, a);
					} catch (Exception e) {
						log.warn("Error loading XSLAction", e);
					}
				}
			}
		} catch (NoSuchObjectException e) {
			log.warn("Unexpected",e);
		}
		
		return results;
	}
	
}
