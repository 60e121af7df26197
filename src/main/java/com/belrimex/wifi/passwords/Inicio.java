/*
 * Root is checked once in onCreate, before any layout is set. Restore is started for a result with
 * request code 0, and Suporte always gets Root_Access as true because its button exists only after
 * the check has passed.
 */
package com.belrimex.wifi.passwords;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.stericson.RootTools.RootTools;

/* Launch activity: without root it hands over to WithoutRoot, with root it opens Restore or Suporte. */
public class Inicio extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!RootTools.isAccessGiven()) {
			startActivity(new Intent(this, WithoutRoot.class));
			finish();
			// Without this return, the layout and listeners would be set up on an activity that is
			// already finishing.
			return;
		}
		
		setContentView(R.layout.inicio);
		
		findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Inicio.this, Restore.class), 0);
			}
		});
		
		findViewById(R.id.btnSuporte).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Inicio.this, Suporte.class);
				intent.putExtra("Root_Access", true);
				startActivity(intent);
			}
		});
	}
}
