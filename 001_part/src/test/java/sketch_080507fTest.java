import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import sojamo.drop.DropEvent;

/**
 * Drives sketch_080507f through its own handlers, as Processing would, and listens where Pure Data
 * would (UDP 127.0.0.1:12001).
 */
public class sketch_080507fTest {

	/**
	 * Static so that port 12001 is bound once for the whole class; messages a test leaves unread
	 * stay queued until the next call to received.
	 */
	static DatagramSocket pureData;

	/**
	 * Each test gets a new folder: start makes it the sketch's path and file writes every dropped
	 * file into it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void listen() throws Exception {
		pureData = new DatagramSocket(new InetSocketAddress("127.0.0.1", 12001));
		// With this timeout, a receive that waits 200 ms without a datagram throws, which is how
		// received knows the queue is empty; without it received would block forever.
		pureData.setSoTimeout(200);
	}

	// The OSC messages received since the last call, each as "/address arg arg".
	static List<String> received() throws Exception {
		List<String> messages = new ArrayList<String>();
		// One buffer serves every packet; each datagram is decoded into a string before the next
		// receive overwrites it.
		byte[] data = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				pureData.receive(packet);
			} catch (SocketTimeoutException e) {
				// The timeout is the loop's only exit, so each call takes at least 200 ms and
				// returns an empty list when nothing came.
				return messages;
			}
			// Limiting the view to the packet's length keeps reads inside this datagram rather
			// than in leftover bytes from an earlier, longer one.
			ByteBuffer in = ByteBuffer.wrap(data, 0, packet.getLength());
			String message = oscString(in);
			String tags = oscString(in);
			// Type tags begin with a comma, hence index 1; an 'i' tag reads a big-endian int32 and
			// any other tag a float32, so tags ",if" with 3 and 0.5 give "/address 3 0.5".
			for (int i = 1; i < tags.length(); i++) message += " " + (tags.charAt(i) == 'i' ? "" + in.getInt() : "" + in.getFloat());
			messages.add(message);
		}
	}

	/**
	 * Reads one OSC string at the buffer's position and leaves the position at the start of the
	 * next 4-byte field.
	 */
	static String oscString(ByteBuffer in) {
		int start = in.position();
		while (in.get() != 0);
		// Using positions as array indexes works because the buffer wraps the array from offset 0.
		String text = new String(in.array(), start, in.position() - start - 1);
		// Rounds up to a multiple of four: "/setSK" is 6 bytes, its NUL leaves the position at 7,
		// and (7 + 3) / 4 * 4 = 8 skips the one padding byte.
		in.position((in.position() + 3) / 4 * 4);
		return text;
	}

	/**
	 * Sets up the sketch without a window: the off-screen JAVA2D buffer must be in g before setup
	 * runs, and draining afterwards leaves each test only its own messages.
	 */
	sketch_080507f start() throws Exception {
		sketch_080507f s = new sketch_080507f();
		s.g = s.createGraphics(500, 500, PApplet.JAVA2D);
		s.sketchPath = folder.getRoot().getPath();
		s.setup();
		received();
		return s;
	}

	File file(int seed) throws Exception {
		// Seed 3 always gives the same 20300 bytes; different seeds differ in length as well as
		// content.
		byte[] bytes = new byte[20000 + seed * 100];
		new Random(seed).nextBytes(bytes);
		// Each call makes a new file name, so a repeated seed gives a separate file with identical
		// bytes.
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	void drop(sketch_080507f s, int seed, int x, int y) throws Exception {
		// The path fills the first argument; the second, which the URL test uses for a URI, stays
		// null.
		s.dropEvent(new DropEvent(file(seed).getPath(), null, x, y));
	}

	void click(sketch_080507f s, float x, float y, int button) {
		// The handlers read the sketch's mouse fields rather than arguments, so these are set
		// first; coordinates are truncated to whole pixels.
		s.mouseX = (int) x;
		s.mouseY = (int) y;
		s.mouseButton = button;
		// Press and release run back to back with no frame between; the drag test calls them
		// separately when a frame must pass.
		s.mousePressed();
		s.mouseReleased();
	}

	void press(sketch_080507f s, sketch_080507f.Boutons button) {
		// One frame is drawn before clicking. The click aims at the button's centre: the button's
		// x and y are relative to the hint bubble its att indexes, so that bubble's position is
		// added, plus half the size s.
		frames(s, 1);
		click(s, button.x + s.infobulle[button.att].x + button.s / 2, button.y + s.infobulle[button.att].y + button.s / 2, PApplet.LEFT);
	}

	void key(sketch_080507f s, int keyCode) {
		// Only keyCode is set; the sketch's key character keeps whatever value it had.
		s.keyCode = keyCode;
		s.keyPressed();
	}

	void frames(sketch_080507f s, int n) {
		for (int i = 0; i < n; i++) {
			// Each draw is wrapped in beginDraw and endDraw on the off-screen buffer, as for one
			// frame of the animation thread, so get then reads what draw painted.
			s.g.beginDraw();
			s.draw();
			s.g.endDraw();
		}
	}

	/**
	 * Gives play tests the seed-0 level already accepted through the Ok button, with the messages
	 * of that start drained.
	 */
	sketch_080507f playing() throws Exception {
		sketch_080507f s = start();
		drop(s, 0, 250, 250);
		press(s, s.bnOk);
		received();
		return s;
	}

	// Every tile type, start and arrival of the level, and its wave.
	String level(sketch_080507f s) {
		// Levels are compared through this string of their size, start, arrival, enemy count and
		// every tile type, read column by column.
		String level = s.nbTX + "x" + s.nbTY + " start " + s.tDX + "," + s.tDY + " arrival " + s.tAX + "," + s.tAY + " enemies " + s.nbEnnemis + ":";
		for (int i = 0; i < s.nbTX; i++) for (int j = 0; j < s.nbTY; j++) level += s.tile[i][j].gett();
		return level;
	}

	// The cell under which the tower project fits with the tower itself nearest to cell (nearX, nearY).
	int[] freeSpot(sketch_080507f s, int nearX, int nearY) {
		int[] best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int x = 0; x < s.nbTX; x++) {
			for (int y = 0; y < s.nbTY; y++) {
				boolean fits = true;
				// The footprint mask tstM is a 3 by 3 grid read row by row, so entry i sits at
				// column offset i % 3 - 1 and row offset i / 3 - 1 from the centre cell: i = 0 is
				// (-1, -1), i = 4 the centre, i = 8 is (+1, +1). Every masked cell must lie inside
				// the grid on a tile of type 0.
				for (int i = 0; i < 9; i++) {
					int cx = x + i % 3 - 1;
					int cy = y + i / 3 - 1;
					if (s.tProj.tstM[i] && (cx < 0 || cy < 0 || cx >= s.nbTX || cy >= s.nbTY || s.tile[cx][cy].gett() != 0)) fits = false;
				}
				// Distance is measured from the tower's own cell, entry vraieTour of the mask, not
				// from the centre; it stays squared, and the strict comparison keeps the first
				// cell found, scanning x then y, on ties.
				int dx = x + s.tProj.vraieTour % 3 - 1 - nearX;
				int dy = y + s.tProj.vraieTour / 3 - 1 - nearY;
				if (fits && dx * dx + dy * dy < bestDistance) {
					best = new int[] { x, y };
					bestDistance = dx * dx + dy * dy;
				}
			}
		}
		// Null when no cell fits.
		return best;
	}

	// Drops a tower file and places its project on the free spot nearest to cell (nearX, nearY).
	int[] build(sketch_080507f s, int seed, int nearX, int nearY) throws Exception {
		drop(s, seed, 250, 250);
		int[] spot = freeSpot(s, nearX, nearY);
		// Clicking the centre cell's screen position places the project; the returned centre cell
		// lets tests reach the footprint afterwards.
		click(s, s.tile[spot[0]][spot[1]].getx(), s.tile[spot[0]][spot[1]].gety(), PApplet.LEFT);
		return spot;
	}

	@Test
	public void startShowsThreeHintBubblesInVisitorFont() throws Exception {
		sketch_080507f s = start();
		frames(s, 1);
		// Before any level, the loaded font has this name and the first three hint bubbles are
		// visible.
		assertEquals("Visitor TT2 BRK", s.font.getName());
		for (int i = 0; i < 3; i++) assertTrue(s.infobulle[i].getvisible());
		assertEquals(s.commentB[0].getlabel(), s.infobulle[0].label);
		assertEquals(s.comment[5].getlabel(), s.infobulle[1].label);
		// get returns ARGB: the centre is still opaque black, while the point at (30, 410) has
		// been painted.
		assertEquals(0xff000000, s.get(250, 250));
		assertNotEquals(0xff000000, s.get(30, 410));
	}

	@Test
	public void f2SwitchesHintsBetweenEnglishAndFrenchOnlyBeforeALevel() throws Exception {
		sketch_080507f s = start();
		key(s, KeyEvent.VK_F2);
		assertEquals("French", s.infobulle[0].label);
		// F2 toggles: the first press switches the hints to French, the second back to English.
		assertTrue(s.comment[5].getlabel().startsWith("Pour commencer, glissez un fichier"));
		key(s, KeyEvent.VK_F2);
		assertEquals("English", s.infobulle[0].label);
		assertEquals("Drop a file to begin. Don't drop large files, be patient.", s.comment[5].getlabel());
		drop(s, 0, 250, 250);
		// Once a file has been dropped, F2 no longer changes langue.
		key(s, KeyEvent.VK_F2);
		assertEquals(0, s.langue);
	}

	@Test
	public void droppedFileBecomesALevelWithItsMusic() throws Exception {
		sketch_080507f s = start();
		drop(s, 1, 250, 250);
		// A drop builds the level and marks it viable and ready, but play waits for the Ok button,
		// so niveauOk stays false.
		assertTrue(s.nViable && s.nPret && !s.niveauOk);
		assertTrue(s.nbTX < 50 && s.nbTY < 50 && s.nbEnnemis >= 50 && s.nbEnnemis < 60);
		List<String> messages = received();
		// Six messages in this order; only the tempo line's argument is checked, as the int taken
		// from val(1, 100, 300).
		String[] addresses = { "/resetSB 3", "/setSK", "/setSS", "/setSH", "/setTempo " + (int) s.val(1, 100, 300)[0], "/setPropBase " };
		assertEquals(addresses.length, messages.size());
		for (int i = 0; i < addresses.length; i++) assertTrue(messages.get(i), messages.get(i).startsWith(addresses[i]));
		// Splitting on spaces counts the address plus its arguments, so setSK must carry valI(3,
		// 0, 16)[0] arguments.
		assertEquals(1 + s.valI(3, 0, 16)[0], messages.get(1).split(" ").length);
		frames(s, 1);
		// The start tile is looked up at a quarter of the window plus half its tile coordinates:
		// in a 500-wide window a tile x of 100 gives 125 + 50 = 175.
		assertNotEquals(0xff000000, s.get(s.width / 4 + (int) s.tile[s.tDX][s.tDY].getx() / 2, s.height / 4 + (int) s.tile[s.tDX][s.tDY].gety() / 2));
	}

	@Test
	public void sameFileGivesSameLevelAnotherFileAnother() throws Exception {
		sketch_080507f s = start();
		drop(s, 3, 250, 250);
		String level = level(s);
		drop(s, 4, 250, 250);
		String other = level(s);
		// The third drop is a new file with seed 3's bytes dropped elsewhere, so the level must
		// depend only on the bytes, not on the file name or drop point.
		drop(s, 3, 100, 400);
		assertEquals(level, level(s));
		assertNotEquals(level, other);
	}

	@Test
	public void pathNeverCrossesItselfAndEndsOnTheArrival() throws Exception {
		sketch_080507f s = start();
		// Checks 200 seeded levels in one sketch, each drop replacing the last.
		for (int seed = 0; seed < 200; seed++) {
			drop(s, seed, 250, 250);
			int tiles = 0;
			for (int i = 0; i < s.nbTX; i++) for (int j = 0; j < s.nbTY; j++) if (s.tile[i][j].gett() != 0) tiles++;
			boolean[][] seen = new boolean[s.nbTX][s.nbTY];
			int x = s.tDX;
			int y = s.tDY;
			int steps = 1;
			// Follows the path by tile type: 1 steps +x, 3 steps -x, 4 steps +y, 2 steps -y, and 5
			// ends the walk; from (2, 3) a type-1 tile leads to (3, 3).
			while (s.tile[x][y].gett() != 5) {
				seen[x][y] = true;
				int t = s.tile[x][y].gett();
				x += t == 1 ? 1 : t == 3 ? -1 : 0;
				y += t == 4 ? 1 : t == 2 ? -1 : 0;
				// Reaching a cell already seen would mean the path loops or crosses.
				assertFalse("seed " + seed, seen[x][y]);
				steps++;
			}
			// Counting the start as one step, the walk must cover every non-zero tile, so no path
			// tile lies off the single route.
			assertEquals("seed " + seed, tiles, steps);
			assertEquals("seed " + seed, s.tAX + "," + s.tAY, x + "," + y);
		}
	}

	@Test
	public void droppedUrlBecomesTheSameLevelAsTheFile() throws Exception {
		sketch_080507f s = start();
		File file = file(5);
		s.dropEvent(new DropEvent(file.getPath(), null, 250, 250));
		String level = level(s);
		// The same file given as a file URI must produce the same level.
		s.dropEvent(new DropEvent(null, file.toURI().toString(), 250, 250));
		assertEquals(level, level(s));
		// The file drop and the URL drop each send the six level messages, so half the total is 6.
		assertEquals(6, received().size() / 2);
		// A URI to a file that does not exist leaves the current level in place and still ready.
		s.dropEvent(new DropEvent(null, new File(folder.getRoot(), "none").toURI().toString(), 250, 250));
		assertEquals(level, level(s));
		assertTrue(s.nPret);
	}

	@Test
	public void playReleasesEnemiesAlongThePathAndAnArrivalCostsALife() throws Exception {
		sketch_080507f s = playing();
		assertTrue(s.niveauOk && s.timerActif);
		frames(s, 2);
		// Two frames in, only enemy index 0 is out; after 101 more frames the second follows.
		assertEquals(0, s.ennemiI);
		frames(s, 101);
		assertEquals(1, s.ennemiI);
		// Runs until the first life is lost, failing after 3000 frames; on every frame each
		// released enemy must aim at a path tile.
		for (int frame = 0; s.vies == 20; frame++) {
			frames(s, 1);
			for (int e = 0; e <= s.ennemiI; e++) assertTrue(s.tile[s.ennemi[e].viseX][s.ennemi[e].viseY].gett() != 0);
			assertTrue(frame < 3000);
		}
		assertEquals(19, s.vies);
		int arrived = 0;
		// Only one released enemy may be inactive at the arrival tile's screen position: the one
		// that cost the life.
		for (int e = 0; e <= s.ennemiI; e++) if (!s.ennemi[e].getactif() && s.ennemi[e].getx() == s.tile[s.tAX][s.tAY].getx() && s.ennemi[e].gety() == s.tile[s.tAX][s.tAY].gety()) arrived++;
		assertEquals(1, arrived);
	}

	@Test
	public void towerProjectIsPlacedOnlyWhereItsFootprintIsFreeAndInside() throws Exception {
		sketch_080507f s = playing();
		drop(s, 6, 100, 100);
		assertTrue(s.tProj.getactive());
		String before = level(s);
		// corner % 2 * 499 and corner / 2 * 499 give (0, 0), (499, 0), (0, 499) and (499, 499);
		// neither these clicks nor the arrival tile may place the project.
		for (int corner = 0; corner < 4; corner++) click(s, corner % 2 * 499, corner / 2 * 499, PApplet.LEFT);
		click(s, s.tile[s.tAX][s.tAY].getx(), s.tile[s.tAX][s.tAY].gety(), PApplet.LEFT);
		assertEquals(before, level(s));
		assertEquals(0, s.towerI);
		assertTrue(s.tProj.getactive());
		int[] spot = freeSpot(s, 0, 0);
		click(s, s.tile[spot[0]][spot[1]].getx(), s.tile[spot[0]][spot[1]].gety(), PApplet.LEFT);
		assertEquals(1, s.towerI);
		assertFalse(s.tProj.getactive());
		// Each cell of a placed footprint becomes type 6, and a note message and effect 1 go out
		// in that order.
		for (int i = 0; i < 9; i++) if (s.tProj.tstM[i]) assertEquals(6, s.tile[spot[0] + i % 3 - 1][spot[1] + i / 3 - 1].gett());
		List<String> messages = received();
		assertTrue(messages.get(0).startsWith("/setNewNote "));
		assertEquals("/playEffect 1", messages.get(1));
		drop(s, 7, 100, 100);
		// A right press alone cancels a pending project.
		s.mouseButton = PApplet.RIGHT;
		s.mousePressed();
		assertFalse(s.tProj.getactive());
	}

	@Test
	public void towersShootEnemiesInRangeAndCloseTowersGainRange() throws Exception {
		sketch_080507f s = playing();
		// A lone tower near the start has no range bonus; a second one built as close as possible
		// to it raises the bonus.
		build(s, 9, s.tDX, s.tDY);
		frames(s, 1);
		assertEquals(0, s.tower[0].getrangeBonus(), 0);
		build(s, 21, s.tower[0].gettX(), s.tower[0].gettY());
		frames(s, 1);
		assertTrue(s.tower[0].getrangeBonus() > 0);
		// Enemy 0 gets 100 life points; the loop waits, up to 3000 frames, until money first comes
		// in, by which time enemy 0 must be inactive.
		s.ennemi[0].vie = 100;
		for (int frame = 0; s.monnaie == 0; frame++) {
			frames(s, 1);
			assertTrue(frame < 3000);
		}
		assertFalse(s.ennemi[0].getactif());
		List<String> messages = received();
		// Expected laser message: the tower's freq times 32, its x divided by 500, then 1 and 0.
		assertTrue(messages.contains("/playLaser " + s.tower[0].freq * 32 + " " + s.tower[0].x / 500 + " 1 0"));
	}

	@Test
	public void clearedPadIsRebuiltAsAMergedTower() throws Exception {
		sketch_080507f s = playing();
		// Builds a tower as near the top-left cell as it fits and keeps it to compare with the
		// rebuilt one.
		int[] spot = build(s, 10, 0, 0);
		sketch_080507f.Towers old = s.tower[0];
		s.monnaie = 4;
		// With 4 coins, clicking the tower selects its cell, and bdTo then leaves a type-6 pad
		// there.
		click(s, old.getx(), old.gety(), PApplet.LEFT);
		assertEquals(old.gettX(), s.selectX);
		press(s, s.bdTo);
		assertEquals(6, s.tile[old.gettX()][old.gettY()].gett());
		s.monnaie = 45;
		// With 45 coins, each footprint cell is selected and cleared to type 0, and each clear
		// sends effect 2.
		for (int i = 0; i < 9; i++) {
			if (s.tProj.tstM[i]) {
				click(s, s.tile[spot[0] + i % 3 - 1][spot[1] + i / 3 - 1].getx(), s.tile[spot[0] + i % 3 - 1][spot[1] + i / 3 - 1].gety(), PApplet.LEFT);
				press(s, s.bdTo);
				assertEquals(0, s.tile[spot[0] + i % 3 - 1][spot[1] + i / 3 - 1].gett());
				assertTrue(received().contains("/playEffect 2"));
			}
		}
		// Seed 10 again gives the same project, so it fits the cleared spot. The tower count stays
		// 1, range and damage are one higher, and the names are joined with a plus.
		drop(s, 10, 250, 250);
		click(s, s.tile[spot[0]][spot[1]].getx(), s.tile[spot[0]][spot[1]].gety(), PApplet.LEFT);
		assertEquals(1, s.towerI);
		assertEquals(old.getrange() + 1, s.tower[0].getrange(), 0);
		assertEquals(old.getdmg() + 1, s.tower[0].getdmg(), 0);
		assertEquals(old.getnomOrig() + "+" + s.nomOrig, s.tower[0].getnomOrig());
		frames(s, 1);
		// Alone on the map, the rebuilt tower gets no range bonus.
		assertEquals(0, s.tower[0].getrangeBonus(), 0);
	}

	@Test
	public void plusButtonBuysALifeForEight() throws Exception {
		sketch_080507f s = playing();
		// Seven coins are not enough; eight buy one life and leave nothing.
		s.monnaie = 7;
		press(s, s.baVi);
		assertEquals(20, s.vies);
		s.monnaie = 8;
		press(s, s.baVi);
		assertEquals(21, s.vies);
		assertEquals(0, s.monnaie);
		assertEquals("/playEffect 3", received().get(0));
	}

	@Test
	public void hintBubbleFollowsTheMouseWhileDragged() throws Exception {
		sketch_080507f s = start();
		float x = s.infobulle[1].x;
		s.mouseX = (int) x + 10;
		s.mouseY = (int) s.infobulle[1].y + 10;
		// Pressing 10 pixels inside bubble 1 grabs it. The frame drawn after a move of +60, -200
		// carries the bubble along, and a move after release leaves it in place.
		s.mousePressed();
		s.mouseX += 60;
		s.mouseY -= 200;
		frames(s, 1);
		s.mouseReleased();
		s.mouseX += 50;
		frames(s, 1);
		assertEquals(x + 60, s.infobulle[1].x, 0);
		// The expected y, 500 - 20 - 80 - 200 = 200, is the bubble's starting height less the 200
		// dragged.
		assertEquals(500 - 20 - 80 - 200, s.infobulle[1].y, 0);
	}

	@Test
	public void f1ShowsAndHidesTowerFileNames() throws Exception {
		sketch_080507f s = playing();
		build(s, 11, 0, 0);
		// F1 toggles the display of tower file names, with one frame drawn while they show.
		key(s, KeyEvent.VK_F1);
		assertTrue(s.origVisibleOn);
		frames(s, 1);
		key(s, KeyEvent.VK_F1);
		assertFalse(s.origVisibleOn);
	}

	@Test
	public void lossComesBelowZeroLivesAndLaterDropsAreIgnored() throws Exception {
		sketch_080507f s = playing();
		// Zero lives is not yet a loss; -1 is, and that frame sends /resetSB 1.
		s.vies = 0;
		frames(s, 1);
		assertFalse(s.perdu);
		s.vies = -1;
		frames(s, 1);
		assertTrue(s.perdu);
		assertTrue(received().contains("/resetSB 1"));
		String level = level(s);
		// After a loss, a drop changes neither the level nor the lost state.
		drop(s, 1, 250, 250);
		assertEquals(level, level(s));
		assertTrue(s.perdu && s.niveauOk);
	}

	@Test
	public void winComesOnlyAfterTheLastEnemy() throws Exception {
		sketch_080507f s = playing();
		// Each pass deactivates every released enemy and sets timer to 0 before a frame; the loop
		// ends only once ennemiI reaches nbEnnemis - 1, and there must be no win before that.
		while (s.ennemiI < s.nbEnnemis - 1) {
			for (int e = 0; e <= s.ennemiI; e++) s.ennemi[e].setactif(false);
			s.timer = 0;
			frames(s, 1);
			assertFalse(s.gagne);
		}
		// Deactivating the last enemy brings the win on the next frame.
		s.ennemi[s.ennemiI].setactif(false);
		frames(s, 1);
		assertTrue(s.gagne);
		assertTrue(received().contains("/resetSB 1"));
	}

	@Test
	public void escapeQuitsTheProgramWhichResetsPureData() throws Exception {
		// Runs the sketch's own main in a new JVM on this classpath; its OSC goes to the port this
		// class already holds.
		Process sketch = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "sketch_080507f").inheritIO().start();
		Robot robot = new Robot();
		java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Needs a screen: every 500 ms, up to 60 times, the mouse moves to the centre and Escape
		// is pressed, until the process exits.
		for (int tries = 0; tries < 60 && sketch.isAlive(); tries++) {
			robot.mouseMove(screen.width / 2, screen.height / 2);
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
			sketch.waitFor(500, TimeUnit.MILLISECONDS);
		}
		// destroy matters only if Escape never took effect; exit code 0 and /resetSB 3 confirm a
		// normal quit.
		sketch.destroy();
		assertEquals(0, sketch.waitFor());
		assertTrue(received().contains("/resetSB 3"));
	}
}
