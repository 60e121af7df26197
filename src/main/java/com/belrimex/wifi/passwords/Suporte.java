/*
 * Collects a support message: the name and feedback fields are checked as the user types, when the
 * keyboard's Next action fires, and again when the send button is pressed, all using the shared
 * verificaNome and verificaFeedback rules. When both fields pass, the chosen feedback type, the
 * response checkbox and a block of device details are formatted from string resources into a
 * subject and a body. These are handed to an e-mail chooser, and the activity then finishes. The
 * root flag passed in the launching intent changes only one line of the device block.
 */
package com.belrimex.wifi.passwords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Suporte extends Activity {
	
	/**
	 * Set from the "Root_Access" extra in onCreate and stays false when the intent has no extras;
	 * deviceInformation reports it as a localized yes or no.
	 */
	boolean RootAccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suporte);
		
		setMyActionBar();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			RootAccess = extras.getBoolean("Root_Access");
		
		EditText editTextName = (EditText) findViewById(R.id.EditTextName);
		EditText editTextFeedbackBody = (EditText) findViewById(R.id.EditTextFeedbackBody);
		
		// Each field gets two listeners: the TextWatcher flags problems on every keystroke, while
		// the editor-action listener runs the full check when Next is pressed.
		editTextName.addTextChangedListener(new InputValidator(editTextName));
		editTextFeedbackBody.addTextChangedListener(new InputValidator(editTextFeedbackBody));

		editTextName.setOnEditorActionListener(new EmptyTextListener(editTextName));
		editTextFeedbackBody.setOnEditorActionListener(new EmptyTextListener(editTextFeedbackBody));
		
		Button btn_SendFeedback = (Button) findViewById(R.id.ButtonSendFeedback);
		btn_SendFeedback.setOnClickListener(onClick_SendFeedback);
	}
	
	@SuppressLint("NewApi")
	private void setMyActionBar() {
		// On API 11 and later the platform action bar is used, so the layout's own top bar is
		// hidden and the home arrow is enabled; older devices keep the layout bar. If the bar view
		// cannot be hidden, the exception is only logged and the up arrow is still enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		try {
    			LinearLayout barra_de_topo = (LinearLayout) findViewById(R.id.barra_de_topo);
    			barra_de_topo.setVisibility(View.GONE);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ans = false; 
		
	    switch (item.getItemId()) {
	    
	        // The action-bar home arrow behaves like Back and closes this screen; all other items
	        // get the default handling.
	        case android.R.id.home:
	        	this.onBackPressed();
	        	ans = true;
	            break;
	            
	        default:
	        	ans = super.onOptionsItemSelected(item);
	    }
	    
	    return ans;
	}
	
	/**
	 * Checks run in order: the feedback is only checked once the name passes, so each press shows
	 * at most one toast. Any exception in the chain, sending included, is only logged and the
	 * screen stays open.
	 */
	View.OnClickListener onClick_SendFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Get name
				EditText nameField = (EditText) findViewById(R.id.EditTextName);
				String name = nameField.getText().toString();
				
				// Get feedback body
				EditText feedbackField = (EditText) findViewById(R.id.EditTextFeedbackBody);
				String feedback = feedbackField.getText().toString();
				
				
				String auxName = verificaNome(name);
				if(auxName!=null){
					Toast.makeText(Suporte.this, auxName, Toast.LENGTH_SHORT).show();
				}
				else {
					// Check feedback body
					String auxFeedback = verificaFeedback(feedback);
					if(auxFeedback!=null){
						Toast.makeText(Suporte.this, auxFeedback, Toast.LENGTH_SHORT).show();
					}
					else {
						// Get spinner item
						Spinner feedbackSpinner = (Spinner) findViewById(R.id.SpinnerFeedbackType);
						String feedbackType = feedbackSpinner.getSelectedItem().toString();
						
						// Get checkbox
						CheckBox responseCheckbox = (CheckBox) findViewById(R.id.CheckBoxResponse);
						boolean bRequiresResponse = responseCheckbox.isChecked();
						
						// Format subject and message
						String subject = formatFeedbackSubject(feedbackType);
						String nameAndFeedback = formatFeedbackMessage(feedbackType, name, feedback, bRequiresResponse);
						String phone_info = deviceInformation();
						// The device block is appended after the user's text, so it ends the
						// e-mail body.
						String message = nameAndFeedback + phone_info;
						
						sendFeedbackMessage(subject, message);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Checks every window of three consecutive characters. For example, "Anna" has the windows
	 * "Ann" and "nna" and returns false, while "Joooe" contains "ooo" and returns true. Strings
	 * shorter than 3 return false without scanning.
	 */
	private static boolean have3CharsInRowEqual(String s) {
	    if (s.length() >= 3) {
	    	try {
		        int i = 0;
		        // The loop stops at length-2 so that i+2 is always a valid index.
		        while (i < s.length()-2) {    
		            if (s.charAt(i) == s.charAt(i+1) && s.charAt(i+1) == s.charAt(i+2))
		                return true;
		            ++i;
		        }
	    	} catch (Exception ex) {
    			ex.printStackTrace();
    		}
	    }
	    return false;
	}
	
	/**
	 * The ranges are ASCII: 48–57 are digits, and 33–47, 58–64, 91–96 and 123–126 are punctuation
	 * and symbols. Letters, the space character and any non-ASCII character, such as an accented
	 * letter, pass. For example, "José Silva" returns false, while "Ana2" returns true at '2'.
	 */
	private static boolean haveNumericDigitOrSpecialChar(String s) {
		for (int k = 0; k < s.length(); ++k) {
			char character = s.charAt(k);
			
			// Only digits or special characters
			if((character >= 48 && character <= 57)
				|| (character >= 33 && character <= 47) || (character >= 58 && character <= 64)
	            || (character >= 91 && character <= 96) || (character >= 123 && character <= 126))
				return true;  
	    }
	    return false;
	}
	
	private boolean donateVersion() {
		// Compares the package-name resource with a fixed package name, ignoring case;
		// formatFeedbackSubject uses the result to tag the subject line.
		return getResources().getString(R.string.myPackageName).equalsIgnoreCase("com.example.wifi.passwords.donate");
	}
	
	/**
	 * Each part starts with a newline and a localized label, so every detail lands on its own line
	 * below the app name and version header.
	 */
	private String deviceInformation() {
		String app_name = null;
		String app_version = null;
		String brand = null;
		String model = null;
		String sdk = null;
		String release = null;
		String language = null;
		String rooted = null;
		
		try {
			app_name = "\n" 
				+ getResources().getString(R.string.app_title_market);
			
			app_version = " | " 
				+ "v" + getPackageManager().getPackageInfo(getResources().getString(R.string.myPackageName), 0).versionName;
			
			String m = Build.MANUFACTURER;
			// Capitalizes the first letter and lowercases the rest, so "samsung" becomes
			// "Samsung".
			String manufacturer = m.substring(0, 1).toUpperCase() + m.substring(1).toLowerCase();
			brand = "\n"
				+ getResources().getString(R.string.brand) + ": "
				+ manufacturer;
			model = "\n"
				+ getResources().getString(R.string.model) + ": "
				+ Build.MODEL;
			sdk = "\n"
				+ getResources().getString(R.string.sdk) + ": "
				+ Build.VERSION.SDK_INT;
			release = "\n"
				+ getResources().getString(R.string.release) + ": "
				+ Build.VERSION.RELEASE;
			language = "\n"
				+ getResources().getString(R.string.language) + ": "
				+ getResources().getConfiguration().locale.getLanguage() + "-" + getResources().getConfiguration().locale.getCountry();
			String ans;
			if(RootAccess)
				ans = getResources().getString(R.string.yes);
			else
				ans = getResources().getString(R.string.no);
			rooted = "\n"
				+ getResources().getString(R.string.root_access) + ": "
				+ ans;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		// Separator line, one and a half times the header length
		int tam = app_name.length() + app_version.length();
		String separator = "\n";
		do {
			separator = separator + "-";
		} while(separator.length() < tam*1.5);
		
		// Four newlines set the block apart from the user's text, and the same separator frames it
		// above and below.
		return (
				"\n\n\n\n" 
				+ separator + app_name + app_version + brand + model + sdk + release + language + rooted 
				+ separator + "\n"
		);
	}
	
	/**
	 * The subject format resource receives the app name, with the donate label appended for that
	 * package, as its first argument and the feedback type as its second.
	 */
	protected String formatFeedbackSubject(String feedbackType) {
		String nomeApp = getResources().getString(R.string.app_title_market);
		if (donateVersion())
			nomeApp += " ("+ getResources().getString(R.string.donate) +")";
		
	    String strFeedbackSubjectFormat = getResources().getString(R.string.feedbackmessagesubject_format);
	    return String.format(strFeedbackSubjectFormat, nomeApp, feedbackType);
	}
	
	/**
	 * The body format resource takes its arguments in the order type, feedback, name, response
	 * text, which differs from this method's parameter order.
	 */
	protected String formatFeedbackMessage(String feedbackType, String name, String feedback, boolean bRequiresResponse) {
		// Format feedback body
	    String strFeedbackFormatMsg = getResources().getString(R.string.feedbackmessagebody_format);
	    
	    // Get response string
	    String strRequiresResponse = getResponseString(bRequiresResponse);

	    // Format
	    String strFeedbackMsg = String.format(strFeedbackFormatMsg, feedbackType, feedback, name, strRequiresResponse);	
	    
	    return strFeedbackMsg;
	}
	
	protected String getResponseString(boolean bRequiresResponse) {
	    return (bRequiresResponse 
	            ? getResources().getString(R.string.feedbackmessagebody_responseyes) 
	                    : getResources().getString(R.string.feedbackmessagebody_responseno));		
	}

	/* Send the feedback by e-mail through a chooser,
	so the user picks which app sends the message. */
	public void sendFeedbackMessage(String subject, String message) {
		// The chooser's candidate apps receive the recipient array, subject, type and text set on
		// this intent.
		Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String[] destinatarios = new String[1];
		destinatarios[0] = "feedback@mail.example";
		messageIntent.putExtra(Intent.EXTRA_EMAIL, destinatarios);
		
		messageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		messageIntent.setType("plain/text");
		messageIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		startActivity(Intent.createChooser(messageIntent, getResources().getString(R.string.send_email_with)));
		
		// finish runs right after the chooser starts, so this screen closes whether or not the
		// user actually sends the mail.
		finish();
	}
	
	/**
	 * Returns null when the name is acceptable; otherwise it returns the localized message for the
	 * first rule that fails. The rules are checked in order: empty, digits or symbols, shorter
	 * than 2, one repeated character, three equal characters in a row. For example, "Zz" passes,
	 * "zz" fails as one repeated character, and "Annna" fails on "nnn".
	 */
	public String verificaNome(String name){
		String ans;
		
		// Check name
		if (name == null || name.equals(""))
			ans = getResources().getString(R.string.fill_name);
		else {
			// Matches strings made of one repeated character
			String allSame = "(.)\\1*";
			
			// No digits or special characters
			if (haveNumericDigitOrSpecialChar(name))
				ans = getResources().getString(R.string.no_numbers);
			
			else {
				// Length is checked only after the symbol rule, so "1" reports the no-numbers
				// message rather than too short.
				if (name.length() < 2)
					ans = getResources().getString(R.string.name_too_short);
				// Check invalid names: aaa and aaaa
				else if(name.matches(allSame))
					ans = getResources().getString(R.string.kidding_me_name);
				// Check 3 in a row equal
				else if (have3CharsInRowEqual(name))
					ans = getResources().getString(R.string.check_your_name);
				else 
					ans = null;
			}
		}
		
		return ans;
	}
	
	/**
	 * Applies the same rules as verificaNome but without the digit check, so numbers and
	 * punctuation are allowed in the body. For example, "a" is too short, "aa" fails as one
	 * repeated character, and "ok!!!" fails on "!!!".
	 */
	public String verificaFeedback(String feedback){
		String ans;
		
		// Matches strings made of one repeated character
		String allSame = "(.)\\1*";
		
		// Check feedback body
		if (feedback == null || feedback.equals(""))
			ans = getResources().getString(R.string.fill_feedback);
		else {
			if (feedback.length() < 2)
				ans = getResources().getString(R.string.feedback_too_short);
			// Check invalid feedbacks: aaa and aaaa
			else if(feedback.matches(allSame))
				ans = getResources().getString(R.string.kidding_me_feedback);
			// Check 3 in a row equal
			else if (have3CharsInRowEqual(feedback))
				ans = getResources().getString(R.string.check_your_feedback);
			else 
				ans = null;
		}
		
		return ans;
	}
	
	/**
	 * A live check bound to one field; the field's view id selects which rule applies.
	 */
	private class InputValidator implements TextWatcher {
		private EditText et;

		private InputValidator(EditText editText) {
			et = editText;
		}

		@Override
		public void afterTextChanged(Editable s) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, 
				int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty field is skipped, so clearing the text never raises an error here.
			if (s.length() == 0)
				return;
			
			String msg = null;
			switch (et.getId()) {
				case R.id.EditTextName:
					
					String name = s.toString();
					// Only the digit and symbol rule runs while the user types; the length and
					// repetition rules wait for Next or for the send button.
					if (haveNumericDigitOrSpecialChar(name))
						msg = getResources().getString(R.string.no_numbers);
					if (msg!=null)
						et.setError(msg);
					return;
					
				case R.id.EditTextFeedbackBody:
					String feedback = s.toString();
					if (feedback == null || feedback.equals(""))
						msg = getResources().getString(R.string.fill_feedback);
					else
						msg = null;
					if (msg!=null)
						et.setError(msg);
					return;
				default:
					return;
			}
		}
	}
	
	/**
	 * Runs the full check for its field when the keyboard's Next action fires.
	 */
	private class EmptyTextListener implements TextView.OnEditorActionListener {
		private EditText et;

		public EmptyTextListener(EditText editText) {
			et = editText;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			// Validate when the Next action is pressed
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				
				String text = et.getText().toString();
				// Any field other than the feedback body is checked with the name rules.
				String msg = (et.getId() == R.id.EditTextFeedbackBody) ? verificaFeedback(text) : verificaNome(text);

				if (msg!=null) {
					et.setError(msg);
				}
			}
			// Returning false leaves the action unconsumed, so the keyboard still moves focus to
			// the next field even when an error is shown.
			return false;
		}
	}
}
