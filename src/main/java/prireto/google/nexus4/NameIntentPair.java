/*
 * Read-only pairing of a display name with an Intent; the no-argument constructor gives the name
 * "Empty" and a blank Intent.
 */
package prireto.google.nexus4;

import android.content.Intent;

public class NameIntentPair {
	private String name;
	private Intent intent;
	
	public NameIntentPair() {
		name = "Empty";
		intent = new Intent();
	}
	
	public NameIntentPair(String name, Intent intent){
		this.name = name;
		this.intent = intent;
	}
	
	public String getName() {
		return name;
	}
	
	public Intent getIntent(){
		return intent;
	}
}
