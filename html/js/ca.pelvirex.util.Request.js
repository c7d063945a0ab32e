/*
 * ca.pelvirex.util.Request: calls a service method under /svc, as the stubs of /svc/<service>.js do:
 *   ca.pelvirex.util.Request.exec(serviceClass, methodSignature, {argName: value, ...}, callback)
 * posts exec=<signature> and the arguments to /svc/<serviceClass>. The answer's root element,
 * <result> or <exception>, goes to callback(element, request); without a callback the call waits
 * and returns it.
 */
var ca = ca || {};
ca.pelvirex = ca.pelvirex || {};
ca.pelvirex.util = ca.pelvirex.util || {};

ca.pelvirex.util.Request = {
	base: "/svc/",

	/** exec=sig&name=value...; an array value repeats its name. */
	encode: function(sig, args) {
		var parts = ["exec=" + encodeURIComponent(sig)];
		for (var name in args) {
			var vals = args[name] instanceof Array ? args[name] : [args[name]];
			for (var i = 0; i < vals.length; i++) {
				parts.push(encodeURIComponent(name) + "=" + encodeURIComponent(vals[i] == null ? "null" : vals[i]));
			}
		}
		return parts.join("&");
	},

	exec: function(serviceClass, sig, args, callback) {
		var req = new XMLHttpRequest();
		var async = typeof callback == "function";
		req.open("POST", this.base + serviceClass, async);
		req.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		req.setRequestHeader("X-Requested-With", "XMLHttpRequest");
		var answer = function() {
			return req.responseXML ? req.responseXML.documentElement : null;
		};
		if (async) {
			req.onreadystatechange = function() {
				if (req.readyState == 4) {
					callback(answer(), req);
				}
			};
		}
		req.send(this.encode(sig, args || {}));
		return async ? req : answer();
	}
};
