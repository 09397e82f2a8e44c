/*
 * Drives the Motris game end to end through MicroEmulator's headless runner. One MIDlet is started
 * for the whole class, and the tests reach into its MotrisGrid fields, press keys and fire menu
 * commands, then assert on the board, the score and the screens. The board is a flat array of 400
 * cells, 20 per row. Columns 0 to 3 hold -1, columns 16 to 19 hold -2 and columns 4 to 15 are play
 * space, so a cell sits at row * 20 + col. Most tests start with stillBoardWith, because the timed
 * fall would otherwise move the piece. waitFor bridges the emulator's own threads, which change
 * screens and positions asynchronously.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of JOBS.md, one MIDlet started by MicroEmulator as the phone starts it; the test names
 * carry the job numbers, so that End runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MotrisTest {

	/**
	 * Set once in startTheMidlet and never replaced, so each test inherits whatever board the
	 * previous one left.
	 */
	static Motris midlet;
	static Display display;
	static MotrisGrid grid;

	@BeforeClass
	public static void startTheMidlet() {
		// --usesystemclassloader loads the MIDlet through the test's own class loader, which the
		// casts to Motris and MotrisGrid and the direct field access need.
		Headless.main(new String[] {"--usesystemclassloader", "Motris"});
		midlet = (Motris) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// The MIDlet starts asynchronously, so the grid is polled for before it is read.
		waitFor(() -> display.getCurrent() instanceof MotrisGrid);
		grid = (MotrisGrid) display.getCurrent();
	}

	@Test
	public void job1StartShowsTheGridAndDropsThePieceByItself() {
		// Index 20 is row 1, column 0 (left wall), and index 39 is row 1, column 19 (right wall).
		assertEquals(400, grid.field.length);
		assertEquals(-1, grid.field[20].typ);
		assertEquals(-2, grid.field[39].typ);
		int pos = grid.actmob.pos;
		// Nothing is pressed, so a changed pos shows the timer dropped the piece by itself.
		waitFor(() -> grid.actmob.pos != pos);
		waitFor(() -> grid.nextmob != null);
		int[] corner = new int[1];
		// Reads one pixel of the off-screen image at the grid origin; its RGB part must be black.
		grid.bg.getRGB(corner, 0, 1, grid.gx, grid.gy, 1, 1);
		assertEquals("the preview box is drawn", 0, corner[0] & 0xffffff);
	}

	@Test
	public void job2KeysMoveTurnAndDropThePiece() throws Exception {
		MotrisGrid.FMob mob = stillBoardWith(1, 5, 8);
		int pos = mob.pos;
		press(Canvas.LEFT);
		assertEquals(pos - 1, mob.pos);
		// A held key arrives as keyRepeated and must move the piece as a press does.
		grid.keyRepeated(grid.getKeyCode(Canvas.RIGHT));
		assertEquals(pos, mob.pos);
		press(Canvas.DOWN);
		// One row down is 20 cells.
		assertEquals(pos + 20, mob.pos);
		press(Canvas.UP);
		assertArrayEquals(new int[] {7, 6, 5, 4}, mob.fids);
	}

	@Test
	public void job2MovesIntoAWallOrABlockAreRefused() throws Exception {
		MotrisGrid.FMob mob = stillBoardWith(4, 5, 4);
		int pos = mob.pos;
		// Column 4 is the first play column, so a step left would enter the wall.
		press(Canvas.LEFT);
		assertEquals(pos, mob.pos);
		// A block in column 6 of the piece's row is expected to refuse the step right.
		grid.field[5 * 20 + 6].typ = 3;
		press(Canvas.RIGHT);
		assertEquals(pos, mob.pos);
	}

	@Test
	public void job2TwistKicksThePieceOffTheWallButNotThroughABlock() throws Exception {
		MotrisGrid.FMob mob = stillBoardWith(1, 5, 3);
		// The box starts in column 3, the last wall column, so the turned piece is expected to be
		// shifted to column 4 rather than refused.
		press(Canvas.UP);
		assertEquals(5 * 20 + 4, mob.pos);
		assertArrayEquals(new int[] {7, 6, 5, 4}, mob.fids);

		mob = stillBoardWith(1, 5, 8);
		// This block lies in the turned piece's path, so the piece must stay upright at column 8
		// with its old cells.
		grid.field[6 * 20 + 11].typ = 3;
		press(Canvas.UP);
		assertEquals(5 * 20 + 8, mob.pos);
		assertArrayEquals(new int[] {1, 5, 9, 13}, mob.fids);
	}

	@Test
	public void job3ALandedPieceClearsItsRowAndScores() throws Exception {
		MotrisGrid.FMob mob = stillBoardWith(4, 18, 8);
		// Row 19 is full except for columns 8 and 9. The 5 at row 18, column 4 marks how far the
		// rows above move.
		fillRow(19, 8);
		grid.field[18 * 20 + 4].typ = 5;
		press(Canvas.DOWN);
		// One cleared row scores 1, and the marker and the piece's cell in column 9 each drop from
		// row 18 to row 19.
		assertEquals(1, grid.points);
		assertEquals(5, grid.field[19 * 20 + 4].typ);
		assertEquals(4, grid.field[19 * 20 + 9].typ);
		assertEquals(0, grid.field[18 * 20 + 9].typ);
		// The same FMob object is expected to be reset above the field for the next piece.
		assertTrue("the next piece takes over", mob.pos < 0 && !mob.arrived);
	}

	@Test
	public void job3TwoRowsAtOnceScoreFour() throws Exception {
		stillBoardWith(4, 18, 8);
		fillRow(19, 8);
		fillRow(18, 8);
		grid.field[17 * 20 + 5].typ = 6;
		press(Canvas.DOWN);
		// Two rows at once score 4, not 2, and the marker from row 17 drops two rows, to row 19.
		assertEquals(4, grid.points);
		assertEquals(6, grid.field[19 * 20 + 5].typ);
		// The cleared rows and the refilled top row must each hold walls and empty play cells.
		for (int col = 0; col < 20; col++) {
			int wall = col < 4 ? -1 : col > 15 ? -2 : 0;
			assertEquals(wall, grid.field[col].typ);
			assertEquals(wall, grid.field[18 * 20 + col].typ);
			assertEquals(col == 5 ? 6 : wall, grid.field[19 * 20 + col].typ);
		}
	}

	@Test
	public void job4APieceLandingAboveRowZeroEndsTheGame() throws Exception {
		MotrisGrid.FMob top = stillBoardWith(4, 0, 0);
		// start() puts the piece back above the field, at pos -30 as the assert shows.
		top.start();
		// Index 10 is row 0, column 10.
		grid.field[10].typ = 3;
		press(Canvas.DOWN);
		assertEquals("the piece doesn't fall into the block", -30, top.pos);
		press(Canvas.DOWN);
		// A second down lands the piece above row 0, which gives state 2, the END text and a
		// stopped timer.
		assertEquals(2, grid.gsts);
		assertEquals("END", grid.info);
		assertTrue(grid.ft.stopped);

		MotrisGrid.FMob mob = piece(4, 5, 8);
		press(Canvas.LEFT);
		assertEquals("keys are ignored", 5 * 20 + 8, mob.pos);
	}

	@Test
	public void job5PauseStopsAndResumesTheFalling() throws Exception {
		MotrisGrid.FMob mob = stillBoardWith(1, 2, 8);
		// The piece is paused, so it must not fall during this wait.
		Thread.sleep(700);
		assertEquals(2 * 20 + 8, mob.pos);
		// cp1 toggles the pause, so sending it again resumes the fall.
		grid.commandAction(grid.cp1, grid);
		waitFor(() -> mob.pos > 2 * 20 + 8);
	}

	@Test
	public void job6NewClearsTheFieldAndTheScoreAfterEnd() throws Exception {
		stillBoardWith(1, 2, 8);
		grid.points = 9;
		grid.field[19 * 20 + 7].typ = 3;
		grid.lost();
		grid.commandAction(grid.cneu, grid);
		assertEquals(0, grid.points);
		assertEquals(0, grid.field[19 * 20 + 7].typ);
		assertEquals(-1, grid.field[19 * 20].typ);
		// State 1 is the running game.
		assertEquals(1, grid.gsts);
		int pos = grid.actmob.pos;
		waitFor(() -> grid.actmob.pos != pos);
	}

	@Test
	public void job7StoreHighscoreStoresTheScoreUnderTheName() throws Exception {
		stillBoardWith(1, 2, 8);
		// The store persists across tests, so it is emptied before records are counted.
		emptyScores();
		grid.points = 42;
		grid.commandAction(grid.caddHS, grid);
		Form add = shown("New Highscore");
		TextField name = (TextField) add.get(0);
		assertEquals(10, name.getMaxSize());
		name.setString("Anna");
		menu(add, "Add");
		Form hs = shown("Highscores");
		assertEquals("Top10:\n\n42  Anna", ((StringItem) hs.get(1)).getText());
		assertEquals(1, RecordStore.openRecordStore("moscore", false).getNumRecords());

		grid.commandAction(grid.caddHS, grid);
		menu(shown("New Highscore"), "Close");
		waitFor(() -> display.getCurrent() == grid);
	}

	@Test
	public void job8ShowHighscoreListsTheBestFirstAndKeepsTen() throws Exception {
		stillBoardWith(1, 2, 8);
		emptyScores();
		Scores scores = new Scores("moscore", midlet, grid);
		// i * 7 % 12 for i from 1 to 11 gives 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, which is each
		// score from 1 to 11 once, in mixed order.
		for (int i = 1; i <= 11; i++)
			assertTrue(scores.addScore(i * 7 % 12, "p" + i * 7 % 12));
		String all = "Top10:\n";
		for (int score = 11; score >= 1; score--)
			all += "\n" + score + "  p" + score;

		grid.commandAction(grid.cHS, grid);
		Form hs = shown("Highscores");
		// The first listing shows all 11, best first, while the store holds only 10 records.
		assertEquals(all, ((StringItem) hs.get(1)).getText());
		assertEquals(10, RecordStore.openRecordStore("moscore", false).getNumRecords());
		menu(hs, "Close");
		waitFor(() -> display.getCurrent() == grid);

		grid.commandAction(grid.cHS, grid);
		// Reopened, the list stops before its lowest entry, 1 p1.
		assertEquals(all.substring(0, all.indexOf("\n1  p1")), ((StringItem) shown("Highscores").get(1)).getText());
	}

	@Test
	public void job9EndEndsTheMidlet() {
		grid.commandAction(grid.cend, grid);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** New game, paused, with a piece of the given type whose box starts at row, col. */
	static MotrisGrid.FMob stillBoardWith(int typ, int row, int col) throws InterruptedException {
		grid.commandAction(grid.cneu, grid);
		grid.commandAction(grid.cp1, grid);
		Thread.sleep(350); // a fall already under way ends
		return piece(typ, row, col);
	}

	static MotrisGrid.FMob piece(int typ, int row, int col) {
		MotrisGrid.FMob mob = grid.new FMob(typ);
		// start() resets the position, so pos is set only after it.
		mob.start();
		mob.pos = row * 20 + col;
		grid.actmob = mob;
		return mob;
	}

	/** Fills a row but for a gap two cells wide. */
	static void fillRow(int row, int gapCol) {
		// Columns 4 to 15 are the play columns, and 7 marks a filled cell.
		for (int col = 4; col < 16; col++)
			if (col != gapCol && col != gapCol + 1)
				grid.field[row * 20 + col].typ = 7;
	}

	static void press(int gameAction) {
		// Goes through the canvas's key code for the game action, as a phone key would.
		grid.keyPressed(grid.getKeyCode(gameAction));
	}

	/** Empties the store; the Scores screens keep it open, so it can't be deleted. */
	static void emptyScores() throws Exception {
		RecordStore store = RecordStore.openRecordStore("moscore", true);
		for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();)
			store.deleteRecord(e.nextRecordId());
	}

	static Form shown(String title) {
		waitFor(() -> display.getCurrent() instanceof Form && title.equals(display.getCurrent().getTitle()));
		return (Form) display.getCurrent();
	}

	/** Picks a form's menu command the way the phone's menu does. */
	static void menu(Displayable form, String label) throws Exception {
		// Read through reflection with setAccessible, and yields a Vector of the form's Command
		// objects.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(form))
			if (((Command) c).getLabel().equals(label))
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, form);
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms up to 100 times, about two seconds, then asserts once more so that a
		// timeout fails the test. An interrupt only cuts one sleep short.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
