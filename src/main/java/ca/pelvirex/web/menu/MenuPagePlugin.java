/*
 * Adds the current menu to a page's XML on each render. augment borrows a MenuService and
 * serializes the menu it returns for the render's selected path. It always returns the service in
 * a finally block, even when serialization fails. The constructor registers the instance for
 * modification notices on MenuItemImpl, and onNotify then clears the cached menu element, menu and
 * item map. The private helpers build candidate URLs from a request URI and mark matching items in
 * menu XML as selected.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.notify.condition.NotificationSource;
import ca.pelvirex.repository.RepositoryNotificationCondition;
import ca.pelvirex.service.Services;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.path.page.PageXMLPlugin;
import ca.pelvirex.xml.DOM;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xsl.RenderContext;

/**
 * Puts the current user's menu (MenuService.getCurrentMenu) into the site template's XML as
 * &lt;menu name="(the render's menu name)"&gt;, its items under &lt;children&gt;.
 */
public class MenuPagePlugin implements PageXMLPlugin, NotificationListener {
	
	private static final Logger log = Logger.getLogger(MenuPagePlugin.class);

	
	/**
	 * Key under which the render context carries the path passed to getCurrentMenu.
	 */
	public static final String RENDER_SELECTED_PATH = "menuSelectedPath";


	private Element menuElem; 
	private MenuItem menu;
	private Map<String,MenuItem> itemCache;

	public MenuPagePlugin() {
		RepositoryNotificationCondition.notifyOnModify(MenuItemImpl.class, this);
	}

	/**
	 * Runs whenever a MenuItemImpl is modified, because of the registration in the constructor,
	 * and clears all three cached fields together.
	 */
	public void onNotify(NotificationSource source, NotificationCondition condition){
		menuElem=null;
		menu=null;
		itemCache=null;
	}

	@Override
	public void augment(Document doc, Element parent, HttpServletRequest request, QueryParams params, RenderContext render) throws TransformerException {
		MenuService svc = Services.takeAService(MenuService.class);
		try {
			Element menuE = doc.createElement("menu");
			new ClassTransformer(svc.getCurrentMenu(render.getString(RENDER_SELECTED_PATH))).suppressKeys().to(doc, menuE);
			menuE.setAttribute("name", render.getString(RenderContext.MENU_NAME));
			parent.appendChild(menuE);
		} finally {
			Services.returnAService(svc);
		}
	}
	
	
	/**
	 * Looks one level down only: the first item under children whose href text equals
	 * toMatch.get(0) is marked, and curr with it; otherwise curr is marked if its own href
	 * matches. The list must be non-empty, and only its first entry is read.
	 */
	private boolean flagSelected(Element curr, List<String> toMatch){
		
		boolean select=false;
		String first = toMatch.get(0);
		Element children = DOM.getChildElement(curr, "children");
		if(children!=null){
			for(Element currP : DOM.getChildElements(children, "item")){
				String href = DOM.getChildText(currP,"href");
				if(href.equals(first)){
					currP.setAttribute("selected", "true");
					select=true;
					break;
				}
			}
		}
		
		if(select){
			curr.setAttribute("selected", "true");
		} else {
			String href = DOM.getChildText(curr,"href");
			if(href.equals(first)){
				select=true;
				curr.setAttribute("selected", "true");
			}
		}
		return select;
	}
	/**
	 * Same as flagSelected, but compares the text of the name child instead of href.
	 */
	private boolean flagSelectedByName(Element curr, List<String> toMatch){
		
		boolean select=false;
		String first = toMatch.get(0);
		Element children = DOM.getChildElement(curr, "children");
		if(children!=null){
			for(Element currP : DOM.getChildElements(children, "item")){
				String name = DOM.getChildText(currP,"name");
				if(name.equals(first)){
					currP.setAttribute("selected", "true");
					select=true;
					break;
				}
			}
		}
		
		if(select){
			curr.setAttribute("selected", "true");
		} else {
			String name = DOM.getChildText(curr,"name");
			if(name.equals(first)){
				select=true;
				curr.setAttribute("selected", "true");
			}
		}
		return select;
	}

	/**
	 * %20 and &amp; are first turned back into a space and &. Then /docs/ gives /docs/, /docs,
	 * /docs/ again and /docs/index.page, in that order, with duplicates kept.
	 */
	private List<String> getSelected(String requestURI){
		requestURI=requestURI.replace("%20", " ");
		requestURI=requestURI.replace("&amp;", "&");
		
		List<String> tomatch = new ArrayList<String>();
		tomatch.add(requestURI);
		while(requestURI.endsWith("/")){
			requestURI=requestURI.substring(0, requestURI.length()-1);
		}
		
		tomatch.add(requestURI);
		if(!requestURI.endsWith("/")){
			tomatch.add(requestURI+"/");
		}
		if(!requestURI.endsWith(".page")){
			tomatch.add(requestURI+"/index.page");
		}
		if(requestURI.contains("?")){
			tomatch.add(requestURI.substring(0, requestURI.indexOf("?")));
		}
		return tomatch;
	}

	

}
