/*
 * Builds and drives the menu screens of a juggling MIDlet: picking built-in patterns, editing and
 * saving siteswaps, listing stored patterns, and exchanging patterns with a servlet over HTTP.
 * Every screen is kept in one table keyed by its label, and commands are matched back to a screen
 * by object identity. commandAction runs on the UI thread and only records the latest command. A
 * worker thread started by the constructor wakes up, calls handleCommand, and may block on the
 * store or the network without holding up the UI. Results come back as alerts queued through
 * callSerially.
 */
package app.juggling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.net.http.HttpPoster;
import app.net.http.UrlHolder;
import juggle.siteswap.AnimationControl;
import unnamed.JuggleMidlet;

public class PatternMenu implements CommandListener,Runnable {
	private JuggleMidlet midlet;
	private Display display;
	/**
	 * Maps label constants to their Displayable; handleCommand compares the incoming Displayable
	 * against these entries with ==, so each label must map to the one instance that carries this
	 * listener.
	 */
	private Hashtable screens;
    public AnimationControl animation;
	public PatternStore store;
	/**
	 * Hand-off slot between commandAction and run: "NONE" means nothing is waiting, "COMMAND"
	 * means pendingCommand and pendingDisplayable hold one unhandled event. All three are read and
	 * written under this object's lock.
	 */
	private String pendingEvent;
	private Command pendingCommand;
	private Displayable pendingDisplayable;
	private UrlHolder urlHolder;
	/**
	 * Indexed in step with the entries of the patterns list, so list index 0 ("Three Balls") sends
	 * the siteswap "3".
	 */
	private String ballCounts[] = {"3","4","5","6","7","8","9"};
	/**
	 * Parallel to the Saved list: entry i names list row i, so the array must be reloaded with
	 * loadSavedList whenever the list changes. Stays null until first loaded.
	 */
	private Pattern savedPatterns[];
	/**
	 * Filled by fetchServerPatterns and parallel to the Server list; entries after a failed read
	 * stay null.
	 */
	private Pattern serverPatterns[];
	/**
	 * Once set, run leaves its loop after the current pass.
	 */
	private boolean quitting= false;
	public  CommandListener commandListener;
	public  final static String uploadLabel = "Upload";
	public  final static String refreshLabel = "Refresh";
	public  final static String deleteLabel = "Delete";
	public  final static String backLabel = "Back";
	public  final static String okLabel = "OK";
	public  final static String saveLabel= "Save";
	public  final static String menuLabel = "Menu";
	public	final static String jugglingLabel = "Juggling";
	public final static String patternNameLabel="Pattern Name";
	public  final static String exitLabel ="Exit";
	public 	final static String millsMessLabel ="MillsMess";
	public 	final static String defaultLabel = "Default";
	public 	final static String ownerIdLabel = "Owner Id";
	public 	final static String patternsLabel = "Patterns";
	public 	final static String savedLabel = "Saved";
	public 	final static String editLabel = "Edit";
	public 	final static String serverLabel = "Server";
	public 	final static String progressLabel = "Progress";
	
	public PatternMenu(JuggleMidlet aMidlet, Display aDisplay, AnimationControl animation, PatternStore store) {
		urlHolder = new UrlHolder();
		// Default servlet address, replaced when the midlet supplies its own servletUrl.
		urlHolder.rewrittenUrl =  "http://203.0.113.10:8080/juggling/Juggling";
		if (aMidlet.servletUrl != null) urlHolder.rewrittenUrl = aMidlet.servletUrl;
		midlet = aMidlet;
		display = aDisplay;
		screens = new Hashtable();
		this.animation = animation;
		this.store = store;
		buildScreens();
		// The worker is created after buildScreens, so all screens exist before any command can be
		// handled.
		Thread th = new Thread(this);
		// Set before start so that run never calls equals on a null pendingEvent.
		pendingEvent = "NONE";
		th.start();
	}
	
	private void buildScreens() {
	
		Command upload = new Command(uploadLabel, Command.SCREEN, 3);
		Command refresh = new Command(refreshLabel, Command.SCREEN, 3);
		Command ok = new Command(okLabel, Command.OK, 1);
		Command back = new Command(backLabel, Command.BACK, 2);
		Command save = new Command(saveLabel, Command.SCREEN, 3);
		Command delete = new Command(deleteLabel,Command.SCREEN,4);
		
		List menu = null;
		List patterns = null;
		List savedPatternsList= null;
		List serverPatternsList= null;
		
		// Main  menu
		menu = new List("Main",List.IMPLICIT);
		menu.append(patternsLabel, null);
		menu.append(editLabel, null);
		menu.append(savedLabel, null);
		menu.append(serverLabel, null);
		menu.append("Owner", null);
		menu.append(millsMessLabel, null);
		menu.append(defaultLabel, null);
		menu.addCommand(back);
		menu.addCommand(ok);
		menu.setCommandListener(this);
		this.registerScreen(menuLabel,menu);
		
		// patterns
		patterns = new List( patternsLabel,List.IMPLICIT);
		patterns.append("Three Balls", null);
		patterns.append("Four Balls", null);
		patterns.append("Five Balls", null);
		patterns.append("Six Balls", null);
		patterns.append("Seven Balls", null);
		patterns.append("Eight Balls", null);
		patterns.append("Nine Balls", null);
		patterns.addCommand(back);
		patterns.addCommand(ok);
		patterns.setCommandListener(this);
		this.registerScreen(patternsLabel,patterns);

		// saved  menu
		savedPatternsList= new List(savedLabel,List.IMPLICIT);
		// Rows are filled later by loadSavedList; the Delete and Upload commands are told apart by
		// label, because both are SCREEN commands.
		savedPatternsList.addCommand(delete);
		savedPatternsList.addCommand(upload);
		savedPatternsList.addCommand(back);
		savedPatternsList.addCommand(ok);
		savedPatternsList.setCommandListener(this);
		this.registerScreen(savedLabel,savedPatternsList);
					
		// server  menu
		serverPatternsList= new List(serverLabel,List.IMPLICIT);
		serverPatternsList.addCommand(refresh);
		serverPatternsList.addCommand(save);
		serverPatternsList.addCommand(back);
		serverPatternsList.addCommand(ok);
		serverPatternsList.setCommandListener(this);
		this.registerScreen(serverLabel,serverPatternsList);
			
		// Has no commands or listener; showProgress overwrites the text of its item 0 while the
		// worker is busy.
		Form progress = new Form(progressLabel);
		progress.append(new StringItem("Status: ","Remote Operation"));
		this.registerScreen(progressLabel,progress);
		
		// edit screen
		Form edit = new Form(editLabel);
		// Item 0 holds the siteswap; the save-as screen reads it from here, so it must stay the
		// first item.
		edit.append(new TextField( "Edit Pattern", "", 40, TextField.NUMERIC));
		edit.addCommand(save);
		edit.addCommand(back);
		edit.addCommand(ok);
		edit.setCommandListener(this);
		this.registerScreen(editLabel,edit);
		
	
		// save as screen
		Form saveAs = new Form(saveLabel);
		saveAs.append(new TextField( patternNameLabel, "", 40, TextField.ANY));
		saveAs.addCommand(back);
		saveAs.addCommand(ok);
		saveAs.setCommandListener(this);
		this.registerScreen(saveLabel,saveAs);
	
		// owner  screen
		Form owner = new Form(ownerIdLabel);
		// If loading the profile throws, the new Profile's default field values are shown instead.
		Profile p =  new Profile();
		try {p = store.loadProfile();}catch (Exception e){}
		// Field order first name, last name, email is relied on by the positional get(0..2) calls
		// in handleCommand.
		owner.append(new TextField( "First Name", p.firstName, 40, TextField.ANY));
		owner.append(new TextField( "Last Name", p.lastName, 40, TextField.ANY));
		owner.append(new TextField( "Email", p.email, 40, TextField.EMAILADDR));
		
		owner.addCommand(back);
		owner.addCommand(ok);
		owner.setCommandListener(this);
		this.registerScreen(ownerIdLabel,owner);
		
	}
	
	/**
	 * After this call getScreen, showScreen and showProgress would fail with NullPointerException,
	 * because they use the nulled fields.
	 */
	public void resetScreens(){
		display = null;
		screens = null;
	}
	public void registerScreen(String name,Displayable screen){
		screens.put(name,screen);
	}
	public Displayable getScreen(String name){
		return (Displayable)screens.get(name);
	}
	
	/**
	 * Returns false and leaves the display unchanged when nothing is registered under screenName.
	 */
	public boolean showScreenByName(String screenName)  throws Exception{
		Object a = screens.get(screenName);
		if ( a != null ) {
			Displayable screen =  (Displayable)a;
			showScreen(screen);
			return true;
		} 
		return false;
	}
	
	/**
	 * Reuses the single progress form, so each call replaces the previous message.
	 */
	public void showProgress(String message) throws Exception {
		Form progress = (Form)getScreen(progressLabel);
		StringItem field = (StringItem)progress.get(0);
		field.setText(message);
		display.setCurrent(progress);
	}
	
	
	private Display getDisplay(){
		return display;
	}
	
	public void showScreen(Displayable screen) {
		display.setCurrent(screen);
	}
	
	public void showAlert(final Alert a, final Displayable screen){
		// after the screens that setCurrent has queued before it
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(a,screen);
			}
		});
	}
	
	// ------------------- CommandListener--------------------------------
	
	public void commandAction(Command c,Displayable d){
		synchronized(this){
			pendingCommand =c;
			pendingDisplayable =d;
			pendingEvent = "COMMAND";
			try {this.notify();}catch (Exception e){}
		}
	}
		
	/**
	 * Runs on the worker thread and dispatches on which registered screen raised the command. Any
	 * exception from any branch ends in the catch below, which shows an error alert over the
	 * juggling screen.
	 */
	private void  handleCommand(Command c,Displayable d){
		
		Alert alert;
		
		try {
			if ( d == getScreen(ownerIdLabel)){
				if (c.getCommandType()==Command.OK) {
					Form f = (Form)d;
				    Profile profile = new Profile(
				    	((TextField)f.get(0)).getString(),
				    	((TextField)f.get(1)).getString(),
				    	((TextField)f.get(2)).getString()
				     );
					store.saveProfile(profile);
					alert = new Alert("Success", "Details saved", null, AlertType.INFO);
					alert.setTimeout(4000);
					showAlert(alert,getScreen(menuLabel));
				} else { 
					showScreenByName(menuLabel);
				}
				
			} else if ( d ==  getScreen(jugglingLabel) ){
				if (c.getCommandType()==Command.EXIT) {
					quitting = true;
					store.close();
					midlet.destroyApp(false);
				    midlet.notifyDestroyed();
				} else {
					showScreenByName(menuLabel);
				}
			} else if ( d == getScreen(savedLabel)){
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(menuLabel);
				} else {
					int index = ((List)d).getSelectedIndex();
					// A selected index of -1 means the list is empty or nothing is selected, so no
					// array lookup happens.
					if (index > -1 ){
						if (c.getLabel().equals(uploadLabel)){
							uploadPattern(index);
						}else if (c.getLabel().equals(deleteLabel)){
							// Looks up the name through savedPatterns, which is valid only while
							// the array matches the list rows; the reload right after restores
							// that match.
							store.deletePattern(savedPatterns[index].patternName);
							loadSavedList();
							showScreenByName(savedLabel);
						} else {	
							animation.setText(savedPatterns[index].siteswap);
							showScreenByName(jugglingLabel);
						}
					}
				} 
				
			} else if ( d == getScreen(serverLabel)) {
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(menuLabel);
				} else if (c.getLabel().equals(refreshLabel)){
					fetchServerPatterns();
				} else {
					int index = ((List)d).getSelectedIndex();
					if (index > -1 ){
						if (c.getLabel().equals(saveLabel)){
							Pattern temp = null;
							// findPattern is used as an existence test: returning normally means
							// the name is taken, and throwing means it is free, so the save
							// happens in the catch.
							try {
								temp = store.findPattern(serverPatterns[index].patternName);
								alert= new Alert("Failed", "Pattern of that name exists", null, AlertType.INFO);
							} catch (Exception e){
								store.savePattern(serverPatterns[index]);
								alert = new Alert("Success", "Pattern "+serverPatterns[index].patternName+" saved ID = "+serverPatterns[index].recordId, null, AlertType.INFO);
								loadSavedList();
							}
							alert.setTimeout(4000);
							showAlert(alert,getScreen(serverLabel));
						} else {	
							animation.setText(serverPatterns[index].siteswap);
							showScreenByName(jugglingLabel);
						}
					}
				} 
			} else if ( d == getScreen(editLabel)) {
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(menuLabel);
				}else { 
					TextField field = (TextField)((Form)d).get(0);
					// The siteswap is checked before either branch, so an invalid pattern can
					// neither play nor reach the save-as screen.
					if (animation.isValidPattern(field.getString())){
						if (c.getCommandType()==Command.OK) {
							animation.setText(field.getString());
							showScreenByName(jugglingLabel);
						}else {
							showScreenByName(saveLabel);
						}							
					} else {
						alert = new Alert("Error", "Pattern not Jugglable!", null, AlertType.INFO);
						showAlert(alert,getScreen(editLabel));
					} 
				}
			}else if ( d == getScreen(saveLabel)) {
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(editLabel);
				}else { 
					TextField field = (TextField)((Form)d).get(0);
					String pattern = field.getString();
					String siteswap = ((TextField)((Form)getScreen(editLabel)).get(0)).getString();
					Pattern temp = null;
					// A save needs a non-empty name and a valid siteswap from the edit screen; any
					// other case falls through to the failure alert below.
					if ( pattern != null && !pattern.equals("") ){
						if (animation.isValidPattern(siteswap)){
							
							try {
								temp = store.findPattern(pattern);
							} catch (Exception e)
							{  // save it is 
								temp = new Pattern();
								temp.ballCount = animation.computeAverage(siteswap);
								temp.siteswap = siteswap;
								temp.patternName = pattern;
								store.savePattern(temp);
								alert = new Alert("Success", "Pattern "+siteswap+" saved as "+pattern+" ID = "+temp.recordId, null, AlertType.INFO);
								showAlert(alert,getScreen(jugglingLabel));
								loadSavedList();
								// Returning here skips the failure alert, which is reached only
								// when the name exists or the input was rejected.
								return;
							}
						}
					}
					alert = new Alert("Failure", "Unable to Save Pattern (duplicate name?)", null, AlertType.INFO);
					showAlert(alert,getScreen(saveLabel));
				}		
			}else if ( d == getScreen(menuLabel)) {
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(jugglingLabel);
				}else {
					int index = ((List)d).getSelectedIndex();
					if (index > -1 ){
					
						switch (index) {
							case 0:	showScreenByName(patternsLabel); 	break;
							case 1: showScreenByName(editLabel); 		break;
							// The saved list is loaded from the store only on first use; after
							// that it is refreshed only by saves, deletes and uploads.
							case 2: if ( savedPatterns == null){
									 	showProgress("Loading Patterns");
										loadSavedList();
									}
									showScreenByName(savedLabel);	break;
							case 3: showScreenByName(serverLabel); 		break;
							case 4:	showScreenByName(ownerIdLabel); 	break;
							case 5:	animation.requestMirror();
									showScreenByName(jugglingLabel); 	break;
							case 6: animation.requestReset();
									showScreenByName(jugglingLabel); 	break;
						}
					}
				}
				
			}else if ( d == getScreen(patternsLabel)) {
				if (c.getCommandType()== Command.BACK ) { 
					showScreenByName(menuLabel);
				}else {
					int index = ((List)d).getSelectedIndex();
					if (index > -1 ){
						// For example, row 2 ("Five Balls") sets the siteswap "5".
						animation.setText(ballCounts[index]);
					}
					showScreenByName(jugglingLabel);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			alert = new Alert("Error", "Operation Failed "+e.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(4000);
			showAlert(alert,getScreen(jugglingLabel));
		}
		
	}

	/**
	 * Rebuilds the Server list from serverPatterns and stops at the first null entry. After a read
	 * fails partway, only the patterns read before the failure are listed.
	 */
	private void loadServerList () throws Exception {
		List list = (List)getScreen(serverLabel);
		clearList(list);
		if ( serverPatterns != null ) {
			for (int i=0; i < serverPatterns.length && serverPatterns[i] != null; i++) {
				list.append(serverPatterns[i].patternName, null);
			}
		}
		
	}
	
	private void loadSavedList() throws Exception {
		savedPatterns = store.loadPatterns();
		List list = (List)getScreen(savedLabel);
		clearList(list);
		// Rows are appended in array order, which keeps row i aligned with savedPatterns[i].
		for ( int i=0; i < savedPatterns.length; i++ ){
			list.append(savedPatterns[i].patternName, null);
		}
	}
	
	/**
	 * Deletes row 0 once per row, because each delete shifts the remaining rows down; for 3 rows,
	 * three delete(0) calls empty the list.
	 */
	private void clearList( List list) {
		int size = list.size();
		for ( int i=0; i < size; i++ ){
			list.delete(0);
		}
	}

	
	/**
	 * Uploads one saved pattern once the owner profile is complete. The request body is the UTF
	 * action "add", an int ball count, then UTF siteswap, name, first name, last name and email.
	 * The reply is a UTF status followed, on "OK", by an int global id.
	 */
	private void uploadPattern(int index) throws Exception  {

		ByteArrayOutputStream stream;
		DataOutputStream dos;
		DataInputStream dis;
		Alert alert;
		String action;
		byte [] bytes;
		showProgress("Checking Details");
		//Owner check up
		Profile profile = store.loadProfile();
		
		// A field still equal to "?" counts as not set, and any such field blocks the upload.
		if ( ! profile.email.equals("?") && ! profile.firstName.equals("?") && ! profile.lastName.equals("?")) {
			Pattern sp = savedPatterns[index];
			// A globalId of -1 marks a pattern that the server has not yet numbered.
			if ( sp.globalId != -1 ){
				alert = new Alert("Failed", "Pattern already held on Server",null, AlertType.INFO);
			} else {
				// MAKE THE POST
				stream = new ByteArrayOutputStream();
				dos = new DataOutputStream(stream);
				// write the action
				dos.writeUTF("add");
				dos.writeInt(sp.ballCount);
				dos.writeUTF(sp.siteswap);
				dos.writeUTF(sp.patternName);
				dos.writeUTF(profile.firstName);
				dos.writeUTF(profile.lastName);
				dos.writeUTF(profile.email);
				dos.close();
			
				HttpPoster poster = new HttpPoster();
							
				try {
					showProgress("Sending To Server");
					// The short argument is 2 for this upload, while fetchServerPatterns passes 1
					// for its list request.
					bytes = poster.post(urlHolder.rewrittenUrl,urlHolder,(short)2,stream.toByteArray());
					
					if ( bytes != null ){
						dis = new DataInputStream( new ByteArrayInputStream(bytes));
						showProgress("Processing Response");
						action = dis.readUTF();
						
						if ( action.equals("OK")){
							sp.globalId = dis.readInt();
							dis.close();
							if ( sp.globalId > -1 ){
								// delete pattern first
								store.deletePattern(sp.patternName);
								store.savePattern(sp);
								alert = new Alert("Success", "Server Allocated global Pattern ID of "+sp.globalId, null, AlertType.INFO);
								loadSavedList();
							} else {
								alert = new Alert("Failed", "Server Failed to allocate global Pattern ID ",null, AlertType.INFO);
							}
						} else {
							alert = new Alert("Failed", "Server Response "+action, null, AlertType.INFO);
						}
					} else {
						alert = new Alert("Failed", "Unable to connect to server", null, AlertType.INFO);
					}
					
				} catch (Exception e){
					alert = new Alert("Failed", "Server Response "+e.getMessage(), null, AlertType.INFO);
				}
			}
			
		} else {
			alert = new Alert("Failed", "Please set your owner id",null, AlertType.INFO);
		}
		// Every path above assigns alert, so this timeout and display always happen, over the
		// Saved list.
		alert.setTimeout(3000);
		showAlert(alert,getScreen(savedLabel));
	}
	
	/**
	 * Requests the server's pattern list with the UTF action "list" and an int 0. On "OK" the
	 * reply holds a count, then per pattern an int global id, an int ball count, a UTF siteswap
	 * and a UTF name.
	 */
	private void fetchServerPatterns () throws Exception {
		byte[] data;
		Alert alert;
		int count = 0;
		DataInputStream dis;
		DataOutputStream dos;
		String string;
		
		showProgress("Requesting Patterns");
		ByteArrayOutputStream stream= new ByteArrayOutputStream();
		dos = new DataOutputStream(stream);
		dos.writeUTF("list");
		dos.writeInt(count);
		dos.close();
		HttpPoster poster = new HttpPoster();
		try {
			// Do the post
			data = poster.post(urlHolder.rewrittenUrl,urlHolder,(short)1,stream.toByteArray());
	
			if ( data != null ){
				dis = new DataInputStream( new ByteArrayInputStream(data));
				string = dis.readUTF();
				showProgress("Processing Response");
				if (string.equals("OK")){
					count = dis.readInt();
					// Caps the download: a reported count of 45 reads only the first 30 records.
					if ( count > 30 ) count = 30;
					showProgress("Saving "+count+" patterns");
					serverPatterns = new Pattern[count];
					for ( int i=0; i< count; i++){
						serverPatterns[i] = new Pattern();
						serverPatterns[i].globalId = dis.readInt();
						serverPatterns[i].ballCount = dis.readInt();
						serverPatterns[i].siteswap =  dis.readUTF();
						serverPatterns[i].patternName =  dis.readUTF();
					}
					dis.close();
					alert = new Alert("Success", ""+count+" Server Patterns downloaded", null, AlertType.INFO);
				} else {
					alert = new Alert("Failed", "Server Response "+string, null, AlertType.INFO);
				}	
			} else {
				alert = new Alert("Failed", "Unable to connect to server", null, AlertType.INFO);
			}
					
		} catch (Exception e){
			alert = new Alert("Failed", "Server Response "+e.getMessage(), null, AlertType.INFO);
		} 
		// Runs on success and failure alike; after a failure the list shows whatever
		// serverPatterns held at that point.
		loadServerList();
		alert.setTimeout(3000);
		showAlert(alert,getScreen(serverLabel));
	}
		
	// ----------------------- Action Thread -----------------------
	public void run(){
		// Each pass waits while no event is pending, takes the pending event under the lock, then
		// handles it.
		while (! quitting  ){
			synchronized(this){
				if (pendingEvent.equals("NONE")){
					try {this.wait(); } catch (Exception e){}
				}
			}
			
			// This test also runs after a wake-up that brought no new command, in which case the
			// loop simply waits again.
			if (pendingEvent.equals("COMMAND")){
				try {
					Command c;
					Displayable d;
					synchronized(this){
						pendingEvent = "NONE";
						c = pendingCommand;
						d = pendingDisplayable;
					}
					// handled without the lock, so that commandAction never waits for the server
					handleCommand(c,d);
				} catch ( Throwable t){
					System.out.println("Caught throwable "+t.getMessage());
				}
			} 
		}
	}
}
