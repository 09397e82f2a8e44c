/*
 * Runs a falling-block game on a square grid of size by size cells held row-major in field. The
 * constructor sizes the grid, builds the cells, renders a cached background image and starts both
 * the active piece and a thread that calls fall every 300 ms. keyPressed, newgame and that thread
 * all lock the same grid object, so moves, falls and resets never interleave. When a piece cannot
 * drop further, stop writes its cells into field, clears full rows, scores them and copies the
 * preview piece into the active one. paint draws the background and then the moving piece.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MotrisGrid extends Canvas implements CommandListener
{
	/**
	 * Index is row*size+col; typ 0 is empty, 1..8 a colour index into clr, and -1 and -2 mark the
	 * left and right border columns.
	 */
	FElement[] field;
	int size = 0;
	int elcountb,elcounth, elcount;
	/**
	 * cw and ch are the canvas size, gw and gh the grid size in pixels, gx and gy its offset, and
	 * elw and elh one cell.
	 */
	int cw,ch,gw, gh,gx,gy,elw,elh;
	int markedid = 0;
	/**
	 * 0 before init, 1 while playing, 2 after a loss; keys act only at 1, and paint shows info
	 * only at 2.
	 */
	int gsts =0;
	int clr[];
	boolean jump=false;
	int activeplayer = 2;
	boolean alone = true;
	int level=1;
	Image bg;
	FMob actmob;
	FMob nextmob;
	FFalling ft;
	int points=0;
	int border=0;
	Thread fthread;
	String info = "";
	MIDlet anw;
	Display disp;
	Command cend;
	Command cneu;
	Command cp1;
	Command caddHS;
	Command cHS;
	Random rand;
	String testinfo = "Test: ";

	public MotrisGrid(Motris motris)
	{
		anw=motris;
		disp = Display.getDisplay(anw);
		rand = new Random();
		// Index 0 is the empty colour; getzfzahl(clr.length-1) yields 1..8, matching the piece
		// types handled by FMob.
		clr = new int[9];
		clr[0] = 0x000000;
		clr[1] = 0xff0000;
		clr[2] = 0xffff00;
		clr[3] = 0x0000ff;
		clr[4] = 0x00ff00;
		clr[5] = 0xff00ff;
		clr[6] = 0x00ffff;
		clr[7] = 0x888888;
		clr[8] = 0xffffff;

		size = 20;

		// With size 20 this gives 4 border columns on each side, leaving columns 4..15 playable.
		border=size/5;
		boolean inited = lvlInit();
		if(inited)
			gsts = 1;
		field=new FElement[elcount];
		for (int i=0; i<elcount; i++)
		{
			field[i]=new FElement(i,this);
		}
		printBG();

		// nextmob stays null until the first piece reaches the top row, where fall creates it.
		actmob = new FMob(getzfzahl(clr.length-1));
		actmob.start();

		ft = new FFalling(this);

		ft.start();

		setCommandListener(this);
		cp1 = new Command("Pause",Command.SCREEN, 1);
		addCommand(cp1);
		
		
		cneu = new Command("New",Command.SCREEN, 2);
		addCommand(cneu);
		
		caddHS = new Command("Store Highscore",Command.SCREEN, 3);
		addCommand(caddHS);
		
		cHS = new Command("Show Highscore",Command.SCREEN, 3);
		addCommand(cHS);
		
		cend = new Command("End",Command.SCREEN, 4);
		addCommand(cend);
	}
	/**
	 * Resets every cell to empty or border, the score and the background, then spawns a piece and
	 * restarts the thread.
	 */
	protected synchronized void newgame(){
		for (int i=0; i<field.length; i++)
		{
			field[i].reinit();
		}
		points=0;
		printBG();
		actmob = new FMob(getzfzahl(clr.length-1));
		actmob.start();
		ft.restart();
		gsts=1;
	}
	/**
	 * Example: a 240x320 canvas gives gw=gh=235, trimmed to 220 (a multiple of 20); gx=10, gy=50,
	 * and cells are 11 pixels square.
	 */
	protected boolean lvlInit()
	{

		elcountb  =size;
		elcounth  =size;
		elcount = elcountb*elcounth;

		cw=getWidth();
		ch=getHeight();
				
		gw = cw;
		gh = ch;

		if (gw<gh)
		{
			gh = gw-5;
			gw = gw-5;
		}
		else
		{
			gw = gh-5;
			gh = gh-5;
		}
		gw -= gw%elcountb;
		gh -= gh%elcounth;
		gx = (cw-gw)/2;
		gy = (ch-gh)/2;
		elw = gw/elcountb;
		elh = gh/elcounth;
		markedid=25;

		return true;
	}

	public void commandAction(Command c, Displayable s) {
		if(c==cend){
			anw.notifyDestroyed();
		}else if(c==cneu){
			newgame();
			repaint();
		}else if(c==cp1){
			// The same command toggles between pause and resume.
			if(ft.paused)
				ft.endPause();
			else
				ft.beginPause();
			repaint();
		}else if(c==caddHS){
			new Scores("moscore", anw, this).showfrmAdd(points);
		}else if(c==cHS){
			new Scores("moscore", anw, this).showfrmHS();
		}
	}
	protected void paint(Graphics g)
	{
		g.drawImage(bg,0,0,0);
		if(!actmob.arrived)
			actmob.printMob(g);

		if(gsts==2){
			g.setColor(0);
			// Drawn at column 0 of row size-2, inside the left border area.
			g.drawString(info,field[(size-2)*size].x,field[(size-2)*size].y,0);
		}
	}
	protected void lost(){
		gsts = 2;
		ft.halt();
		info = "END";
	}
	/**
	 * Scans rows from the bottom and stops at the first row with no occupied cell. Border cells
	 * are negative, so only empty playable cells stop a row from counting as full. Returns the
	 * number of rows cleared.
	 */
	protected int checkLines(){

		int cdel = 0;
		for(int i=size-1; i>=0; i--){
			boolean dele = true;
			boolean end = false;
			for(int k=0; k<size; k++){
				if(field[i*size+k].typ==0)
					dele = false;
				if(field[i*size+k].typ>0)
					end=true;
			}
			if(!end)
				break;
			if(dele){
				cdel++;
				// Every non-border cell from the end of the full row upward takes the type of the
				// cell one row above; the top row becomes empty. Border types stay, since they are
				// equal in every row.
				for(int j=i*size+size-1; j>=0; j--){

					if(field[j].typ>=0){
						if (j<size)
							field[j].typ=0;
						else
							field[j].typ=field[j-size].typ;
					}
				}
				// check the same row again after shifting down
				i++;
			}
		}
		return cdel;
	}
	protected void printBG()
	{
		// Rebuilds the whole image: the cells, the preview and the score. It runs after each lock
		// and again after line clears.
		bg=Image.createImage(cw,ch);
		Graphics bg2d=bg.getGraphics();
		bg2d.setColor(0xdddddd);
		bg2d.fillRect(0,0,getWidth(),getHeight());
		for (int i=0; i<elcount; i++)
		{
			field[i].printElement(bg2d,i);
		}
		if(nextmob!=null)
			nextmob.printPrev();
		bg2d.setColor(0);
		// The score is drawn at column 0 of row size-5.
		bg2d.drawString(points+"",field[(size-5)*size].x,field[(size-5)*size].y,0);
	}
	/**
	 * Repaints a single cell into the cached background without rebuilding it.
	 */
	protected void chgBG(int id)
	{
		Graphics bg2d=bg.getGraphics();
		field[id].printElement(bg2d,id);
	}

	class FElement
	{
		int id;
		int typ=0;
		int x=0,y=0;
		MotrisGrid grid;
		public FElement(int id,MotrisGrid brd)
		{
			this.id=id;
			grid=brd;

			// Example with size 20 and border 4: columns 0..3 get -1, columns 16..19 get -2.
			if (id%size < border)
				typ = -1;
			if (id%size > size-border-1)
				typ = -2;
			x = getX(id);
			y = getY(id);
		}
		public void reinit(){
			typ=0;
			if (id%size < border)
				typ = -1;
			if (id%size > size-border-1)
				typ = -2;
		}
		protected int getX(int id)
		{
			// Example: id 45 is column 5, so x = gx+5*220/20 = gx+55.
			return gx +(id%elcountb)*gw/elcountb;
		}

		protected int getY(int id)
		{
			return gy +(id/elcountb)*gh/elcounth;
		}

		public void printElement(Graphics g2d,int id)
		{

			switch(typ)
			{
			case -1:
				g2d.setColor(0xdddddd);
				break;
			case -2:
				g2d.setColor(0xdddddd);
				break;
			default:
				g2d.setColor(clr[typ]);
			}
			g2d.fillRect(x,y,elw,elh);


		}

	}
	/**
	 * A piece is a set of cell ids in an msize by msize box, each id being row*msize+col. pos is
	 * the grid index of the box's top-left corner. fids holds the current shape, and nids holds
	 * the candidate that testpos checks.
	 */
	class FMob {
		int pos;
		int apos;
		int npos;
		int mtyp;
		int msize;
		int[] fids;
		int tids[];
		int oids[];
		int nids[];
		boolean arrived = false;

		public FMob(int mtyp){
			this.mtyp = mtyp;
			switch(mtyp){
			case 1:
				msize = 4;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				// Column 1 of rows 0..3 in a 4-wide box forms a vertical bar.
				fids[0]=1;	fids[1]=5;	fids[2]=9;	fids[3]=13;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 2:
				msize = 3;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=0;	fids[1]=3;	fids[2]=4;	fids[3]=7;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 3:
				msize = 3;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=1; fids[1]=3; fids[2]=4; fids[3]=6;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 4:
				msize = 2;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=0; fids[1]=1; fids[2]=2; fids[3]=3;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 5:
				msize = 3;
				// This type has seven cells, so its arrays are longer than the others.
				fids = new int[7];
				tids = new int[7];
				oids = new int[7];
				nids = new int[7];
				fids[0]=0;	fids[1]=1;	fids[2]=2; fids[3]=3;
				fids[4]=5;	fids[5]=6;	fids[6]=8;
				for(int l=0;l<7; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 6:
				msize = 3;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=1; fids[1]=2; fids[2]=4; fids[3]=7;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 7:
				msize = 3;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=0; fids[1]=1; fids[2]=4; fids[3]=7;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;
			case 8:
				msize = 3;
				fids = new int[4];
				tids = new int[4];
				oids = new int[4];
				nids = new int[4];
				fids[0]=0; fids[1]=3; fids[2]=4; fids[3]=6;
				for(int l=0;l<4; l++){
					tids[l]=fids[l]; oids[l]=fids[l]; nids[l]=fids[l];
				}
				break;

			}
		}

		public boolean start(){
			// Example with size 20 and msize 3: 10-60 = -50, which is row -3, column 10, so the
			// box starts wholly above the grid.
			pos = (size/2) -(msize*size);
			apos = pos;
			npos = pos;
			return true;
		}
		public boolean stop(){


			int fid = -1;
			// A negative corner means the box still reaches above the top row when it locks, which
			// ends the game.
			if(pos<0){
				lost();
				repaint();
				return true;
			}
			for(int k=0; k<fids.length;k++){
				fid = pos + getRow(fids[k])*size +  getCol(fids[k]);
				field[fid].typ = mtyp;
			}
			printBG();

			int gel = checkLines();
			// The score grows by the square of the rows cleared at once: 2 rows add 4.
			points=points+gel*gel;
			if(gel>0)
				printBG();
			// The active object is reused: getdata copies the preview's fields, including
			// references to its arrays.
			nextmob.start();
			getdata(nextmob);
			repaint();
			return true;
		}
		public void getdata(FMob mob){
			pos = mob.pos;
			apos = mob.apos;
			npos = mob.npos;
			mtyp =mob.mtyp;
			msize =mob.msize;
			fids = mob.fids;
			tids =mob.tids;
			oids =mob.oids;
			nids = mob.nids;
			arrived = false;
		}
		public boolean fall(){
			if(arrived)
				return false;
			npos = pos+size;
			int testing =testpos();
			// Only 3 (occupied) or 4 (past the bottom) lock the piece.
			if(testing>2){
				arrived = true;		
				npos = pos;
				stop();
				return false;				
			}
			pos = npos;
			// The preview is made when the box corner reaches row 0, column size/2.
			if(pos==size/2){
				nextmob= new FMob(getzfzahl(clr.length-1));
				nextmob.printPrev();
			}
			repaint();
			return true;
		}
		protected int getCol(int id){
			return id%msize;
		}
		protected int getRow(int id){
			return id/msize;
		}
		public boolean printMob(Graphics g){
			int fid = -1;
			g.setColor(clr[mtyp]);
			for(int k=0; k<fids.length;k++){
				fid = pos + getRow(fids[k])*size +  getCol(fids[k]);
				// Skips cells above the grid (negative ids) and cells in the border columns.
				if(fid>border-1 && fid%size > border-1 && fid%size < size-border)
					g.fillRect(field[fid].x,field[fid].y,elw,elh);
			}
			apos = pos;
			return true;	
		}
		/**
		 * Draws the piece at half cell size inside a black 3 by 3 cell square at the grid's
		 * top-left, on the background image.
		 */
		public boolean printPrev(){
			Graphics g = bg.getGraphics();
			g.setColor(0);
			g.fillRect(gx,gy,3*elw,3*elh);
			g.setColor(clr[mtyp]);
			for(int k=0; k<fids.length;k++){
				g.fillRect(gx+elw/2+ getCol(fids[k])*elw/2 ,gy+elh/2+ getRow(fids[k])*elh/2,elw/2+1,elh/2+1);
			}

			return true;
		}
		// 0 = free, 1 = left border, 2 = right border, 3 = occupied, 4 = below the bottom
		protected int testpos(){
			int fid = -1;
			int above = 0;
			for(int k=0; k<nids.length;k++){
				fid = npos+ getCol(nids[k]) + getRow(nids[k])*size;
				// Cells above the top (negative indices) give 1 once the other cells pass, so a
				// piece falls until a cell below hits, but moves and turns only wholly inside.
				if(fid>size*size-1)
					return 4;
				if(fid<0){
					above = 1;
					continue;
				}
				if(fid%size<border){
					return 1;
				}
				if(fid%size>(size-border-1)){
					return 2;
				}			
				// Only placed blocks collide; empty and border cells are caught by the checks
				// above.
				if(field[fid].typ>0){
					return 3;
				}	
			}
			return above;
		}
		public boolean twist(){
			if(arrived)
				return false;
			for(int k=0; k<fids.length;k++){
				// Turns cell (r,c) to (c, msize-1-r). Example with msize 3: id 1 (row 0, column 1)
				// becomes 1*3+2 = 5 (row 1, column 2).
				int newcol = msize-1-getRow(fids[k]);
				int newid = getCol(fids[k])*msize+newcol;
				nids[k]=newid;
			}
			npos = pos;

			int tstatus = testpos();
			int ttries =0;
			// When the turned shape hits a border, it is shifted away from it one column at a
			// time; a hit on a block or on the bottom gives up at once.
			while(tstatus>0){
				if(tstatus ==1)
					npos++;
				if(tstatus==2)
					npos--;
				if(tstatus==3||tstatus==4)
					break;
				ttries++;
				// Allows at most msize+1 shifts before giving up.
				if(ttries>msize)
					break;
				tstatus = testpos();
			}

			if(tstatus>0){
				// On failure nids is restored, so the next testpos again checks the current shape.
				for(int k=0; k<fids.length; k++)
					nids[k]=fids[k];
				return false;
			}else{
				pos = npos;
				for(int k=0; k<fids.length;k++)
					fids[k]=nids[k];
				return true;
			}
		}
		/**
		 * Moves one column; any nonzero testpos result, including cells above the top, rejects the
		 * move.
		 */
		public boolean left(){
			if(arrived)
				return false;
			npos = pos-1;
			if(testpos()>0){
				npos = pos;
				return false;
			}else{
				pos=npos;
				return true;
			}
		}
		public boolean right(){
			if(arrived)
				return false;
			npos = pos+1;
			if(testpos()>0){
				npos = pos;
				return false;
			}else{
				pos=npos;
				return true;
			}
		}
	}

	class FFalling extends Thread
	{
		/**
		 * halt makes the loop idle; paused keeps ticking but skips fall.
		 */
		boolean stopped;
		boolean paused;
		int lf=0;
		private final MotrisGrid grid;
		public FFalling(MotrisGrid motrisGrid)
		{			
			grid = motrisGrid;
			stopped=true;
			paused=false;
			lf=0;
		}

		public void run()
		{
			stopped=false;

			// isAlive is always true inside run, so the loop never exits; halt only switches it to
			// idle polling every 500 ms.
			while (isAlive())
			{

				try
				{
					if (stopped)
					{
						sleep(500);
						yield();
					}
					else
					{
						lf++;
						if(!paused)
							synchronized(grid){grid.actmob.fall();}
						sleep(300);
					}
				}
				catch (InterruptedException e){}
			}
		}

		public void halt(){stopped=true;}
		public void restart(){stopped= false; paused=false;}
		public void beginPause(){paused=true;}
		public void endPause(){paused=false;}
	}
	protected boolean winner()
	{
		// Always false.
		return false;
	}
	protected void showWinnerInfo()
	{
		// Shows for 2 seconds, then the display returns to this canvas.
		Alert al = new Alert("WINNER","You are a Winner!",null,null);
		al.setTimeout(2000);
		disp.setCurrent(al,this);
	}
	protected void showInfo(String info)
	{
		Alert al = new Alert("INFO",info,null,null);
		al.setTimeout(5000);
		disp.setCurrent(al,this);
	}
	protected int getzfzahl(int bis)
	{
		// Example with bis 8: abs(nextInt)%8 is in 0..7, plus 1 gives 1..8.
		return (Math.abs(rand.nextInt())%bis)+1;
	}
	protected boolean elinlist(int el, int[] list)
	{
		// Linear search; returns true on the first match.
		for (int i=0; i<list.length; i++)
		{
			if(el==list[i]) return true;
		}
		return false;
	}
	protected synchronized void keyPressed(int key)
	{

		int gkey = getGameAction(key);
		if(gsts!=1)
			return;
		switch(gkey)
		{
		case Canvas.RIGHT:
			if(actmob.right())
				repaint();
			break;
		case Canvas.LEFT:
			if(actmob.left())
				repaint(); 
			break;
		case Canvas.UP:
			if(actmob.twist())
				repaint(); 	
			break;
		case Canvas.DOWN:			
			// fall repaints by itself, so no repaint is needed here.
			actmob.fall();
			break;
		case Canvas.FIRE:
			repaint();
			break;
		default:
		}
	}
	/**
	 * A held key repeats the same action as a single press.
	 */
	protected void keyRepeated(int key) {
		keyPressed(key);
	}
}
