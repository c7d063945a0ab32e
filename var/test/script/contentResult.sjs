// setContent adds nothing itself: ScriptRunner appends what it returns to the body as text.
function setContent() {
	return "Content returned by setContent.";
}
