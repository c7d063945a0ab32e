/* ca.pelvirex.util.Util: the ca.pelvirex.util namespace; every page loads it first. */
var ca = ca || {};
ca.pelvirex = ca.pelvirex || {};
ca.pelvirex.util = ca.pelvirex.util || {};

ca.pelvirex.util.Util = {
	/** The object at a dotted name, made (empty) where missing. */
	namespace: function(name) {
		var o = window, parts = name.split(".");
		for (var i = 0; i < parts.length; i++) {
			o = o[parts[i]] = o[parts[i]] || {};
		}
		return o;
	}
};
