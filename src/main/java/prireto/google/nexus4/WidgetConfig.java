package prireto.google.nexus4;

import android.app.Activity;
import android.os.Bundle;

/**
 * Configuration activity whose onCreate does nothing beyond Activity's own.
 */
public class WidgetConfig extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
		
}
