/* ca.pelvirex.util.DOM for browsers other than Internet Explorer. */
ca.pelvirex.util.DOM.addEvent = function(elem, type, handler) {
	elem.addEventListener(type, handler, false);
};
