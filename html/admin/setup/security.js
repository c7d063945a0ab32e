/* The setup form (security.page): both passwords must match before it is sent. */
window.addEventListener("load", function() {
	var form = document.getElementById("setup");
	if (!form) return;
	form.addEventListener("submit", function(e) {
		if (form.value.value != form.again.value) {
			alert("The two passwords differ.");
			e.preventDefault();
		}
	});
});
