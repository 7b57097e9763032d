/*
 * Checks that boards load into playable worlds: random maps of each size, a saved board, a
 * corrupted random board, a board saved at half size and a board with no sea left for a theme
 * picture. The tests are ordered by method name so the corrupted-board test runs before any game
 * writes the random boards. Most of them start games through startFromNewGameWindow with two
 * BoringAgent seats and close the board window at the end. view reads private LuxView fields by
 * reflection, so the tests can compare where shapes and army counts are drawn.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The boards: the random maps of each size, the saved line-based board, a bad board, resizing, a board with no room for a theme's picture. */
@TestMethodOrder(MethodOrderer.MethodName.class) // aBad... runs first, before any game writes the random boards behind it
class BoardsTest extends LuxTestBase {
	@Test
	void aBadRandomBoardIsDeletedAndReportedThenMadeAgainTheSame() throws Exception {
		// Four sizes with ten boards each give the 40 files counted next.
		new LoadBoard(); // as a game does once it is going: every random board is written
		assertEquals(LuxOptions.boardSizes.length * LuxOptions.randomBoardsPerSize, new File(home, "Lux Support/Boards/Random").list().length);
		File file = new File(LoadBoard.randomBoardPath("Small", 7));
		String made = Files.readString(file.toPath());
		// A cut-short file that cannot load as a board.
		Files.writeString(file.toPath(), "<luxboard>\n<title>cut short");
		LuxOptions ops = new LuxOptions();
		ops.playerTypes = ops.playerNames = new String[] {"BoringAgent", "BoringAgent"};
		ops.guiControl = new boolean[2];
		ops.boardSize = "Small";
		ops.boardNumber = 7;
		// The game is built on the event thread, where the map error alert is raised.
		onEdt(() -> new GameController(ops, true, null));
		waitFor("the map error", () -> alert("Map Error") != null);
		// The failed load deleted the random board file, so the next game makes it again.
		assertFalse(file.exists());
		onEdt(() -> press(alert("Map Error"), "OK"));
		new BoardFile("Small", 7);
		// Making the board again from its size and number gives the same bytes as before, so a
		// random board depends only on those two values.
		assertEquals(made, Files.readString(file.toPath()));
	}

	@Test
	void aResizedBoardReloadsAsASavedBoardWithItsCoordinatesScaled() throws Exception {
		GameController small = startFromNewGameWindow("Small", "BoringAgent", "BoringAgent");
		// Saves the small board at scale 0.5 under a new name in the Saved folder.
		small.ops.boardFile.saveResized(0.5f, "half.luxb");
		// Rebuilding the menu with "half.luxb" adds the new board and selects it as "half".
		onEdt(() -> LuxController.shared().buildSavedBoardMenu("half.luxb"));
		GameController half = startFromNewGameWindow("half", "BoringAgent", "BoringAgent");
		NSRect[] bounds = (NSRect[]) view(small, "shapeBounds"), halfBounds = (NSRect[]) view(half, "shapeBounds");
		NSPoint[] army = (NSPoint[]) view(small, "armyLocation"), halfArmy = (NSPoint[]) view(half, "armyLocation");
		for (int i = 0; i < bounds.length; i++) {
			// Each check allows 1 pixel for rounding.
			assertEquals(bounds[i].x() / 2, halfBounds[i].x(), 1);
			assertEquals(bounds[i].maxY() / 2, halfBounds[i].maxY(), 1);
			// Army labels scale about a point 5 and 7 to the side: an x of 105 gives (105+5)/2-5 =
			// 50.
			assertEquals((army[i].x() + 5) / 2 - 5, halfArmy[i].x(), 1);
			assertEquals((army[i].y() + 7) / 2 - 7, halfArmy[i].y(), 1);
		}
		onEdt(() -> { small.boardWindow.close(); half.boardWindow.close(); });
	}

	@Test
	void aThemesPictureFindsNoRoomOnABoardWithoutSeaAndTheBoardIsStillDrawn() throws Exception {
		// The picture goes into the user's Ocean theme folder and is removed again at the end.
		File picture = new File(home, "Lux Support/Themes/Ocean/island.png"), board = new File(home, "Lux Support/Boards/Saved/No Sea.luxb");
		picture.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The two outlines cover -10 to 1300 across and -10 to 900 down, more than the whole map,
		// so no sea is left to put the picture on.
		Files.writeString(board.toPath(), "luxboard-1.0\n2\ncontinents\n0\n0\nadjoining\n1\n0\nbonuses\n2\noutlines\n"
			+ "-10,-10 400,-10 400,900 -10,900\n400,-10 1300,-10 1300,900 400,900\nlines\n");
		onEdt(() -> LuxController.shared().buildSavedBoardMenu("No Sea.luxb"));
		GameController game = startFromNewGameWindow("No Sea", "BoringAgent", "BoringAgent");
		// Drawing the view runs the picture placement, which finds no point for it.
		onEdt(() -> game.luxView.displayRect(game.luxView.bounds()));
		assertNull(((NSPoint[]) view(game, "fillerPoints"))[0]);
		onEdt(() -> game.boardWindow.close());
		picture.delete();
	}

	static Object view(GameController game, String field) throws Exception {
		// setAccessible opens the private field of LuxView for this read.
		Field f = LuxView.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(game.luxView);
	}

	@Test
	void eachRandomSizeAndTheLineBasedBoardLoadAsAWorldWhoseCountriesAllConnect() throws Exception {
		String[] boards = {"Small", "Medium", "Large", "Huge", "Three Isles"};
		// Width and height per board, in the order of boards; Three Isles is a saved board and
		// gets the Medium size.
		int[][] sizes = {{600, 400}, {800, 530}, {1000, 660}, {1200, 800}, {800, 530}};
		int fewer = 0;
		for (int b = 0; b < boards.length; b++) {
			GameController game = startFromNewGameWindow(boards[b], "BoringAgent", "BoringAgent");
			assertArrayEquals(sizes[b], new int[] {game.ops.width, game.ops.height}, boards[b]);
			Country[] c = game.world.countries;
			// Only the four random sizes are compared, each with the one before it.
			if (b < 4) assertTrue(c.length > fewer, boards[b] + " has more countries than the size before");
			fewer = c.length;
			// from country 0 every country is reached, each border goes both ways, and a continent's bonus is its size
			boolean[] reached = new boolean[c.length];
			int[] queue = new int[c.length], size = new int[c.length];
			// queue[0] is already 0, so the search starts at country 0.
			reached[0] = true;
			int found = 1;
			for (int q = 0; q < found; q++)
				for (Country next : c[queue[q]].getAdjoiningList()) {
					// Each border must be listed from both sides.
					assertTrue(next.isNextTo(queue[q]), boards[b] + ": " + queue[q] + " - " + next.getCode());
					if (!reached[next.getCode()]) { reached[next.getCode()] = true; queue[found++] = next.getCode(); }
				}
			// Every country was reached, so the map is connected.
			assertEquals(c.length, found, boards[b]);
			for (int i = 0; i < c.length; i++) size[c[i].getContinent()]++;
			// The loop stops at the first continent with no countries.
			for (int k = 0; size[k] > 0; k++) assertEquals(size[k], game.world.getBoard().getContinentBonus(k), boards[b]);
			onEdt(() -> game.boardWindow.close());
		}
	}
}
