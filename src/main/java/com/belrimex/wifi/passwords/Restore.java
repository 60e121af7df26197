/*
 * Lists the backup files in the backups folder on external storage and lets the user restore one
 * or delete one. Tapping a file offers two restore modes. One copies the saved binary and the text
 * backup into system paths with root. The other reads the text backup through a root shell, parses
 * its networks, removes the device's config files and adds each network back through
 * NetworkManager. Slow work runs on new threads that leave text in output_txt and cat_output, then
 * post a Runnable to the UI thread that dismisses the progress dialog and opens a result dialog.
 * selected_file carries the user's choice from the list listeners to the dialogs and worker
 * threads.
 */
package com.belrimex.wifi.passwords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stericson.RootTools.Command;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Restore extends Activity{
	
	/**
	 * The adapter is built over the list created here. ListDir later assigns fileList a new list,
	 * so the adapter keeps this first one and only gets names when adicionarVista copies them in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listar_ficheiros);
		setMyActionBar();
		
		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setCacheColorHint(0);
		myListView.setFastScrollEnabled(true);
		myListView.setOnItemClickListener(mPress);
		myListView.setOnItemLongClickListener(mLongPress);
		
		fileList = new ArrayList<String>();
		adapter = new customArrayAdapter(
				this, 
				0, 
				fileList);
		myListView.setAdapter(adapter);
		
		// The progress dialog is shown before the worker starts because every path out of
		// showBackups ends in adicionarVista or showNotification, and both of them dismiss it.
		showDialog(DIALOG_PROGRESS);
		Thread bgWork = new Thread(new Runnable(){
			@Override
			public void run() {
				showBackups();
			}
		});
		bgWork.start();
    }
	
	
	
	/**
	 * On API 11 and later, the layout's own top bar is hidden and the platform action bar gets an
	 * up arrow, which onOptionsItemSelected handles. Older versions keep the layout bar.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setMyActionBar() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	//Create Action Bar:
	    	LinearLayout barra_de_topo = (LinearLayout) findViewById(R.id.barra_de_topo);
	    	barra_de_topo.setVisibility(View.GONE);
	    	
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The up arrow behaves like the back key. Any other item goes to the default handling.
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	        	onBackPressed();
	            return true;
	        }

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
		
	
	/**
	 * Runs cat in a root shell and appends each output line, plus a newline, to cat_output. It
	 * returns false only when the wait on the shell throws. An empty file, or a cat that prints
	 * nothing, still returns true, and the empty text then reaches pf.extractInfo.
	 */
	private boolean catFile(File selected_file){
		//~ cat /sdcard/wifi-passwords/backups/<file_name>
		boolean sucesso = true; 
		
		// The path is rebuilt from the storage root, TARGET_PATH and only the file name.
		// selected_file was made from a bare list entry, so it has no directory of its own.
		String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
		String nomeFicheiro = selected_file.getName();
		
		// Quoting keeps a name with spaces or shell characters as one argument. For example,
		// WifiPass_a b.bak becomes 'WifiPass_a b.bak' after the path prefix.
		String cmd_cat_file = "cat " + quoteForShell(ef + TARGET_PATH + nomeFicheiro);
		
		// The output callback appends to this shared field, so it must be emptied first or text
		// from an earlier read would be parsed again.
		cat_output = "";
		Command command = new Command(0, cmd_cat_file){
			@Override
			public void output(int id, String line) {
				cat_output = cat_output + line + "\n";
			}
		};
		
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (InterruptedException e) {
			e.printStackTrace();
			sucesso = false;
		} catch (IOException e) {
			e.printStackTrace();
			sucesso = false;
		} catch (TimeoutException e) {
			e.printStackTrace();
			sucesso = false;
		}
		return sucesso;
	}
	
	/**
	 * Wraps the whole argument in single quotes. Each quote inside it closes the quoted run, adds
	 * an escaped quote and reopens the run, so a'b becomes 'a'\''b'.
	 */
	private static String quoteForShell(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Removes all three possible config files in one root shell command and ignores its output. A
	 * missing file does not make it return false. It returns true whenever the wait completes
	 * without an exception.
	 */
	private boolean resetFactory(){
		//~ rm /data/misc/wifi/wpa_supplicant.conf
		//~ rm /data/wifi/bcm_supp.conf
		//~ rm /data/misc/wifi/wpa.conf
		boolean sucesso = true; 
		
		String nameV1 = "wpa_supplicant.conf";
		String nameV2 = "bcm_supp.conf"; 
		String nameV3 = "wpa.conf";
		String pathV1 = "/data/misc/wifi/";
		String pathV2 = "/data/wifi/";
		String pathV3 = "/data/misc/wifi/";
		
		String cmd_rm_file_v1 = "rm " + pathV1 + nameV1;
		String cmd_rm_file_v2 = "rm " + pathV2 + nameV2;
		String cmd_rm_file_v3 = "rm " + pathV3 + nameV3;
		
		String su = "su";
		Command command = new Command(0, su, cmd_rm_file_v1, cmd_rm_file_v2, cmd_rm_file_v3){
			@Override
			public void output(int id, String line) {
			}
		};
		
		try {
			RootTools.getShell(true).add(command).waitForFinish();
			sucesso = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			sucesso = false;
		} catch (IOException e) {
			e.printStackTrace();
			sucesso = false;
		} catch (TimeoutException e) {
			e.printStackTrace();
			sucesso = false;
		}
		return sucesso;
	}
	
	/**
	 * Runs on a worker thread and checks, in order: root access, mounted storage, Wi-Fi switched
	 * on, Wi-Fi confirmed on, backup read, backup parsed, config files removed. The first failure
	 * appends its message to output_txt and posts showDialog, whose OK button ends the activity. A
	 * Wi-Fi state that is not confirmed posts tryAgainEnable instead. The config files are removed
	 * only after the backup has been read and parsed, so an unreadable or empty backup leaves the
	 * current config in place.
	 */
	private void permissionToRestoreText(File selected_file){
		NetworkManager mNetworkManager = new NetworkManager(this, false);
		ParseFile pf = new ParseFile();
		
		// Both shared strings are cleared so that a retry from tryAgainEnable starts without text
		// from the earlier attempt.
		cat_output = ""; 
		output_txt = "";
		
		//Do we have simple root access?
		if (RootTools.isAccessGiven()){
						
			//Make sure that the SDCard is readable and writtable.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
        		output_txt = output_txt + getResources().getString(R.string.erro_sd);
        		runOnUiThread(showDialog);
			}else{
				if (!mNetworkManager.turnOnWifi()) {
	        		output_txt = output_txt + getResources().getString(R.string.erro_ligar_wifi); 
	        		runOnUiThread(showDialog);
				}else{
					if (!mNetworkManager.checkTurnedOnWifi()) {
						runOnUiThread(tryAgainEnable);
					}else{
						
						// catFile fills cat_output as a side effect, and the next step parses that
						// field. The two steps must stay in this order.
						if (!catFile(selected_file)) {
							output_txt = output_txt + getResources().getString(R.string.erro_ler_backup); 
							runOnUiThread(showDialog);
						}else{
							
							if (!pf.extractInfo(cat_output)) {
								output_txt = output_txt + getResources().getString(R.string.erro_sem_redes_backup); 
								runOnUiThread(showDialog);
							}else{
								
								if (!resetFactory()) {
									output_txt = output_txt + getResources().getString(R.string.erro); 
									runOnUiThread(showDialog);
								}else{
									// The parsed list from ParseFile goes to mainProcessOfRestore
									// on this same worker thread, so the long add loop also stays
									// off the UI thread.
									mainProcessOfRestore(pf.getParseFile());
								}
							}			    					
						}	    					
					}
				}
			}
		}else{
			output_txt = output_txt + getResources().getString(R.string.erro_sem_root); 
			runOnUiThread(showDialog);
		}
	}
	
	/**
	 * Counts the networks of each type and how many of them were added. A null password always
	 * counts as open, whatever the type says. Otherwise the exact type strings "WPA", "WEP" and
	 * "EAP" choose the add method, and any other type is neither added nor counted. The summary
	 * has a line only for types whose total is above zero. For example, three WPA networks with
	 * two added give "WPA: 2/3" followed by xMark.
	 */
	private void mainProcessOfRestore(ArrayList<NetworkObject> redes){
		int open = 0, open_total = 0;
		int wep = 0, wep_total = 0;
		int wpa = 0, wpa_total = 0;
		int eap = 0, eap_total = 0;
		
		NetworkManager mNetworkManager = new NetworkManager(this, true);
		
		//make sure that wifi is on
		if (mNetworkManager.checkWiFiConnection()){
			
			//Lock Wifi
			mNetworkManager.wifiLock(true);
			
			//Remove all networks, then add the ones from the backup
			mNetworkManager.eliminarTodasAsRedes();	
				
			//Adicionar novas redes ao dispositivo:
			for (int x=0; x<redes.size(); x++){
				
				// The password is checked before the type, so an entry with a type but no password
				// goes through addRedeOPEN.
				if (redes.get(x).getPassword() == null) {
					open_total++;
					
					if(mNetworkManager.addRedeOPEN(redes.get(x)))
						open++;
					
				} else {
					
					if (redes.get(x).getNetworkType().equals("WPA")) {
						wpa_total++;
						if(mNetworkManager.addRedeWPA(redes.get(x)))
							wpa++;
						
					}else if (redes.get(x).getNetworkType().equals("WEP")){
						wep_total++;
						if(mNetworkManager.addRedeWEP(redes.get(x)))
							wep++;
						
					}else if (redes.get(x).getNetworkType().equals("EAP")){
						eap_total++;
						if(mNetworkManager.addRedeEAP(redes.get(x)))
							eap++;
					}
					
				}
			}
			
			
			//Final message
			output_txt = getResources().getString(R.string.restore_ok);
					
			if (open_total > 0)
				output_txt = output_txt + "\n\nOpen:\t" + open + "/"+open_total+" " + mark(open, open_total);
						
			if (wep_total > 0) 
				output_txt = output_txt + "\nWEP:  \t" + wep + "/"+wep_total+" " + mark(wep, wep_total);		
			
			if (wpa_total > 0)
				output_txt = output_txt + "\nWPA:  \t" + wpa + "/"+wpa_total+" " + mark(wpa, wpa_total);
			
			if (eap_total > 0)
				output_txt = output_txt + "\nEAP:   \t" + eap + "/"+eap_total+" " + mark(eap, eap_total);			
						
			
			//DeBlock Wifi:
			mNetworkManager.wifiLock(false);
			
			runOnUiThread(restoreOK);
		}else{
			runOnUiThread(tryAgainEnable);
		}
	}
	
	@SuppressLint("UseValueOf")
	private String mark(int done, int total){
		String mark;
		
		int checkCode = 10004;
		// Each code is below 65536, so the cast to char keeps the whole value as one character.
		String checkMark = new Character((char)checkCode).toString();
		
		int xCode = 10008;
		String xMark = new Character((char)xCode).toString();
		
		if (done == total)
			mark = checkMark;
		else
			mark = xMark;
		
		return mark;
	}
	
	
	
	/**
	 * The position indexes fileList. adicionarVista copies fileList into the adapter in the same
	 * order, so the row and the name match. Only the bare name is kept, and every later step
	 * rebuilds the full path from getName().
	 */
	AdapterView.OnItemClickListener mPress = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	selected_file = new File(fileList.get(position));
			showDialog(DIALOG_RESTORE);
        }
	};
	
	/**
	 * Returning true consumes the long press, so the normal click listener does not also open the
	 * restore dialog.
	 */
	AdapterView.OnItemLongClickListener mLongPress = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			selected_file = new File(fileList.get(position));
			showDialog(DIALOG_DELETE);
			return true;
		}
	};
	
	
	/**
	 * Called on worker threads, both at start-up and after a delete. A missing backups folder
	 * shows the empty-folder notice instead of the list.
	 */
	private void showBackups(){
		String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
		File directoriaBackups = new File(ef+TARGET_PATH);
		
		if (directoriaBackups.exists())
			ListDir(directoriaBackups);
		else
		   	runOnUiThread(showNotification);
	}
	
	
	/**
	 * The file in the bin folder is removed only when the text backup was removed. Its own result
	 * is ignored, so a backup with no binary is still deleted cleanly. A successful delete lists
	 * the folder again, which also dismisses the progress dialog. A failed delete leads to the
	 * error dialog, which ends the activity.
	 */
	private void deleteBackupFile(){
		try {
			String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
    		
    		File file = new File(ef+TARGET_PATH,selected_file.getName());
    		File file_bin = new File(ef+TARGET_PATH_BIN,selected_file.getName());

    		boolean deleted = file.delete();
    		if (deleted){
    			file_bin.delete();
    			showBackups();
    		}else{
    			output_txt = getResources().getString(R.string.bak_not_deleted);
    			runOnUiThread(showDialog);
    		}
		} catch (Resources.NotFoundException e) {
			output_txt = getResources().getString(R.string.bak_not_deleted);
			runOnUiThread(showDialog);
		}
	}
	
	
	/**
	 * Keeps only non-directory names, so the bin subfolder never appears as a backup. The sort is
	 * descending and ignores case: b.bak comes before A.bak. For names with the date stamp that
	 * formatarData expects, this puts later stamps first.
	 */
	private void ListDir(File f){
		// A fresh list is assigned each time. The adapter keeps its own list, and adicionarVista
		// relies on the two being different objects.
		fileList = new ArrayList<String>();
		File[] files = f.listFiles();
		// listFiles returns null when the folder cannot be read. That case is treated as an empty
		// folder, which ends in showNotification.
		if (files == null)
			files = new File[0];
		fileList.clear();
		for (File file : files){
			if (!file.isDirectory())
				fileList.add(file.getName());
		}
		Collections.sort(fileList, new Comparator<String>(){
			@Override
			public int compare(String item1, String item2) {
				return item2.compareToIgnoreCase(item1);
			}
		});
			
		if (fileList.size() > 0)
		  	runOnUiThread(adicionarVista);
		else
			runOnUiThread(showNotification);
	}
	
	
	/**
	 * Runs on a worker thread and checks, in order: root access, mounted storage, matching binary
	 * present, Wi-Fi switched off, Wi-Fi confirmed off, binary copied, text copied. Wi-Fi is
	 * turned off before anything is copied, and nothing here turns it back on. A Wi-Fi state that
	 * is not confirmed off posts tryAgainDisable, whose retry runs this whole method again. Any
	 * other failure appends a message and leads to the error dialog.
	 */
	private void permissaoParaRestoreBinAndText(File selected_file){
		NetworkManager mNetworkManager = new NetworkManager(this, false);
		output_txt = "";
		//Do we have root access?
		if (RootTools.isAccessGiven()){
			
			//Make sure that the SDCard is readable and writtable.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
        		output_txt = output_txt + getResources().getString(R.string.erro_sd);
        		runOnUiThread(showDialog);
			}else{	
				// verificar se o ficheiro binário está acessível
				if (!existeBinario(selected_file)){
					output_txt = output_txt + getResources().getString(R.string.no_bin_file);
        			runOnUiThread(showDialog);
				}else{		
					// desligar wifi
					if (!mNetworkManager.turnOffWifi()) {
        	    		output_txt = output_txt + getResources().getString(R.string.erro_desligar_wifi);
						runOnUiThread(showDialog);
    	    		}else{
    	    			// verificar se o 'Wifi' foi desligado para proseguir
    	    	    	if (!mNetworkManager.checkTurnedOffWifi()) {
    							runOnUiThread(tryAgainDisable);
						}else{
							// copiar o ficheiro bin antigo para o system/bin/ 
							if(!copiarFicheiroBinario(selected_file)) {
								output_txt = output_txt + getResources().getString(R.string.erro_ler);
								runOnUiThread(showDialog);
							}else{
								// copiar o ficheiro texto antigo para o /data/misc/wifi/wpa_supplicant.conf|/data/wifi/bcm_supp.conf
								if(!copiarFicheiroTexto(selected_file)) {
									output_txt = output_txt + "Error reading text file!";
									runOnUiThread(showDialog);
								}else{
									//tudo está a ok!
									output_txt = output_txt + getResources().getString(R.string.restore_ok);
									runOnUiThread(restoreOK);
								}
							}							
						}
					}    			
				}							
			}	    				
		}else{
			output_txt = output_txt + getResources().getString(R.string.erro_sem_root);
			runOnUiThread(showDialog);
		}
	}
	
	/**
	 * Looks in the bin folder for a file with the same name as the chosen text backup. Any
	 * exception counts as the binary being absent.
	 */
	private boolean existeBinario(File selected_file) {
		try {
			String nomeFicheiro = selected_file.getName();
			String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
			File f = new File(ef + TARGET_PATH_BIN + nomeFicheiro);
			if (f.exists())
				return true;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Copies the saved binary over /system/bin/wpa_supplicant with RootTools and returns whatever
	 * copyFile reports.
	 */
	private boolean copiarFicheiroBinario(File selected_file) {
		// SD
        String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
        String nomeFicheiro = selected_file.getName();
        
		String nameBin = "wpa_supplicant";
		String pathBin = "/system/bin/";
		
		String caminho_antigo_bin = quoteForShell(ef + TARGET_PATH_BIN + nomeFicheiro); 
		String caminho_novo_bin = (pathBin + nameBin);
		
		return RootTools.copyFile(caminho_antigo_bin, caminho_novo_bin, true, true);
	}
	
	
	/**
	 * Copies the one text backup to both config paths. It succeeds when at least one copy does. An
	 * exception from either copy makes it false.
	 */
	private boolean copiarFicheiroTexto(File selected_file) {
    	boolean sucesso = true; 
    	
		// SD
        String ef = Environment.getExternalStorageDirectory().getAbsolutePath();
        String nomeFicheiro = selected_file.getName();

		String nameV1 = "wpa_supplicant.conf";
		String nameV2 = "bcm_supp.conf";
		String pathV1 = "/data/misc/wifi/";
		String pathV2 = "/data/wifi/";
		
		String caminho_antigo_texto1 = quoteForShell(ef + TARGET_PATH + nomeFicheiro);
		String caminho_antigo_texto2 = quoteForShell(ef + TARGET_PATH + nomeFicheiro);
		
		String caminho_novo_texto1 = (pathV1 + nameV1);
		String caminho_novo_texto2 = (pathV2 + nameV2);			 
		
		try {
			boolean copiado1 = RootTools.copyFile(caminho_antigo_texto1, caminho_novo_texto1, true, true);
    		boolean copiado2 = RootTools.copyFile(caminho_antigo_texto2, caminho_novo_texto2, true, true);
    		// For example, a first copy that works and a second that fails give true.
    		sucesso = copiado1 || copiado2;
		
		} catch (Exception e) {
			e.printStackTrace();
			sucesso = false;
		}
		
		return sucesso;
	}
	
		
		
	/**
	 * items is the same list handed to the superclass, so adapter.add and adapter.clear change
	 * what getView reads. The resource id passed in is 0, which is fine because getView inflates
	 * its own row layout.
	 */
	private class customArrayAdapter extends ArrayAdapter<String> {
		private List<String> items;
		public customArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}
		
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as it is, and a new one is inflated only when none is
                // given.
                if (v == null) {
                    LayoutInflater vi = getLayoutInflater();
                    v = vi.inflate(R.layout.linha_restore, null);
                }
                String item = items.get(position);
                if (item != null) {
                	Typeface font = null;
					try {
						// The font is loaded for every row. If loading fails, font stays null, and
						// setTypeface with a null typeface falls back to the default family in the
						// given style.
						font = Typeface.createFromAsset( getAssets(), "fonts/anonymous-pro.ttf" );
					} catch (Exception e) {
						e.printStackTrace();
					}
					
                    TextView file_name = (TextView) v.findViewById(R.id.file_name);
                    if (file_name != null) {
                    	file_name.setText(item);
                    	file_name.setTypeface(font, Typeface.ITALIC);
                    	// The name row is made visible again on every bind, because a recycled row
                    	// may have hidden it for an entry whose date did not parse.
                    	file_name.setVisibility(View.VISIBLE);
                    }
                    
                    TextView file_date = (TextView) v.findViewById(R.id.file_date);
                    if (file_date != null) {
                    	file_date.setTypeface(font, Typeface.NORMAL);
                    	
                    	// Removing the prefix and the .bak suffix leaves only the stamp. For
                    	// example, WifiPass_<stamp>.bak becomes <stamp>, which formatarData then
                    	// tries to parse.
                    	String txtDate = item.replace("WifiPass_", "");
                    	txtDate = txtDate.replace(".bak", "");                   	
                    	String date = formatarData(txtDate);
                    	
                    	// When the stamp parses, the date row shows the formatted date under the
                    	// name. Otherwise the full file name moves into the date row and the name
                    	// row is hidden, so the name is not shown twice.
                    	if (date != null) {
                    		file_date.setText(date);
						} else {
							file_date.setText(item);
							file_name.setVisibility(View.GONE);
						}
                    }
                }
                return v;
        }
	}
	
	
	
	@SuppressLint("SimpleDateFormat")
	public String formatarData(String inDate) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
	    dateFormat.setLenient(false);

	    Date date = null;
	    
	    try {
	    	date = dateFormat.parse(inDate.trim());
	    } 
	    catch (ParseException pe) {
	        return null;
	    }

	    return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
	}
	
	
	
	
	/* Dialog id: progress dialog. */
	protected static final int DIALOG_PROGRESS 	= 1;
	
	/* Run this in UI Thread if an error occurred. */
	private Runnable showDialog = new Runnable() {
		@Override
		public void run(){
			// Hides the main body so only the error dialog remains. The error dialog reads its
			// message from output_txt, which the worker filled before posting this.
			LinearLayout corpo_da_tela = (LinearLayout) findViewById(R.id.llcorpo);
	    		corpo_da_tela.setVisibility(View.INVISIBLE);
	    	
    		dismissDialog(DIALOG_PROGRESS);
    		showDialog(DIALOG_ERROR);
		}
	};
	
	private Runnable tryAgainDisable = new Runnable() {
		@Override
		public void run(){
			// dismissDialog throws when no dialog with that id has been shown. The finally block
			// makes sure the retry dialog still appears.
			try {  
				dismissDialog(DIALOG_PROGRESS); 
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				// Notifica o utilizador se quer continuar com a restauração:
				showDialog(DIALOG_TRY_AGAIN_DISABLE);
			}
		}
	};
	
	private Runnable tryAgainEnable = new Runnable() {
		@Override
		public void run(){
			// Same guard as tryAgainDisable, but it leads to the retry for the text-only restore.
			try {  
				dismissDialog(DIALOG_PROGRESS); 	
	    	}catch(Exception e) {
	    		e.printStackTrace();
			}finally {
				showDialog(DIALOG_TRY_AGAIN_ENABLE);
			}
		}
	};
	
	
	private Runnable restoreOK = new Runnable() {
		@Override
		public void run() {
			// The success dialog shows the summary that the worker wrote to output_txt.
			dismissDialog(DIALOG_PROGRESS); 
	    	showDialog(DIALOG_RESTORE_OK);
		}
	};
	
	/* Dialog id: error message. */
	protected static final int DIALOG_ERROR 	= 2;
	
	/* Dialog id: alert message before restoring the selected backup. */
	protected static final int DIALOG_RESTORE 	= 4;
	
	/* Dialog id: alert message about the wifi settings. */
	protected static final int DIALOG_WIFI_SETTINGS = 22;
	
	/* Dialog id: wifi could not be enabled, try again. */
	protected static final int DIALOG_TRY_AGAIN_ENABLE = 50;
	
	/* Dialog id: wifi could not be disabled, try again. */
	protected static final int DIALOG_TRY_AGAIN_DISABLE = 100;
	
	/* Dialog id: info message after a successful restore. */
	protected static final int DIALOG_RESTORE_OK = 8;
	
	/* Dialog id: alert message before deleting the selected backup. */
	protected static final int DIALOG_DELETE = 296;
	
	/* Names of the backup files found in the backups folder. */
	protected List<String> fileList 	= null;
	
	/* Used to define the ArrayAdapter to use in the backup file list. */
	protected ArrayAdapter<String> adapter = null;
	
	/* Used to store the output from the several threads. */
	protected String output_txt, cat_output;
	
	/* Folder of the text backups. */
	protected static final String TARGET_PATH 	= "/wifi-passwords/backups/";
	/* Folder of the binary backups. */
	protected static final String TARGET_PATH_BIN 	= "/wifi-passwords/backups/bin/";
	// Return TRUE if this is the first error!
	protected static boolean firstError = true;
	
	//Define which file the user selects to restore:
	protected File selected_file;
	
	/* Run this in UI Thread if there are no backups to show. */
	private Runnable showNotification = new Runnable() {
		@Override
		public void run(){
			// Hides the list and shows the empty-folder text instead. This runs both when the
			// folder is missing and when it holds no files.
			myListView.setVisibility(View.GONE);
			TextView info = (TextView) findViewById(R.id.directory_empty);
			info.setVisibility(View.VISIBLE);
			dismissDialog(DIALOG_PROGRESS);
		}
	};

	protected ListView myListView;
	
	/* Run this in UI Thread to fill 'My List View'. */
	private Runnable adicionarVista = new Runnable() {
		@Override
		public void run() {
			// Clearing the adapter empties only its own list, because ListDir has already given
			// fileList a new list. If both names referred to one list, this clear would also empty
			// fileList and the loop would add nothing.
			adapter.clear();

			if (fileList != null && fileList.size() > 0) {
				adapter.notifyDataSetChanged();
				for (int i = 0; i < fileList.size(); i++)
					adapter.add(fileList.get(i));
			}

			// Dismissing here closes the progress dialog opened at start-up or by the delete
			// confirmation.
			dismissDialog(DIALOG_PROGRESS);

			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The Activity caches each dialog it creates under its id. This method runs once per id, and
	 * later showDialog calls reuse that instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id){
			case DIALOG_PROGRESS:{
				// ProgressDialog.show both builds and displays the dialog. The returned instance
				// is the one that the worker Runnables later dismiss by id.
				dialog = ProgressDialog.show(this, "", getResources().getString(R.string.obter_dados));
			}break;
			case DIALOG_ERROR:{
				/* Sets Title, Message and the Button 'OK' - Finishes the activity. */
				dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.erro))
							.setMessage(output_txt)
							.setCancelable(false)
							.setIcon(getResources().getDrawable(R.drawable.ic_result_erro))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
		                        @Override
								public void onClick(DialogInterface dialog, int id){
		                        	// OK on any error closes this screen.
		                        	dismissDialog(DIALOG_ERROR); 
									finish();}
		                	})
							.create();
			}break;
			// The positive button runs the binary-and-text restore, and the neutral button runs
			// the text-only restore. Both swap this dialog for the progress dialog and do the root
			// work on a new thread, so the UI thread never waits on the shell.
			case DIALOG_RESTORE:{
				/* Sets Message and the Buttons for both restore modes or 'Cancel'. */	
				dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.restore))
							.setMessage(getResources().getString(R.string.restore_sure))
							.setCancelable(true)
							.setIcon(getResources().getDrawable(R.drawable.ic_atencao))
							.setPositiveButton(getResources().getString(R.string.restore_now_1), 
									new DialogInterface.OnClickListener() {
		                        @Override
								public void onClick(DialogInterface dialog, int id) {
		                        	try {
										dismissDialog(DIALOG_RESTORE);
										showDialog(DIALOG_PROGRESS);
										Thread bgWork = new Thread(new Runnable(){
											@Override
											public void run() {
												permissaoParaRestoreBinAndText(selected_file);
											}
										});
										bgWork.start();
									} catch (Exception e) {
										e.printStackTrace();
									}
		                                                                                
		                         }
		                     })
							.setNeutralButton(getResources().getString(R.string.restore_now_2), 
									new DialogInterface.OnClickListener() {
		                        @Override
								public void onClick(DialogInterface dialog, int id) {
		                        	try {
										dismissDialog(DIALOG_RESTORE);
										showDialog(DIALOG_PROGRESS);
										Thread bgWork = new Thread(new Runnable(){
											@Override
											public void run() {
												permissionToRestoreText(selected_file);
											}
										});
										bgWork.start();
									} catch (Exception e) {
										e.printStackTrace();
									}
		                                                                                
		                         }
		                     })
		                    .setNegativeButton(getResources().getString(R.string.cancel), null)
							.create();
			}break;
			case DIALOG_RESTORE_OK:{
				/* Sets Message and the Button 'OK'. */	
				dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.restore))
							.setMessage(output_txt)
							.setCancelable(false)
							.setIcon(getResources().getDrawable(R.drawable.ic_result_ok))
							.setPositiveButton(getResources().getString(R.string.ok), 
									new DialogInterface.OnClickListener() {
		                        @Override
								public void onClick(DialogInterface dialog, int id) {
		                        	
		                        	dismissDialog(DIALOG_RESTORE_OK);
		                        	
		                        	// The launching intent goes back with RESULT_OK, which tells
		                        	// the caller that a restore finished.
		                        	Intent intent = getIntent();
									setResult(RESULT_OK, intent);
		                        	finish();
		                         }
		                     })
							.create();
			}break;
			// Try again reruns the binary-and-text restore from its first check, on a new thread.
			case DIALOG_TRY_AGAIN_DISABLE:{
				/* Sets Message and the Button 'Try again' or 'Cancel'. */	
				dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.wifi_warning))
							.setMessage(getResources().getString(R.string.wifi_msg))
							.setCancelable(true)
							.setIcon(getResources().getDrawable(R.drawable.ic_atencao))
							.setPositiveButton(getResources().getString(R.string.try_again_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id){
									dismissDialog(DIALOG_TRY_AGAIN_DISABLE);
									showDialog(DIALOG_PROGRESS);
									Thread bgWork = new Thread(new Runnable(){
										@Override
										public void run() {
											permissaoParaRestoreBinAndText(selected_file);
										}
									});
									bgWork.start();
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.create();
			}break;
			// Try again reruns the text-only restore from its first check, on a new thread.
			case DIALOG_TRY_AGAIN_ENABLE:{
				/* Sets Message and the Button 'Try again' or 'Cancel'. */	
				dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.wifi_warning_enabling))
							.setMessage(getResources().getString(R.string.wifi_msg_enabling))
							.setCancelable(true)
							.setIcon(getResources().getDrawable(R.drawable.ic_atencao))
							.setPositiveButton(getResources().getString(R.string.try_again_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id){
									dismissDialog(DIALOG_TRY_AGAIN_ENABLE);
									showDialog(DIALOG_PROGRESS);
									Thread bgWork = new Thread(new Runnable(){
										@Override
										public void run() {
											permissionToRestoreText(selected_file);
										}
									});
									bgWork.start();
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.create();
			}break;
			// The AlertDialog closes itself when Yes is pressed. The progress dialog it opens is
			// dismissed through the relisting after a delete, or replaced by the error dialog
			// after a failure.
			case DIALOG_DELETE:{
				/* Sets Message and the Button 'Yes' or 'Cancel'. */	
				dialog = new AlertDialog.Builder(this)
							.setMessage(getResources().getString(R.string.delete_sure))
							.setCancelable(true)
							.setIcon(getResources().getDrawable(R.drawable.ic_atencao))
							.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		                        @Override
								public void onClick(DialogInterface dialog, int id){
									showDialog(DIALOG_PROGRESS);
									Thread bgWork = new Thread(new Runnable(){
										@Override
										public void run() {
											deleteBackupFile();
										}
									});
									bgWork.start();
		                         }
		                     })
		                    .setNegativeButton(getResources().getString(R.string.cancel), null)
							.create();
			}break;
		default:
			// Any id not handled above goes to the default implementation.
			dialog = super.onCreateDialog(id);
		}		
		return dialog;
	}
}
