/*
 * Completes the name field of ACDemoObject by yielding exactly ten results, the prefix followed by
 * 0 through 9, so prefix ab gives ab0 to ab9, each tagged with its position.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.web.complete.CompleteResult;
import ca.pelvirex.web.complete.Completer;

@Completer.Completes(forClass=ACDemoObject.class, forField="name")
public class ACDemoObjectCompleter extends Completer
{
	private int currPos = 0;
	
	public ACDemoObjectCompleter(String prefix, String parameters) {
		super(prefix, parameters);
	}

	@Override
	protected boolean doHasNext() {
		return currPos < 10;
	}

	@Override
	protected CompleteResult doNext() {
		CompleteResult res = new CompleteResult(this, currPos, (prefix + currPos));
		currPos++;
		return res;
	}
}
