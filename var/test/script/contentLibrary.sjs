// Loads content.sjs (beside this script) as a library and adds to the content its setContent makes.
load("content.sjs");
var libraryContent = setContent;
setContent = function() {
	libraryContent();
	var p = document.createElement("p");
	p.appendChild(document.createTextNode("Content added after the library's."));
	content.appendChild(p);
};
