/* ca.pelvirex.util.DOM for Internet Explorer. */
ca.pelvirex.util.DOM.addEvent = function(elem, type, handler) {
	elem.attachEvent("on" + type, handler);
};
