/*
 * Keeps a high-score list in a record store and shows two forms, one for typing a name for a new
 * score and one listing the scores. The constructor opens or creates the named store and builds
 * both forms with this object as their command listener. A caller hands the score to showfrmAdd,
 * which holds it in pkt until Add is chosen; commandAction then writes it through addScore and, on
 * success, shows the list. getScores enumerates records ordered by compare, highest first, and
 * getScorePart renders them and trims the store. Close returns to the earlier screen and closes
 * the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves both as the comparator for its own record enumeration and as the listener for both forms.
 */
public class Scores implements RecordComparator, CommandListener
{
    /*===========================*
     * Variablen                 *
     *===========================*/
    
    MIDlet anw      = null;                   //Das MIDlet, welches diese Klasse verwendet
    /**
     * Shown again whenever Close is chosen on either form.
     */
    Displayable grd = null;                   //Das Displayable, zu dem beim Schliessen zurueckgekehrt wird
    
    //Der RecordStore:
    
    private RecordStore recordStore = null;
    /**
     * Set true only by a successful open; addScore refuses to write while it is false.
     */
    boolean opened = false;
    
    //Zwei Forms (Anzeigebildschirme):
    
    Form frmAdd = null;    //Neuer Eintrag
    Form frmHS  = null;    //Highscore
    
    //Textfeld um den Namen einzugeben:
    
    TextField si_player = null;
    
    //Text der eine Highscore anzeigt:
    
    StringItem si_scores = null;
    StringItem si_info = null;
    
    //Kommandos (Schliessen, Hinzufuegen):
    
    Command cclose = null;
    Command cadd = null;
    
    /**
     * Set by showfrmAdd and read by the Add command, so showfrmAdd must run before Add can store
     * the right score.
     */
    int pkt = 0;	                  // Enthält während der Laufzeit die erreichte Punktezahl des spielers
    
    /*===========================*
     * Methoden                  *
     *===========================*/
    
    /*-------------------------------------*
     * 1.) Sortierung des Highscores       *
     *-------------------------------------*/
    
    public int compare(byte[] rec1, byte[] rec2)
    {
	
	//Höchste zuerst
	ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
	DataInputStream dis1 = new DataInputStream(bais1);
	
	//Punktzahl des ersten Datensatzes
	
	ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
	DataInputStream dis2 = new DataInputStream(bais2);
	
	//Punktzahl des zweiten Datensatzes
	
	int pkt1 = 0;
	int pkt2 = 0;
	
	try
	    {
		// Only the leading int of each record is read; the name stored after it plays no part in
		// the order.
		pkt1 = dis1.readInt();
		pkt2 = dis2.readInt();
	    }
	catch (EOFException eofe)
	    {
		// A record too short for an int leaves its score at 0 here, and clearing opened makes
		// every later addScore return false.
		opened = false;
	    }
	catch (IOException ioe)
	    {  
		opened = false;
	    }
	
	// Higher scores sort first, for example 500 against 300 returns -1, so 500 comes before 300.
	if (pkt1 > pkt2)
	    {
		return -1;
	    }
	else if (pkt1 < pkt2)
	    {
		return 1;
	    }
	else
	    {
		return 0;
	    }
    }
    
    /*-------------------------------------*
     * 2.) Konstruktor der Klasse          *
     *-------------------------------------*/
    
    public Scores(String name, MIDlet m, Displayable vorDis)
    {
	anw = m;
	grd = vorDis;
	
	//RecordStore anlegen oder laden:
	
	try
	    {
		boolean createIfNecessary = true;
		// With true, a store of this name is created when none exists instead of the open failing.
		recordStore = RecordStore.openRecordStore(name, createIfNecessary);
		opened = true;
	    }
	catch (RecordStoreException rse)
	    {
		opened = false;
	    }
	
	//Display erstellen:
	
	cadd   = new Command("Add",  Command.SCREEN,2);
	cclose = new Command("Close",Command.SCREEN,2);
	
	si_info = new StringItem("", "Motris by Kim Example \nDownload: http://www.puzzlehub.example\n");
	
	frmHS = new Form("Highscores");
	si_scores = new StringItem("","");
	frmHS.append(si_info);
	frmHS.append(si_scores);
	frmHS.addCommand(cclose);
	
	frmHS.setCommandListener(this);
	
	/*
	 * ***************************************
	 * Eintrag hinzufügen
	 * ***************************************
	 */
	
	frmAdd = new Form("New Highscore");
	// The name is capped at 10 characters of any kind.
	si_player = new TextField("Name", "", 10, TextField.ANY);
	frmAdd.append(si_player);
	frmAdd.addCommand(cadd);
	frmAdd.addCommand(cclose);
	frmAdd.setCommandListener(this);
	
    } /*Ende Konstruktor*/
    
    /*-------------------------------------*
     * 3.) Kommandobehandlung (Menue)      *
     *-------------------------------------*/
    
    public void commandAction(Command c, Displayable d)
     {
       
       //Immer Schliessen:
       if (c == cclose)
         {
           // The earlier screen is restored first, and any failure while closing the store is
           // ignored.
           Display.getDisplay(anw).setCurrent(grd);
           // Each menu command opens the store in a new Scores, so it is closed here again.
           try
             {
               recordStore.closeRecordStore();
             }
           catch (Exception e)
             {
               // Not opened
             }
         }
       //Nur Add
       if (c == cadd)
         {
           // Uses the score held in pkt; if writing fails the add form stays on screen.
           if (addScore(pkt, si_player.getString()))
             {
               this.showfrmHS();
             }
         }
     }
    
    /*-------------------------------------*
     * 8.) Bildschirmanzeigen              *
     *-------------------------------------*/
    
    public void showfrmHS()
    {
	// The text is rebuilt on each showing, so a just-added score appears.
	si_scores.setText(getScores());
	Display.getDisplay(anw).setCurrent(frmHS);
    }
    
    public void showfrmAdd(int iPKT)
    {
	pkt = iPKT;
	Display.getDisplay(anw).setCurrent(frmAdd);
    }
    
    /*-------------------------------------*
     * 7.) Highscoreeintrag hinzufügen     *
     *-------------------------------------*/
   
    public boolean addScore(int score, String playerName)
  {
    if (!opened)
    {
      return false;
    }
    
    boolean ok            = true;
    
    //Konvertierung in ein byte-array
    
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream      dos  = new DataOutputStream(baos);
    
    try
      {
	// Record layout is a 4-byte int score followed by the UTF name; compare and getScorePart read
	// it back in that order.
	dos.writeInt(score);
	dos.writeUTF(playerName);
      }
    catch (IOException ioe)
      {
	return false;
      }
    
    byte[] recordByteData = baos.toByteArray();
    
    try
      {
	// The record is appended unsorted; order is applied only when records are enumerated.
	recordStore.addRecord(recordByteData, 0, recordByteData.length);
      }
    catch (RecordStoreException rse)
      {
	ok = false;
      }
    return ok;
  }
    
    /*-------------------------------------*
     * 5.) Einträge einer Enumeration      *
     * auslesen                            *
     *-------------------------------------*/
    
    private String getScorePart(RecordEnumeration rEnum)
    {
	String rv = "";
	int count = 0;
	try
	    {
		while (rEnum.hasNextElement())
		    {
			// count is 1 for the first, highest record in the comparator's order.
			int id = rEnum.nextRecordId();
			count++;
			
			byte[] data = recordStore.getRecord(id);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			try
			    {
				int pkt = dis.readInt();
				String player = dis.readUTF();
				rv = rv + "\n" + pkt + "  " + player;
			    }
			catch (EOFException eofe)
			    {
				// A record that ends early replaces the whole listing with this marker text.
				return "eofe";
			    }
			// From the eleventh record on, each entry is still added to the text and then deleted,
			// so the store keeps at most ten after this pass.
			if (count > 10)
			    {   
				recordStore.deleteRecord(id);
			    }
		    }
		return rv;
	    }
	catch (RecordStoreException rse)
	    {
		return "rse";
	    }
	catch (IOException ioe)
	    {
		return "ioe";
	    }
    }
    
    
    /*-------------------------------------*
     * 6.) Alle 10 Einträge auslesen       *
     *-------------------------------------*/
    
    public String getScores()
    {
	String rv = "Top10:";
	try
	    {
		RecordEnumeration rEnum =
		    recordStore.enumerateRecords(null,this,false);
		rv = rv + "\n" + getScorePart(rEnum);
		// Frees the enumeration once the text is built.
		rEnum.destroy();
	    }
	catch (RecordStoreException rse)
	    {
		// Fehler: nur die Ueberschrift zurueckgeben
	    }
	return rv;
    }
    
  
    
}/*==========================ENDE DER SCORES - KLASSE======================*/
