// Builds the whole page itself in "document": ScriptRunner writes it as it is.
var html = document.createElement("html");
document.appendChild(html);
var body = document.createElement("body");
html.appendChild(body);
body.appendChild(document.createTextNode("eval(\"6 * 7\") = " + eval("6 * 7")));
