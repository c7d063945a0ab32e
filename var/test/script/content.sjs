// Leaves "document" empty: ScriptRunner makes html/body, binds the body as "content" and calls
// setContent, which adds to it.
function setContent() {
	var p = document.createElement("p");
	p.appendChild(document.createTextNode("Content added by setContent."));
	content.appendChild(p);
}
