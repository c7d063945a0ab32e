/* ca.pelvirex.util.DOM: element helpers; DOM.ie.js or DOM.others.js adds the browser specific ones. */
ca.pelvirex.util.DOM = {
	byId: function(id) {
		return document.getElementById(id);
	},
	/** The text of a node and its descendants. */
	text: function(node) {
		return node.textContent !== undefined ? node.textContent : node.innerText;
	}
};
