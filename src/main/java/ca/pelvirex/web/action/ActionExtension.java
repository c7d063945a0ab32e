/*
 * Xalan extension element handler: the actions call ignores its processor context and element,
 * always returning one fixed string.
 */
package ca.pelvirex.web.action;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class ActionExtension {
	
	public String actions(XSLProcessorContext context, 
			ElemExtensionCall extElem) {
		return "Action Extension Called";
	}	
	
}
