/* The confirmation link of the account mail (index.page?op=confirm): confirmed at once. */
window.addEventListener("load", function() {
	var form = document.getElementById("confirm");
	if (form) form.submit();
});
