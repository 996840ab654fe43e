/*
 * Interactive console driver for exercising and timing the tunnel service client APIs. main sets
 * three logger levels, doMainMenu loops until a TunnelUser authenticates, and doAPIMenu then lets
 * the user open initiator or participant channels, search registrations or show the user. Each new
 * channel gets a ChannelContext that is added to channels and made currentChannel; the tunnel is
 * then built while holding a private monitor, and the thread waits until the matching listener
 * callback notifies it. The listeners report events through the ChannelContext and clear its
 * active flag on termination, and InitiatorListener queues join requests for doJoinerApprovals.
 * All input goes through getString, getInt and yesNo on one shared reader, and timed calls go
 * through logTiming.
 */
package com.sun.srs.tunneling.apps;

import com.sun.srs.tunneling.client.api.Tunnel;
import com.sun.srs.tunneling.client.api.TunnelInitiator;
import com.sun.srs.tunneling.client.api.TunnelInitiatorListenerIF;
import com.sun.srs.tunneling.client.api.TunnelListenerIF;
import com.sun.srs.tunneling.client.api.TunnelParticipant;
import com.sun.srs.tunneling.client.api.TunnelParticipantListenerIF;
import com.sun.srs.tunneling.client.api.TunnelUser;
import com.sun.srs.tunneling.client.util.SrsRegistrationInfo;
import com.sun.srs.tunneling.client.util.SrsRegistrationStore;
import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.JoinRequest;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.SharedValues;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TSClient {

  // =======================================
  // Module data
  // =======================================

  // For testing, try each of these sizes
  private static final int SMALL_MSG_SIZE = 100;
  private static final int MEDIUM_MSG_SIZE = 10000;
  private static final int LARGE_MSG_SIZE = 50000;
  /**
   * One million bytes: genTunnelMsg allocates and fills an array of this size for every message
   * sent with it.
   */
  private static final int JUMBO_MSG_SIZE = 1000000;

  // Loggers
  private static Logger plog = 
    Logger.getLogger("com.sun.srs.tunneling.apps.TSClient.class");
  /**
   * clog and ulog are package-level loggers, so a level set on them is inherited by any descendant
   * logger under that name that has no level of its own.
   */
  private static Logger ulog = Logger.getLogger("com.sun.srs.tunneling.util");
  private static Logger clog = Logger.getLogger("com.sun.srs.tunneling.client");

  // Prompts
  private static final String CLRSCN ="\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";

  private static final String TITLE = 
    "********** TSClient Test Program **********\n" +
    "\n" +
    "This program allows interactive manipulation and timing\n" +
    "of all TunnelService APIs\n" +
    "\n";

  private static final String QUES = "What would you like to do now: ";

  /**
   * The set*LoggingLevel methods map these labels to java.util.logging levels: ERROR to SEVERE,
   * WARNING to WARNING, TRACE to INFO, DEBUG to FINE and TIMING to FINER. FINER is the level
   * logTiming logs at, so timings show only under choice 5.
   */
  private static final String LOGGING_LEVEL_MENU = 
    "Possible logging levels are:\n" +
    "1 - ERROR\n" +
    "2 - WARNING\n" +
    "3 - TRACE\n" +
    "4 - DEBUG\n" +
    "5 - TIMING\n" +
    "\n";

  private static final String MAIN_MENU = 
    "Possible operations include:\n" +
    "1 - Set program logging level\n" +
    "2 - Set client code logging level\n" +
    "3 - Set util code logging level\n" +
    "4 - Create TunnelUser\n" +
    "5 - Quit program\n" +
    "\n";

  private static final String API_MENU = 
    "Possible operations include:\n" +
    "0 - Clear screen\n" +
    "1 - Initiate a conference\n" +
    "2 - Participate in a conference\n" +
    "3 - Search for a system\n" +
    "4 - Display user\n" +
    "5 - Quit program\n" +
    "\n";

  /**
   * Each number matches a case in doInitiatorOptionsMenu. Choice 0 has no case, falls to default
   * and redraws the screen, which is what clears it.
   */
  private static final String INITIATOR_OPTIONS_MENU =
    "Possible operations include:\n" +
    " 0 - Clear screen\n" +
    " 1 - Show application name\n" +
    " 2 - Show unique host identifier\n" +
    " 3 - Show initiator status\n" +
    " 4 - Show target status\n" +
    " 5 - Show connection status\n" +
    " 6 - Show conference status\n" +
    " 7 - Show conference ID\n" +
    " 8 - Show conference\n" +
    " 9 - Show cached conference\n" +
    "10 - Show participant ID\n" +
    "11 - Show participant\n" +
    "12 - Create an invitation key\n" +
    "13 - Approve joiner request\n" +
    "14 - Log a string\n" +
    "15 - Send message(s)\n" +
    "16 - Start remote app\n" +
    "17 - Terminate conference participant\n"+
    "18 - Terminate conference\n" +
    "19 - New/Change channels\n" +
    "20 - Quit program\n" +
    "\n";
  
  private static final String PARTICIPANT_OPTIONS_MENU =
    "Possible operations include:\n" +
    " 0 - Clear screen\n" +
    " 1 - Show application name\n" +
    " 2 - Show unique host identifier\n" +
    " 3 - Show initiator status\n" +
    " 4 - Show target status\n" +
    " 5 - Show connection status\n" +
    " 6 - Show conference status\n" +
    " 7 - Show conference ID\n" +
    " 8 - Show conference\n" +
    " 9 - Show cached conference\n" +
    "10 - Show participant ID\n" +
    "11 - Show participant\n" +
    "12 - Leave conference\n" +
    "13 - Send message(s)\n" +
    "14 - New/Change channels\n" +
    "15 - Quit program\n" +
    "\n";

  private static final String JOIN_APPROVAL_MENU =
    "\nJoin Approval Menu\n" +
    "\n" +
    "Possible operations include:\n" +
    " 1 - Approve join\n" +
    " 2 - Deny join for no reason\n" +
    " 3 - Deny join because its the wrong user\n" +
    " 4 - Deny join because user is not required in this conference\n" +
    "\n";

  /**
   * The sizes in these labels repeat the *_MSG_SIZE constants, so a change to a constant needs the
   * matching label changed too.
   */
  private static final String SEND_MESSAGE_MENU =
    "\nSend Message Menu\n" +
    "\n" +
    "Possible operations include:\n" +
    "  0 - Clear screen\n" +
    "  1 - Send small (100) conference message\n" +
    "  2 - Send medium (10000) conference message\n" +
    "  3 - Send large (50000) conference message\n" +
    "  4 - Send jumbo (1000000) conference message\n" +
    "  5 - Send small (100) p-to-p message\n" +
    "  6 - Send medium (10000) p-to-p message\n" +
    "  7 - Send large (50000) p-to-p message\n" +
    "  8 - Send jumbo (1000000) p-to-p message\n" +
    "  9 - Send flagged (logged) message\n" +
    " 10 - Time message transit time\n" +
    " 11 - Return to previous menu\n" +
    "\n";
  
  private static final String CHANNEL_MENU =
    "\nChannel Menu\n" +
    "\n" +
    "Possible operations include:\n" +
    "  0 - Clear screen\n" +
    "  1 - New initiator channel\n" +
    "  2 - New participant channel\n" +
    "  3 - Change channel\n" +
    "\n";

  // =======================================
  // Public methods
  // =======================================
  
  public static class InitiatorListener 
    implements TunnelInitiatorListenerIF {
    
    /**
     * monitor is the object doCreateInitiator waits on. This listener notifies it once the
     * conference is created or reported as not persistable.
     */
    public InitiatorListener(ChannelContext cc, Object monitor) {
      this.cc = cc;
      this.monitor = monitor;

    } 

    /**
     * Only the active flag is cleared. The ChannelContext stays in channels and can still be
     * selected from the channel menu.
     */
    public void conferenceTerminated(String reason) {
      cc.logMessage("i-conferenceTerminated called with reason: " + reason);
      cc.logMessage("Channel: " + cc.getChannelNumber());
      cc.setChannelActive(false);
    }
    public void participantJoined(Participant participant) {
      cc.logMessage("i-participantJoined called");
      cc.logMessage(participant.toString());
    }
    public void participantLeft(Participant participant, boolean me, 
				boolean wasTerminated) {
      cc.logMessage("i-participantLeft called");
      cc.logMessage(participant.toString());
      cc.logMessage("me = " + me + " wasTerminated = " + wasTerminated);
    }
    public void receiveMessage(TunnelMessage msg) {
      cc.logMessage("i-receiveMessage called");
      cc.logMessage(msg.toString());
    }
    /**
     * Requests arrive on the listener's calling thread and wait in joinerList until
     * doJoinerApprovals answers them and removes them.
     */
    public void joinRequest(JoinRequest joinerRequest) {
      cc.logMessage("i-joinRequest called");
      cc.logMessage(joinerRequest.toString());
      joinerList.add(joinerRequest);
    }
    public void conferenceCreated(Conference c) {
      cc.logMessage("i-conferenceCreated called");
      cc.logMessage("Conference ID: " + c.getID());
      // Releases doCreateInitiator from its wait, so the initiator menu opens only after the
      // conference exists.
      doSignal();
    }
    public void conferenceCannotBePersisted() {
      cc.logMessage("i-conferenceCannotBePersisted called");
      // Also signals, so the creating thread is released on this outcome too instead of waiting
      // forever.
      doSignal();
    } 

    /**
     * Returns the live list rather than a copy. doJoinerApprovals reads it and removes answered
     * requests directly from it.
     */
    public Vector getJoinerRequests() {
      return joinerList;
    }

    /*
     * Internal methods:
     */
    private void doSignal() {
      // notify must be called while owning the monitor. The block waits until doCreateInitiator
      // releases it inside wait(), and exactly one thread is waiting.
      synchronized(monitor) {
	monitor.notify();
      }
    }
    
    private ChannelContext cc;
    private Object monitor;
    /**
     * Vector's methods are synchronized, so the listener's add and the menu's removeElement each
     * lock the list.
     */
    private Vector joinerList = new Vector();

  }

  public static class ParticipantListener 
    implements TunnelParticipantListenerIF {
    
    /**
     * monitor is the object doCreateParticipant waits on until joinResponse arrives.
     */
    public ParticipantListener(ChannelContext cc, Object monitor) {
      this.cc = cc;
      this.monitor = monitor;
    }
    
    public void conferenceTerminated(String reason) {      
      cc.logMessage("p-conferenceTerminated called with reason: " + reason);
      cc.logMessage("Channel: " + cc.getChannelNumber());
      cc.setChannelActive(false);
    }
    public void participantJoined(Participant participant) {
      cc.logMessage("p-participantJoined called");
      cc.logMessage(participant.toString());
    }
    public void participantLeft(Participant participant, boolean me, 
				boolean wasTerminated) {
      cc.logMessage("p-participantLeft called");
      cc.logMessage(participant.toString());
      cc.logMessage("me = " + me + " wasTerminated = " + wasTerminated);
      // Only the local participant's own departure marks the channel inactive. Other participants
      // leaving are just logged.
      if(me) {
	cc.setChannelActive(false);
      }
    }
    public void receiveMessage(TunnelMessage msg) {
      cc.logMessage("p-receiveMessage called");
      cc.logMessage(msg.toString());
    }
    public void joinResponse(int response, Conference c) {
      cc.logMessage("p-joinResponse called");
      cc.logMessage("Response is: " + response);
      // The conference ID is printed only for an approval.
      if(response == JOIN_APPROVED) {
	cc.logMessage("Conference ID: " + c.getID());
      }
      // Signals for every response, so doCreateParticipant returns its tunnel after a denial as
      // well as an approval.
      doSignal();
    }

    /*
     * Internal methods:
     */
    private void doSignal() {
      synchronized(monitor) {
	monitor.notify();
      }
    }
    
    private ChannelContext cc;
    private Object monitor;
  }
  
  // The main menu
  public TunnelUser doMainMenu() {
    boolean exiting = false;
    TunnelUser tu =null;

    while (!exiting) {
      clrscn();
      System.out.println(TITLE);
      System.out.println("Main Menu\n");
      System.out.print(MAIN_MENU);
      
      // Pressing Enter takes the default 4, creating a TunnelUser.
      int selection = getInt(QUES, 4);
      
      switch(selection) {

      case 1:
	setProgramLoggingLevel();
	break;

      case 2:
	setClientLoggingLevel();
	break;

      case 3:
	setUtilLoggingLevel();
	break;

      case 4:
	tu = createTunnelUser();
	if (tu != null) {
	  // This is the only place exiting becomes true, so the method returns only a non-null user. A
	  // null from createTunnelUser just redraws the menu.
	  exiting = true;
	}
	break;

      case 5:
	// Quitting exits with status 1.
	System.exit(1);
	break;
      default:
	break;
      }
    }
    return tu;
  }
  
  private TunnelUser createTunnelUser() {

    // Prompts for credentials until authentication succeeds or the user declines another try. In
    // that second case it returns null.
    TunnelUser tu = null; 
    while(true) {
      clrscn();
      System.out.println("Create TunnelUser\n");
      boolean ok = false;
      String login = "";
      String password = "";
      // getString turns empty input into null, so this re-prompts until a non-empty login is
      // typed. The password loop below works the same way.
      for (;!ok; ok = (login != null)) {
	login = getString("Login ID");
      }
      for (ok = false; !ok; ok=(password != null)) {
	password = getString("Password");
      }
      tu = null;
      try {
	long startTime = System.currentTimeMillis();
	tu = TunnelUser.createTunnelUser(login, password);
	long endTime = System.currentTimeMillis();
	logTiming(startTime, endTime, "createTunnelUser call:");
      }
      catch (Exception e) {
	e.printStackTrace();
      }
      if (tu != null) {
	System.out.println("User authenticated");
	return tu;
      }
      System.out.println("User did not authenticate");
      if (!yesNo("Would you like to try again ?")) {
	return null;
      }
    }
  }
  
  public void doAPIMenu(TunnelUser tu) {
    boolean exiting = false;

    while (!exiting) {
      clrscn();
      System.out.println(TITLE);
      System.out.println("TunnelServices API Menu\n");
      System.out.print(API_MENU);
      
      // The default 0 has no case. Enter therefore just clears and redraws. exiting is never set,
      // so this loop ends only through System.exit.
      int selection = getInt(QUES, 0);
      
      switch(selection) {

      case 1:
	TunnelInitiator ti = createInitiatorAndChannel(tu);
	if (ti != null) {
	  doInitiatorOptionsMenu(ti);
	}
	break;

      case 2:
	TunnelParticipant tp = createParticipantAndChannel(tu);
	if (tp != null) {
	  doParticipantOptionsMenu(tp);
	}
	break;

      case 3:
	doSearchMenu(tu);
	break;

      case 4:
	displayUser(tu);
	break;

      case 5:
	System.exit(1);
	break;
      default:
	break;
      }
    }
  }
  
  /**
   * Requires a non-empty description, then registers and foregrounds the channel before the
   * participant is created.
   */
  public TunnelParticipant createParticipantAndChannel(TunnelUser user) {
    boolean ok = false;
    String desc = "";
    while (!ok) {
      desc = getString("Channel description");
      ok = ((desc != null) && (desc.length() != 0));
    }
    ChannelContext cc = new ChannelContext(desc);
    // The context is added before creation is attempted, so it stays in channels even if
    // doCreateParticipant returns null.
    channels.add(cc);
    cc.setForeground(true);
    currentChannel = cc;
    return doCreateParticipant(user, cc);
  }

  public TunnelParticipant doCreateParticipant(TunnelUser user, 
					       ChannelContext cc) {
    // Key and application name are taken as getString returns them, so empty input is passed on as
    // null.
    String key = getString("Invitation key");
    String appName = getString("Conference application name");
    boolean isTarget = yesNo("Is this participant the target ?");

    cc.setInitiator(false);

    Object o = new Object();
    ParticipantListener listener = new ParticipantListener(cc, o);
    long startTime = System.currentTimeMillis();
    TunnelParticipant tp = null;
    try {
      // Hold the monitor from the request on, so that the response
      // cannot be signalled before this thread waits for it
      synchronized (o) {
	tp = new TunnelParticipant(user, listener, appName, key, isTarget);
	cc.setTunnel(tp);
	cc.setChannelNumber(tp.getChannelNumber());
	// Releases the monitor and blocks until ParticipantListener.joinResponse notifies it.
	o.wait();
      }
      return tp;
    }
    catch (Exception e) {
      // Any failure, including an interrupted wait, is logged and the method falls through to
      // return null.
      plog.log(Level.SEVERE, "FATAL", e);
    }
    finally {
      // Runs on every path. The time measured covers the constructor and the whole wait for the
      // join response.
      long endTime = System.currentTimeMillis();
      logTiming(startTime, endTime, "new TunnelParticipant call:");
    }
    return null;
  }

  public void doParticipantOptionsMenu(TunnelParticipant tp) {
    boolean exiting = false;
    // The channel number is read once and shown in every redraw of this menu.
    int cn = tp.getChannelNumber();

    while (!exiting) {
      clrscn();
      System.out.println(TITLE);
      System.out.println("Participant Options Menu - Channel: " + cn + "\n");
      System.out.print(PARTICIPANT_OPTIONS_MENU);
      
      int selection = getInt(QUES, 0);
      
      // Timing starts right after the menu choice, so each case's figure covers its API call plus
      // the few steps before endTime.
      long startTime = System.currentTimeMillis();
      long endTime;
      try {
	switch(selection) {

	case 1:
	  {
	    String appName = tp.getApplicationName();
	    endTime = System.currentTimeMillis();
	    System.out.println("Application name: " + appName);
	    logTiming(startTime, endTime, "getApplicationName call:");
	    getString(" - OK");
	  }
	break;
	
	case 2:
	  {
	    String ui = tp.getUniqueHostIdentifier();
	    endTime = System.currentTimeMillis();
	    System.out.println("Unique host identifier: " + ui);
	    logTiming(startTime, endTime, "getUniqueHostIdentifier call:");
	    getString(" - OK");
	  }
	break;
	
	case 3:
	  {
	    boolean initiator = tp.isInitiator();
	    endTime = System.currentTimeMillis();
	    System.out.println("Is initiator: " + initiator);
	    logTiming(startTime, endTime, "isInitiator call:");
	    getString(" - OK");
	  }
	break;
	
	case 4:
	  {
	    boolean target = tp.isTarget();
	    endTime = System.currentTimeMillis();
	    System.out.println("Is target: " + target);
	    logTiming(startTime, endTime, "isTarget call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 5:
	  {
	    byte cs = tp.getConnectionStatus();
	    endTime = System.currentTimeMillis();
	    System.out.println("Connection status: " + cs);
	    logTiming(startTime, endTime, "getConnectionStatus call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 6:
	  {
	    byte cs = tp.getConferenceStatus();
	    endTime = System.currentTimeMillis();
	    System.out.print("Conference status: " + cs);
	    logTiming(startTime, endTime, "getConferenceStatus call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 7:
	  {
	    int id = tp.getConferenceID();
	    endTime = System.currentTimeMillis();
	    System.out.print("Conference id: " + id);
	    logTiming(startTime, endTime, "getConferenceID call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 8:
	  {
	    Conference c =  tp.getConference(false);
	    endTime = System.currentTimeMillis();
	    System.out.print(c.toString());
	    logTiming(startTime, endTime, "getConference(false) call:");
	    getString(" - OK");
	  }
	break;
	
	case 9:
	  {
	    Conference c = tp.getConference(true);
	    endTime = System.currentTimeMillis();
	    System.out.print(c.toString());
	    logTiming(startTime, endTime, "getConference(true) call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 10:
	  {
	    int id = tp.getParticipantID();
	    endTime = System.currentTimeMillis();
	    System.out.print("Participant id: " + id);
	    logTiming(startTime, endTime, "getParticipantID call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 11:
	  {
	    Participant p = tp.getParticipant(true);	    
	    endTime = System.currentTimeMillis();
	    System.out.print(p.toString());
	    logTiming(startTime, endTime, "getParticipant call:");
	    getString(" - OK");
	  }
	break;
	
	case 12:
	  {
	    // If the library reports this departure with me set, ParticipantListener marks the channel
	    // inactive.
	    tp.leaveConference();
	    endTime = System.currentTimeMillis();
	    logTiming(startTime, endTime, "leaveConference call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 13:
	  doSendMessages(tp);
	break;
	
	case 14:
	  // Opening or switching channels runs a new option menu nested inside this one, because these
	  // menus loop until the program exits.
	  selectChannelOperation(tp);
	break;
	
	case 15:
	  System.exit(1);
	break;
	
	default:
	  break;
	}
      }
      catch (Exception e) {
	// Any API failure is printed and the menu is redrawn. This covers a null Conference or
	// Participant being dereferenced in cases 8, 9 and 11.
	e.printStackTrace();
      }
    }
  }
  
  
  public void doSearchMenu(TunnelUser tu) {
    clrscn();
    System.out.println("Search for a system\n");
    // Empty input comes back as null, which lists every registration. Anything else is a single
    // lookup.
    String s = getString("System name or SRS ID (empty lists all)");
    try {
      long startTime = System.currentTimeMillis();
      SrsRegistrationStore rs = new SrsRegistrationStore();
      List found = new ArrayList();
      if (s == null) {
	found.addAll(rs.listRegistrations());
      }
      else {
	// The input is tried as a name first, and as an SRS ID only when no name matches. At most one
	// system is listed.
	SrsRegistrationInfo ri = rs.getRegInfoByName(s);
	if (ri == null) {
	  ri = rs.getRegInfoBySrsId(s);
	}
	if (ri != null) {
	  found.add(ri);
	}
      }
      long endTime = System.currentTimeMillis();
      logTiming(startTime, endTime, "search call:");
      System.out.println("Systems found: " + found.size());
      Iterator i = found.iterator();
      while (i.hasNext()) {
	SrsRegistrationInfo ri = (SrsRegistrationInfo)i.next();
	System.out.println("name: " + ri.getName() + ", srsID: " + ri.getSrsId() +
			   ", type: " + ri.getType() + ", status: " + ri.getStatus() +
			   ", parent: " + ri.getParentSrsId());
      }
    }
    catch (Exception e) {
      // Failures, including from building the store, are reported by message only, and the OK
      // prompt still follows.
      System.out.println("Search failed: " + e.getMessage());
    }
    getString(" - OK");
  }
  
  public void displayUser(TunnelUser tu) {
    System.out.println(" Login ID: " + tu.getLogin());
    System.out.println("Full Name: " + tu.getFullName());
    System.out.println(" UserInfo: " +  tu.getUserInfo());
    getString(" - OK");
  }
  
  /**
   * Mirrors createParticipantAndChannel: it insists on a description, registers and foregrounds
   * the context, then creates the initiator.
   */
  public TunnelInitiator createInitiatorAndChannel(TunnelUser user) {
    boolean ok = false;
    String desc = "";
    while (!ok) {
      desc = getString("Channel description");
      ok = ((desc != null) && (desc.length() != 0));
    }
    ChannelContext cc = new ChannelContext(desc);
    channels.add(cc);
    cc.setForeground(true);
    currentChannel = cc;
    return doCreateInitiator(user, cc);
  }

  public TunnelInitiator doCreateInitiator(TunnelUser user, 
					   ChannelContext cc) {
    boolean ok = false;
    String appName = "";
    String confDesc = "";
    // Both the application name and the conference description must be non-empty. Each prompt
    // repeats until one is typed.
    while (!ok) {
      appName = getString("Conference application name");
      ok = ((appName != null) && (appName.length() != 0));
    }
    ok = false;
    while (!ok) {
      confDesc = getString("Conference description");
      ok = ((confDesc != null) && (confDesc.length() != 0));
    }
    boolean isTarget = yesNo("Is the initiator the target ?");

    cc.setInitiator(true);

    Object o = new Object();
    InitiatorListener listener = new InitiatorListener(cc, o);
    long startTime = System.currentTimeMillis();
    TunnelInitiator ti = null;
    try {
      // Hold the monitor from the request on, so that the creation
      // cannot be signalled before this thread waits for it
      synchronized (o) {
	ti = new TunnelInitiator(user, listener, appName, confDesc, isTarget);
	cc.setTunnel(ti);
	cc.setChannelNumber(ti.getChannelNumber());
	// Blocks until InitiatorListener signals from conferenceCreated or
	// conferenceCannotBePersisted.
	o.wait();
      }
      return ti;
    }
    catch (Exception e) {
      plog.log(Level.SEVERE, "FATAL", e);
    }
    finally {
      // The time logged spans construction and the wait for the creation callback, on success and
      // on failure.
      long endTime = System.currentTimeMillis();
      logTiming(startTime, endTime, "new TunnelInitiator call:");
    }
    return null;
  }

  /**
   * Handles one queued join request per pass. It returns when the queue is empty or the user picks
   * 0. The listener is cast to InitiatorListener, which holds because doCreateInitiator always
   * registers one.
   */
  public void doJoinerApprovals(TunnelInitiator ti) throws Exception {
    while (true) {
      clrscn();
      System.out.println(TITLE);
      System.out.println("Joiner Approval Menu\n");
      System.out.println("Joiner Requests:\n");

      TunnelListenerIF listener = ti.getListener();
      Vector v = ((InitiatorListener)listener).getJoinerRequests();
      if (v.size() == 0) {
	System.out.println("No joiners waiting for approval");
	getString(" - OK");
	return;
      }
      System.out.println("0 - don't approve any joiners");
      // Requests are numbered from 1 in queue order, so choice n maps to vector index n - 1.
      int number = 1;
      Iterator i = v.iterator();
      while (i.hasNext()) {
	JoinRequest jr = (JoinRequest)i.next();
	System.out.println("" + number++ + " - " + "name: " + 
			   jr.getUserLogin() + ", unique id: " +
			   jr.getJoinersUniqueHostIdentifier() +
			   ", invitekey: " + jr.getInvitationKey());
      }
      System.out.println();
      int selection = getInt(QUES, 0);
      if (selection == 0) {
	return;
      }
      // A number outside 1..size makes elementAt throw. The exception leaves this method and is
      // printed by the options menu's catch.
      JoinRequest jr = (JoinRequest)v.elementAt(selection - 1);

      // Approval is preset, so a choice other than 1 to 4 in the menu below still approves.
      int response = SharedValues.JOIN_APPROVED;

      // Show joiner approval menu
      System.out.println(JOIN_APPROVAL_MENU);
      
      // Enter defaults to 1, approve.
      selection = getInt(QUES, 1);
      
      switch(selection) {

      case 1:
	response = SharedValues.JOIN_APPROVED;
	break;
	
      case 2:
	response = SharedValues.JOIN_DENIED_NOREASON;
	break;
	
      case 3:
	response = SharedValues.JOIN_DENIED_WRONGUSER;
	break;
	
      case 4:
	response = SharedValues.JOIN_DENIED_USER_UNNEEDED;
	break;
	
      default:
	break;
      }
      long startTime = System.currentTimeMillis();
      ti.approveJoin(jr, response);
      long endTime = System.currentTimeMillis();
      logTiming(startTime, endTime, "approveJoin call:");

      // The request is removed only after approveJoin returns. If it throws, the request stays
      // queued for the next visit.
      v.removeElement(jr);
      
    }
  }
  
  public void doInitiatorOptionsMenu(TunnelInitiator ti) {
    boolean exiting = false;
    int cn = ti.getChannelNumber();

    while (!exiting) {
      clrscn();
      System.out.println(TITLE);
      System.out.println("Initiator Options Menu - Channel: " + cn + "\n");
      System.out.print(INITIATOR_OPTIONS_MENU);
      
      int selection = getInt(QUES, 0);
      
      long startTime = System.currentTimeMillis();
      long endTime;
      try {
	switch(selection) {

	case 1:
	  {
	    String appName = ti.getApplicationName();
	    endTime = System.currentTimeMillis();
	    System.out.print("Application name: " + appName);
	    logTiming(startTime, endTime, "getApplicationName call:");
	    getString(" - OK");
	  }
	break;
	
	case 2:
	  {
	    String ui = ti.getUniqueHostIdentifier();
	    endTime = System.currentTimeMillis();
	    System.out.print("Unique host identifier: " + ui);
	    logTiming(startTime, endTime, "getUniqueHostIdentifier call:");
	    getString(" - OK");
	  }
	break;
	
	case 3:
	  {
	    boolean initiator = ti.isInitiator();
	    endTime = System.currentTimeMillis();
	    System.out.print("Is initiator: " + initiator);
	    logTiming(startTime, endTime, "isInitiator call:");
	    getString(" - OK");
	  }
	break;
	
	case 4:
	  {
	    boolean target = ti.isTarget();
	    endTime = System.currentTimeMillis();
	    System.out.print("Is target: " + target);
	    logTiming(startTime, endTime, "isTarget call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 5:
	  {
	    byte cs = ti.getConnectionStatus();
	    endTime = System.currentTimeMillis();
	    System.out.print("Connection status: " + cs);
	    logTiming(startTime, endTime, "getConnectionStatus call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 6:
	  {
	    byte cs = ti.getConferenceStatus();
	    endTime = System.currentTimeMillis();
	    System.out.print("Conference status: " + cs);
	    logTiming(startTime, endTime, "getConferenceStatus call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 7:
	  {
	    int id = ti.getConferenceID();
	    endTime = System.currentTimeMillis();
	    System.out.print("Conference id: " + id);
	    logTiming(startTime, endTime, "getConferenceID call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 8:
	  {
	    Conference c =  ti.getConference(false);
	    endTime = System.currentTimeMillis();
	    System.out.print(c.toString());
	    logTiming(startTime, endTime, "getConference(false) call:");
	    getString(" - OK");
	  }
	break;
	
	case 9:
	  {
	    Conference c = ti.getConference(true);
	    endTime = System.currentTimeMillis();
	    System.out.print(c.toString());
	    logTiming(startTime, endTime, "getConference(true) call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 10:
	  {
	    int id = ti.getParticipantID();
	    endTime = System.currentTimeMillis();
	    System.out.print("Participant id: " + id);
	    logTiming(startTime, endTime, "getParticipantID call:");
	    getString(" - OK"); 
	  }
	break;
	
	case 11:
	  {
	    Participant p = ti.getParticipant(true);	    
	    endTime = System.currentTimeMillis();
	    System.out.print(p.toString());
	    logTiming(startTime, endTime, "getParticipant call:");
	    getString(" - OK");
	  }
	break;
	
	case 12:
	  {
	    // Defaults to 300 seconds. startTime is reset after the prompt so the typing time is not
	    // counted.
	    int ttl = getInt("Key token time to live in seconds", 300);
	    startTime = System.currentTimeMillis();
	    String token = ti.createInvitationKey(ttl);
	    endTime = System.currentTimeMillis();
	    System.out.print("Key is: " + token);
	    logTiming(startTime, endTime, "createInvitationKey call:");
	    getString(" - OK");
	  }
	break;
	
	case 13:
	  doJoinerApprovals(ti);
	break;
	
	case 14:
	  {
	    String s = getString("Enter string to log");
	    startTime = System.currentTimeMillis();
	    ti.logMessage(s);
	    endTime = System.currentTimeMillis();
	    logTiming(startTime, endTime, "logMessage call:");
	  }
	break;
	
	case 15:
	  doSendMessages(ti);
	break;
	
	case 16:
	  {
	    String srsID = getString("srsID of the IM target");
	    // Empty input at any of these three prompts gives null and abandons the request. The break
	    // leaves the switch.
	    if (srsID == null) {
	      break;
	    }

	    String packageName = 
	      getString("Application package name");
	    if (packageName == null) {
	      break;
	    }

	    String applicationArgsString = getString("Application args");
	    if (applicationArgsString == null) {
	      break;
	    }

	    startTime = System.currentTimeMillis();
	    ti.startApplication(srsID, packageName, applicationArgsString);
	    endTime = System.currentTimeMillis();
	    logTiming(startTime, endTime, "startApplication call:");
	  }
	break;
	
	case 17:
	  {
	    // The initiator is left out of the list. A -1 from a failed conference read matches no
	    // participant, so nobody is terminated.
	    selection = selectParticipant(ti, false);
	    // The conference is read again here, and the chosen ID is matched against its full
	    // participant list.
	    Conference conf = ti.getConference(false);
	    List list = conf.getParticipantList();
	    Iterator i = list.iterator();

	    while (i.hasNext()) {
	      Participant part = (Participant)i.next();
	      if (part.getParticipantID() == selection) {
		startTime = System.currentTimeMillis();
		ti.terminateParticipant(part);
		endTime = System.currentTimeMillis();
		logTiming(startTime, endTime, "terminateParticipant call:");
		// This break leaves only the while loop, after the first participant with that ID is
		// terminated.
		break;
	      }
	    }
	  }
	break;
	
	case 18:
	  ti.terminateConference("Initiator requested termination.");
	endTime = System.currentTimeMillis();
	logTiming(startTime, endTime, "terminateConference call:");
	break;
	
	case 19:
	  selectChannelOperation(ti);
	break;
	
	case 20:
	  System.exit(1);
	break;
	
	default:
	  break;
	}
      }
      catch (Exception e) {
	e.printStackTrace();
      }
    }
  }
  
  // Returns the chosen participant id, or -1 if the conference could not be read
  public int selectParticipant(Tunnel tunnel, boolean includeInitiator) {
    // Lists participants other than the caller itself, then returns whatever number is typed. The
    // number is not checked against the list, and pressing Enter gives 1.
    System.out.println("\nSelect a Participant\n");
    Conference c = null;
    Participant me = null;
    try {
      c = tunnel.getConference(false);
      me = tunnel.getParticipant(false);
    }
    catch (Exception e) {
      e.printStackTrace();
      return -1;
    }

    List l = c.getParticipantList(includeInitiator, true);

    Iterator i = l.iterator();
    while (i.hasNext()) {
      Participant p = (Participant)i.next();
      // The caller's own entry is skipped, found by equals against the Participant the tunnel
      // returned for itself.
      if (p.equals(me)) {
	continue;
      }
      short num = p.getParticipantID();
      String userLogin = p.getUserLogin();
      System.out.println("\t" + num + " - " + userLogin);
    }
    return getInt("Which", 1);
  }

  /**
   * Each pass builds at most one message in the switch and sends it after the switch. Choices 0,
   * 10 and 11 leave tm null, so nothing is sent for them.
   */
  public void doSendMessages(Tunnel tunnel) {
    boolean done = false;

    while (!done) {
      clrscn();
      System.out.println(TITLE);
      System.out.print(SEND_MESSAGE_MENU);
      
      int selection = getInt(QUES, 0);
      
      TunnelMessage tm = null;
      // The sender's participant ID is re-read on every pass, before the choice is acted on.
      int pn = tunnel.getParticipantID();
      try {
	switch(selection) {
	  
	case 0:
	  tm = null;
	  break;
	  
	case 1:
	  tm = genTunnelMsg(pn, SMALL_MSG_SIZE, TunnelMessageHeader.DEST_ALL);
	  break;
	  
	case 2:
	  tm = genTunnelMsg(pn, MEDIUM_MSG_SIZE, TunnelMessageHeader.DEST_ALL);
	  break;
	  
	case 3:
	  tm = genTunnelMsg(pn, LARGE_MSG_SIZE, TunnelMessageHeader.DEST_ALL);
	  break;
	  
	case 4:
	  tm = genTunnelMsg(pn, JUMBO_MSG_SIZE, TunnelMessageHeader.DEST_ALL);
	  break;
	  
	case 5:
	  {
	    // The initiator is included as a possible target. The number typed becomes the destination
	    // in the header.
	    int pNumber = selectParticipant(tunnel, true);
	    tm = genTunnelMsg(pn, SMALL_MSG_SIZE, pNumber);
	  }
	break;
	
	case 6:
	  {
	    int pNumber = selectParticipant(tunnel, true);
	    tm = genTunnelMsg(pn, MEDIUM_MSG_SIZE, pNumber);
	  }
	break;
	
	case 7:
	  {
	    int pNumber = selectParticipant(tunnel, true);
	    tm = genTunnelMsg(pn, LARGE_MSG_SIZE, pNumber);
	  }
	break;
	
	case 8:
	  {
	    int pNumber = selectParticipant(tunnel, true);
	    tm = genTunnelMsg(pn, JUMBO_MSG_SIZE, pNumber);
	  }
	break;
	
	case 9: {
	    String s = getString("Enter the message content");
	    // Unlike genTunnelMsg, this header carries FLAGS_LOG and is addressed to all participants.
	    TunnelMessageHeader tmh = 
	      new TunnelMessageHeader((short)pn, 
				      TunnelMessageHeader.DEST_ALL,
				      TunnelMessageHeader.MESSAGETYPE_APP,
				      TunnelMessageHeader.FLAGS_LOG);
	    tm = new TunnelMessage(tmh);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    try {
	      // writeUTF writes a 2-byte length and then modified UTF-8, so "hi" yields 4 bytes and an
	      // empty or null entry yields 2. Text over 65535 encoded bytes throws, which the inner
	      // catch logs, and the content is then taken from the empty stream.
	      dos.writeUTF(s == null ? "" : s);
	      dos.flush();
	    }
	    catch (Exception e) {
	      plog.log(Level.SEVERE, "FATAL", e);
	    }
	    tm.setContentFromStream(baos);
	}
	break;
	
	case 10:
	  {
	    int size = getInt("What size message", 1000);
	    // The size typed defaults to 1000. The result is printed as a round-trip time in
	    // milliseconds.
	    long time = tunnel.getMessageTransitTime(size);
	    System.out.println("Round trip message time (ms): " + time);
	    getString("- OK");
	  }
	break;

	case 11:
	  done = true;
	break;
	
	default:
	  break;
	}
      }
      catch (Exception e) {
	e.printStackTrace();
      }
      // Send failures are printed and the send menu is shown again.
      if (tm != null) {
	try {
	  long startTime = System.currentTimeMillis();
	  tunnel.sendMessage(tm);
	  long endTime = System.currentTimeMillis();
	  tm = null;
	  logTiming(startTime, endTime, "sendMessage call:");
	}
	catch (Exception e) {
	  e.printStackTrace();
	}
      }
    }
  }

  /**
   * Prints every channel with its flags and returns the channel number typed, not a list index.
   * Returns -1 without prompting when there are no channels.
   */
  public int selectAChannel() {
    System.out.println("\nSelect a Channel\n");
    String s = "";
    int numberOfChannels = channels.size();

    if (numberOfChannels == 0) {
      System.out.println("No channels available");
      yesNo("- OK");
      return -1;
    }

    for (int i=0; i<numberOfChannels; i++) {
      ChannelContext cc = (ChannelContext)channels.get(i);
      s  = "ch: " + cc.getChannelNumber() + " desc: " + cc.getDescription() +
	" fg: " + cc.isForeground() + " initiator: " + cc.isInitiator() +
	" active: " + cc.isChannelActive();

      System.out.println(s);
    }
    // Enter gives 1. The caller matches this against getChannelNumber.
    return getInt("Which channel(ch)", 1);
  }

  public void selectChannelOperation(Tunnel tunnel) {
    boolean done = false;
    // New channels are created for the same user that owns the current tunnel.
    TunnelUser tu = tunnel.getTunnelUser();

    while (!done) {
      clrscn();
      System.out.println(TITLE);
      System.out.print(CHANNEL_MENU);

      int selection = getInt(QUES, 0);
      switch(selection) {
      case 1: {
	// The old current channel is taken out of the foreground before the new one becomes current.
	if (currentChannel != null) {
	  currentChannel.setForeground(false);
	}
	TunnelInitiator ti = createInitiatorAndChannel(tu);
	if (ti != null) {
	  doInitiatorOptionsMenu(ti);
	}
      }
      break;
      case 2: {
	if (currentChannel != null) {
	  currentChannel.setForeground(false);
	}
	TunnelParticipant tp = createParticipantAndChannel(tu);  
	if (tp != null) {
	  doParticipantOptionsMenu(tp);
	}
      }
      break;
      case 3: {
	int ch = selectAChannel();
	ChannelContext cc = null;
	// Scans all channels, so if two share a number the last one wins. An unmatched number leaves
	// cc null and the menu is redrawn.
	for (int i = 0; i < channels.size(); i++) {
	  if (((ChannelContext)channels.get(i)).getChannelNumber() == ch) {
	    cc = (ChannelContext)channels.get(i);
	  }
	}
	if (cc == null) {
	  break;
	}
	// Choosing the current channel returns to the menu that called this one.
	if (cc.equals(currentChannel)) {
	  return;
	}
	if (currentChannel != null) {
	  currentChannel.setForeground(false);
	}
	cc.setForeground(true);
	currentChannel = cc;
	// Called only after the chosen channel has been made foreground and current.
	cc.spewMessages();
	Tunnel t = cc.getTunnel();
	// The cast follows the initiator flag set in doCreateInitiator and doCreateParticipant, which
	// matches the tunnel type each one stored.
	if (cc.isInitiator()) {
	  doInitiatorOptionsMenu((TunnelInitiator)t);
	}
	else {
	  doParticipantOptionsMenu((TunnelParticipant)t);
	}
      }
      break;
      default:
	break;
      }
    }
  }

  private void clrscn() {
    System.out.println(CLRSCN);
  }
  
  /**
   * The content is size bytes cycling 0..255. For size 300 that is bytes 0 to 255 followed by 0 to
   * 43. The destination is narrowed to short for the header.
   */
  public TunnelMessage genTunnelMsg(int participantNumber, int size, int dest) {
    TunnelMessageHeader tmh = 
      new TunnelMessageHeader((short)dest, TunnelMessageHeader.MESSAGETYPE_APP);
    
    byte[] content = new byte[size];
    for (int i=0 ; i<size; i++) {
      content[i] = (byte)(i%256);
    }
    TunnelMessage tm = new TunnelMessage(tmh, content);
    return tm;
  }
  
  /**
   * Prints a blank line, then logs the elapsed milliseconds at FINER, so the figure appears only
   * when plog is at FINER or lower.
   */
  public void logTiming(long startTime, long endTime, String msg) {
    System.out.println();
    plog.log(Level.FINER, msg + " " + (endTime - startTime) + "ms");
  }
  
  /**
   * Choices 1 to 5 set plog from SEVERE down to FINER. Enter means 3, INFO. Any other number
   * leaves the level unchanged.
   */
  public void setProgramLoggingLevel() {
    clrscn();
    System.out.println("Program Logging Level Menu\n");
    System.out.print(LOGGING_LEVEL_MENU);
    
    int selection = getInt(QUES, 3);
    
    switch(selection) {
    case 1:
      plog.setLevel(Level.SEVERE);
      break;
    case 2:
      plog.setLevel(Level.WARNING);
      break;
    case 3:
      plog.setLevel(Level.INFO);
      break;
    case 4:
      plog.setLevel(Level.FINE);
      break;
    case 5:
      plog.setLevel(Level.FINER);
      break;
    default:
      break;
    }
  }
  
  /**
   * Same mapping as setProgramLoggingLevel, applied to the client package logger.
   */
  public void setClientLoggingLevel() {
    clrscn();
    System.out.println("Client Logging Level Menu\n");
    System.out.print(LOGGING_LEVEL_MENU);
    
    int selection = getInt(QUES, 3);
    
    switch(selection) {
    case 1:
      clog.setLevel(Level.SEVERE);
      break;
    case 2:
      clog.setLevel(Level.WARNING);
      break;
    case 3:
      clog.setLevel(Level.INFO);
      break;
    case 4:
      clog.setLevel(Level.FINE);
      break;
    case 5:
      clog.setLevel(Level.FINER);
      break;
    default:
      break;
    }
  }
  
  /**
   * Same mapping again, applied to the util package logger.
   */
  public void setUtilLoggingLevel() {
    clrscn();
    System.out.println("Util Logging Level Menu\n");
    System.out.print(LOGGING_LEVEL_MENU);
    
    int selection = getInt(QUES, 3);
    
    switch(selection) {
    case 1:
      ulog.setLevel(Level.SEVERE);
      break;
    case 2:
      ulog.setLevel(Level.WARNING);
      break;
    case 3:
      ulog.setLevel(Level.INFO);
      break;
    case 4:
      ulog.setLevel(Level.FINE);
      break;
    case 5:
      ulog.setLevel(Level.FINER);
      break;
    default:
      break;
    }
  }
  
  // Reads input from the keyboard
  private static BufferedReader br = new BufferedReader(
			 new InputStreamReader(System.in));

  /**
   * At end of input the program exits with status 0. An IOException is printed, and the string
   * "null" is returned as a marker.
   */
  private String readLine() {
    try {
      String line = br.readLine();
      if (line == null) {
	// End of input: nothing more will be typed
	System.exit(0);
      }
      return line;
    } 
    catch (IOException e) {
      e.printStackTrace();
      // getString maps this marker to null, getInt maps it to 0, and yesNo treats it as no.
      return "null";
    } 
  }

  /**
   * Returns null for empty input or the literal text "null". Any other line is returned unchanged,
   * surrounding spaces included.
   */
  public String getString(String prompt) {
    System.out.print(prompt + ": ");
    String line = readLine();
    if (line.length() > 0) {
      if (!line.equals("null")) {
	return line;
      }
    }
    return null;
  }

  /**
   * Empty input returns the default val. A number returns that number. The marker "null" or
   * non-numeric text returns 0, so "", "12" and "abc" with val 4 give 4, 12 and 0.
   */
  public int getInt(String prompt, int val) {
    System.out.print(prompt + " [" + val + "]: ");
    String line = readLine();
    if (line.length() > 0) {
      if (line.equals("null")) {
	return 0;
      }
      try {
	return (new Integer(line)).intValue();
      }
      catch(NumberFormatException nfe) {
      }
    }
    else {
      return val;
    }
    System.out.println();
    // Reached only after a NumberFormatException. Printing a newline and returning 0 usually lands
    // on a menu's default case.
    return 0;
  }

  /**
   * True for "1" or anything starting with y in any case, such as "Yes". Empty input and all other
   * text give false, so Enter means no.
   */
  public boolean yesNo(String prompt) {
    boolean val = false;

    System.out.print(prompt);
    String line = readLine();
    line = line.toLowerCase();
    if (line.length() > 0) {
      if (line.equals("1") ||
	  line.startsWith("y")) {
	val = true;
      }
    }
    return val;
  }
  
  public static void main(String[] args) {

    // Top level log level
    plog.setLevel(Level.INFO);
    
    // Client code log level
    clog.setLevel(Level.WARNING);
    
    // Util code log level
    ulog.setLevel(Level.WARNING);
    
    // All menu state, meaning the channel list and the current channel, lives in this one
    // instance.
    TSClient client = new TSClient();
    
    // Returns only after a user has authenticated. Quitting inside the menu exits the program
    // instead.
    TunnelUser tu = client.doMainMenu();
    
    // doAPIMenu never returns normally, so the program ends through System.exit or end of input.
    client.doAPIMenu(tu);
  }
  
  /*
   * State maintained on a per-channel basis
   */

  // All channels (peer conferences)
  ArrayList channels = new ArrayList();
  /**
   * The channel shown in the foreground. It is null until the first channel is created, and the
   * channel menu changes it.
   */
  ChannelContext currentChannel;
}
