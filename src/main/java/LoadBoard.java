import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Loads the board of a game, and makes the random boards: countries grown on a grid of
 * hexagons, gathered in continents with water around and between them, and sea lanes so that
 * every country can be reached. The same size and number always give the same board.
 */
public class LoadBoard {
	/** the hexagons' radius in pixels; the rows and columns of water kept along the map's edge **/
	private static final int HEX = 7, EDGE = 2;
	/** the corners of a hexagon, counterclockwise from the upper right, in half columns and half radii **/
	private static final int[] cornerX = {1, 0, -1, -1, 0, 1}, cornerY = {1, 2, 1, -1, -2, -1};

	/** loads the board of control's options into it; a failure throws **/
	public LoadBoard(GameController control) throws Exception {
		// The board file is made sure of before loading; errors from either reach the caller.
		control.ops.ensureBoardFile();
		control.ops.boardFile.load(control);
	}

	/** writes the random boards that are missing, so the next map loads at once **/
	public LoadBoard() {
		for (int s=0; s<LuxOptions.boardSizes.length; s++)
			for (int n=0; n<LuxOptions.randomBoardsPerSize; n++) {
				// Boards already on disk are kept; a failure is printed and the rest are still
				// made.
				if (new File(randomBoardPath(LuxOptions.boardSizes[s], n)).exists()) continue;
				try { saveRandomBoard(LuxOptions.boardSizes[s], n); }
				catch (Throwable e) { System.out.println("Lux -> could not write the random board " + LuxOptions.boardSizes[s] + n + ": " + e); }
			}
	}

	static String randomBoardPath(String size, int number) {
		return LuxController.supportFolderPath() + "Boards" + File.separator + "Random" + File.separator + size + number + ".luxb";
	}

	/** generates the random board of that size and number and writes it to its file **/
	static void saveRandomBoard(String size, int number) throws Exception {
		LuxOptions ops = new LuxOptions();
		ops.boardSize = size;
		ops.setBoardSize();
		// The seed depends only on size and number, so each pair always yields the same board.
		String board = new LoadBoard(ops.width, ops.height, new Random((size + number).hashCode() * 0x9E3779B97F4A7C15L)).xml(size + " " + number);
		File file = new File(randomBoardPath(size, number));
		file.getParentFile().mkdirs();
		// written aside and then renamed, so no one reads a half written board
		File temp = File.createTempFile(size + number, ".tmp", file.getParentFile());
		PrintWriter out = new PrintWriter(new FileWriter(temp));
		out.print(board);
		out.close();
		if (!temp.renameTo(file)) throw new Exception("could not write " + file);
	}

	// ---------------------------------------------------------------------------------
	// the generator
	// ---------------------------------------------------------------------------------

	private int width, height, cols, rows, countries;
	private double left, bottom, colWidth, rowHeight;
	private Random rand;
	/** per cell: its continent and its country, -1 for water **/
	private int[] cont, owner;
	private int[] contCountries;
	private TreeSet[] adjoining;
	private Vector seaLanes;

	private LoadBoard(int width, int height, Random rand) throws Exception {
		this.width = width;
		this.height = height;
		this.rand = rand;
		// Pointy-topped hexagons: columns sqrt(3) radii apart, rows 1.5 radii, so about 12.12 and
		// 10.5 pixels.
		colWidth = Math.sqrt(3) * HEX;
		rowHeight = 1.5 * HEX;
		// Odd rows shift half a column, so the grid needs cols + 0.5 columns; width 600 gives
		// 49.49 - 0.5, so 48 columns, and left is about 12.05.
		cols = (int) (width / colWidth - 0.5);
		// Height 400 gives (400 - 14) / 10.5 = 36.8, so 37 rows, and bottom = (400 - 378) / 2 =
		// 11.
		rows = (int) ((height - 2 * HEX) / rowHeight) + 1;
		left = (width - colWidth * (cols - 0.5)) / 2;
		bottom = (height - rowHeight * (rows - 1)) / 2;
		// about 20, 30, 45 and 60 countries from small to huge
		countries = (int) (20 * Math.pow(width * height / 240000.0, 0.8)) - 1 + rand.nextInt(4);
		// A rejected board is drawn again from the same random stream, so retries stay repeatable;
		// at most 101 tries are made.
		for (int attempt=0; !makeBoard(); attempt++)
			if (attempt == 100) throw new Exception("no random board could be made");
	}

	/**
	 * Odd rows sit half a column to the right; / binds before &, so this is the row's parity.
	 */
	private double x(int cell) { return left + colWidth * (cell % cols + 0.5 * (cell / cols & 1)); }
	private double y(int cell) { return bottom + rowHeight * (cell / cols); }

	/** the cell across side k of cell (side k runs from corner k to corner k+1), -1 off the grid **/
	private int neighbour(int cell, int k) {
		// On an even row the cells above and below are at columns c-1 and c, on an odd row at c
		// and c+1; that is why the column offsets depend on odd.
		int odd = cell / cols & 1;
		int c = cell % cols + new int[] {odd, odd-1, -1, odd-1, odd, 1}[k];
		int r = cell / cols + new int[] {1, 1, 0, -1, -1, 0}[k];
		if (c < 0 || r < 0 || c >= cols || r >= rows) return -1;
		return r * cols + c;
	}

	/** corner k of a cell as one number; neighbouring cells give the same number for a shared corner **/
	private int corner(int cell, int k) {
		// Half columns times 4096 plus half radii, each shifted by 2 so no corner goes negative.
		// Cell 0's top corner and the lower left corner of the cell above right of it both give
		// 2*4096 + 4 = 8196.
		return (2 * (cell % cols) + (cell / cols & 1) + cornerX[k] + 2) * 4096 + 3 * (cell / cols) + cornerY[k] + 2;
	}

	private String point(int corner) {
		// Undoes the shift of corner and turns half columns and half radii back into pixels.
		return Math.round(left + (corner / 4096 - 2) * colWidth / 2) + "," + Math.round(bottom + (corner % 4096 - 2) * HEX / 2.0);
	}

	private double distance(int a, int b) { return Math.hypot(x(a) - x(b), y(a) - y(b)); }

	/** is a cell within steps of cell owned by another continent than k? **/
	private boolean nearOther(int cell, int k, int steps) {
		if (cont[cell] != -1 && cont[cell] != k) return true;
		for (int i=0; steps > 0 && i<6; i++) {
			int n = neighbour(cell, i);
			if (n != -1 && nearOther(n, k, steps - 1)) return true;
		}
		return false;
	}

	/** of a few random cells, the one farthest from the seeds already chosen **/
	private int pickSeed(Vector cells, int[] seeds, int chosen) {
		int best = -1;
		double bestDistance = -1;
		// Ten tries; with no seed chosen yet every distance is MAX_VALUE, so the first try wins.
		for (int t=0; t<10; t++) {
			int cell = (Integer) cells.get(rand.nextInt(cells.size()));
			double d = Double.MAX_VALUE;
			for (int s=0; s<chosen; s++) d = Math.min(d, distance(cell, seeds[s]));
			if (d > bestDistance) { best = cell; bestDistance = d; }
		}
		return best;
	}

	/**
	 * grows each region from its seed, one cell at a time to the region furthest behind its
	 * target, into the cells that region may take. Returns the regions' sizes.
	 */
	private int[] grow(int[] region, int[] seeds, int[] target, int k) {
		Vector[] frontier = new Vector[seeds.length];
		int[] size = new int[seeds.length];
		for (int j=0; j<seeds.length; j++) {
			frontier[j] = new Vector();
			frontier[j].add(seeds[j]);
		}
		while (true) {
			int j = -1;
			for (int i=0; i<seeds.length; i++)
				if (frontier[i].size() > 0 && size[i] < target[i] && (j == -1 || size[i] * target[j] < size[j] * target[i])) j = i;
			if (j == -1) return size;
			// A random frontier cell makes the shapes ragged; a cell can sit in several frontiers
			// and is skipped once taken.
			int cell = (Integer) frontier[j].remove(rand.nextInt(frontier[j].size()));
			// continents keep two cells of water from each other, countries stay in their continent
			if (region[cell] != -1 || (k == -1 ? !inner(cell, EDGE) || nearOther(cell, j, 2) : cont[cell] != k)) continue;
			region[cell] = j;
			size[j]++;
			for (int i=0; i<6; i++) {
				int n = neighbour(cell, i);
				if (n != -1 && region[n] == -1) frontier[j].add(n);
			}
		}
	}

	/** is the cell more than margin cells from the map's edge? **/
	private boolean inner(int cell, int margin) {
		int c = cell % cols, r = cell / cols;
		return c >= margin && r >= margin && c < cols - margin && r < rows - margin;
	}

	private Vector cellsWhere(int[] region, int value) {
		Vector cells = new Vector();
		for (int i=0; i<region.length; i++)
			if (region[i] == value) cells.add(i);
		return cells;
	}

	private boolean makeBoard() {
		// 20 countries give 3 or 4 continents.
		int continents = countries / 7 + 1 + rand.nextInt(2);
		// each continent gets 2 to 9 countries
		contCountries = new int[continents];
		for (int k=0; k<continents; k++) contCountries[k] = 2;
		// This ends because 9 per continent always exceeds the countries: 9 * (countries/7 + 1) >
		// countries.
		for (int spare = countries - 2 * continents; spare > 0; ) {
			int k = rand.nextInt(continents);
			if (contCountries[k] < 9) { contCountries[k]++; spare--; }
		}
		cont = new int[cols * rows];
		for (int i=0; i<cont.length; i++) cont[i] = -1;
		int[] seeds = new int[continents], target = new int[continents];
		// the continents start away from the edge, and cover about half of the map inside it
		Vector middle = new Vector();
		for (int i=0; i<cont.length; i++) if (inner(i, EDGE + 4)) middle.add(i);
		// Half the cells inside the edge, shared by the countries: 48 by 37 with 20 countries
		// gives 44*33/2/20 = 36 cells.
		int perCountry = (cols - 2 * EDGE) * (rows - 2 * EDGE) / 2 / countries;
		for (int k=0; k<continents; k++) {
			seeds[k] = pickSeed(middle, seeds, k);
			target[k] = contCountries[k] * perCountry;
		}
		int[] size = grow(cont, seeds, target, -1);
		for (int k=0; k<continents; k++)
			if (size[k] < target[k] * 3 / 4) return false;
		// Lakes become land before the continents are split, so their cells go to countries too.
		fillLakes();

		// the countries of each continent, numbered continent by continent
		owner = new int[cont.length];
		for (int i=0; i<owner.length; i++) owner[i] = -1;
		int first = 0;
		for (int k=0; k<continents; k++) {
			Vector cells = cellsWhere(cont, k);
			int[] region = new int[cont.length], countrySeeds = new int[contCountries[k]], countryTarget = new int[contCountries[k]];
			for (int i=0; i<region.length; i++) region[i] = -1;
			for (int j=0; j<countrySeeds.length; j++) {
				countrySeeds[j] = pickSeed(cells, countrySeeds, j);
				// Each country may take the whole continent, so growth stops only when the cells
				// run out, shared by grow's balancing.
				countryTarget[j] = cells.size();
			}
			size = grow(region, countrySeeds, countryTarget, k);
			for (int j=0; j<size.length; j++)
				if (size[j] < perCountry / 4) return false;
			for (int i=0; i<region.length; i++)
				if (region[i] != -1) owner[i] = first + region[i];
			first += countrySeeds.length;
		}

		adjoining = new TreeSet[countries];
		for (int c=0; c<countries; c++) adjoining[c] = new TreeSet();
		for (int i=0; i<owner.length; i++)
			for (int k=0; k<6; k++) {
				int n = neighbour(i, k);
				// Each cell of a touching pair adds the other, so land neighbours are listed both
				// ways.
				if (owner[i] != -1 && n != -1 && owner[n] != -1 && owner[n] != owner[i]) adjoining[owner[i]].add(owner[n]);
			}
		addSeaLanes(continents);
		// The board is kept only if every country can be reached from country 0.
		return allConnected();
	}

	/** water that the sea can't reach becomes land of a continent beside it **/
	private void fillLakes() {
		boolean[] sea = new boolean[cont.length];
		Vector queue = new Vector();
		// The flood starts at cell 0, which is always water, because continents keep EDGE cells
		// from the map's edge.
		queue.add(0);
		sea[0] = true;
		for (int q=0; q<queue.size(); q++) {
			int cell = (Integer) queue.get(q);
			for (int k=0; k<6; k++) {
				int n = neighbour(cell, k);
				if (n != -1 && !sea[n] && cont[n] == -1) { sea[n] = true; queue.add(n); }
			}
		}
		// Repeated until nothing changes, so a lake fills in from its shores; a cell takes the
		// first continent found in side order.
		for (boolean changed = true; changed; ) {
			changed = false;
			for (int i=0; i<cont.length; i++)
				for (int k=0; cont[i] == -1 && !sea[i] && k<6; k++) {
					int n = neighbour(i, k);
					if (n != -1 && cont[n] != -1) { cont[i] = cont[n]; changed = true; }
				}
		}
	}

	/**
	 * joins the continents by the shortest crossings that pass over no other land until all are
	 * joined, then adds a few more of the shortest.
	 */
	private void addSeaLanes(int continents) {
		Vector coast = new Vector();
		int[] countryCont = new int[countries];
		for (int i=0; i<cont.length; i++) {
			if (cont[i] == -1) continue;
			countryCont[owner[i]] = cont[i];
			for (int k=0; k<6; k++) {
				int n = neighbour(i, k);
				if (n != -1 && cont[n] == -1) { coast.add(i); break; }
			}
		}
		// continents that meet on land are joined already
		int[] group = new int[continents];
		for (int k=0; k<continents; k++) group[k] = k;
		for (int c=0; c<countries; c++)
			for (Iterator it = adjoining[c].iterator(); it.hasNext(); )
				join(group, countryCont[c], countryCont[(Integer) it.next()]);
		// the shortest crossing between each two continents, shortest first
		TreeMap crossings = new TreeMap();
		for (int a=0; a<coast.size(); a++)
			for (int b=a+1; b<coast.size(); b++) {
				int ca = (Integer) coast.get(a), cb = (Integer) coast.get(b);
				if (cont[ca] == cont[cb]) continue;
				// One key per unordered pair: continents 1 and 3 of 4 give 1*4 + 3 = 7.
				Integer pair = Math.min(cont[ca], cont[cb]) * continents + Math.max(cont[ca], cont[cb]);
				int[] best = (int[]) crossings.get(pair);
				if (best == null || distance(ca, cb) < distance(best[0], best[1])) crossings.put(pair, new int[] {ca, cb});
			}
		Vector sorted = new Vector(crossings.values());
		Collections.sort(sorted, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(distance(((int[]) a)[0], ((int[]) a)[1]), distance(((int[]) b)[0], ((int[]) b)[1]));
			}
		});
		seaLanes = new Vector();
		// After the lanes that join groups, up to continents/4 more that join nothing new; 5
		// continents allow 1.
		int extra = continents / 4;
		for (int i=0; i<sorted.size(); i++) {
			int[] lane = (int[]) sorted.get(i);
			// Shortest first, as in Kruskal's algorithm, so the joining lanes are the shortest
			// that pass over no third continent.
			if (crossesLand(lane)) continue;
			// join merges the groups even as it answers, so a lane is taken only if it joins new
			// groups or an extra is left.
			if (!join(group, cont[lane[0]], cont[lane[1]])) {
				if (extra == 0) continue;
				extra--;
			}
			seaLanes.add(lane);
			adjoining[owner[lane[0]]].add(owner[lane[1]]);
			adjoining[owner[lane[1]]].add(owner[lane[0]]);
		}
	}

	/** puts continents a and b in one group; false if they already were **/
	private boolean join(int[] group, int a, int b) {
		while (group[a] != a) a = group[a];
		while (group[b] != b) b = group[b];
		group[a] = b;
		return a != b;
	}

	/** does the lane pass near a cell of a third continent? **/
	private boolean crossesLand(int[] lane) {
		double ax = x(lane[0]), ay = y(lane[0]), dx = x(lane[1]) - ax, dy = y(lane[1]) - ay;
		for (int i=0; i<cont.length; i++) {
			if (cont[i] == -1 || cont[i] == cont[lane[0]] || cont[i] == cont[lane[1]]) continue;
			// t places the cell's nearest point on the lane, held between its two ends; land
			// within 1.5 radii, 10.5 pixels, counts as crossed.
			double t = Math.max(0, Math.min(1, ((x(i) - ax) * dx + (y(i) - ay) * dy) / (dx * dx + dy * dy)));
			if (Math.hypot(ax + t * dx - x(i), ay + t * dy - y(i)) < 1.5 * HEX) return true;
		}
		return false;
	}

	private boolean allConnected() {
		boolean[] reached = new boolean[countries];
		Vector queue = new Vector();
		queue.add(0);
		reached[0] = true;
		for (int q=0; q<queue.size(); q++)
			for (Iterator it = adjoining[(Integer) queue.get(q)].iterator(); it.hasNext(); ) {
				int n = (Integer) it.next();
				if (!reached[n]) { reached[n] = true; queue.add(n); }
			}
		// Every reached country is queued once, so the queue's length counts them.
		return queue.size() == countries;
	}

	/** the board in the XML luxboard format **/
	private String xml(String title) {
		StringBuffer out = new StringBuffer("<luxboard>\n<version>1.0</version>\n");
		out.append("<width>" + width + "</width>\n<height>" + height + "</height>\n<title>" + title + "</title>\n");
		int[] depth = depths();
		// country runs on across continents, matching makeBoard's numbering.
		int country = 0;
		// each continent's bonus is its number of countries
		for (int k=0; k<contCountries.length; k++) {
			out.append("<continent>\n<bonus>" + contCountries[k] + "</bonus>\n");
			for (int end = country + contCountries[k]; country < end; country++) {
				out.append("<country>\n<id>" + country + "</id>\n<adjoining>");
				for (Iterator it = adjoining[country].iterator(); it.hasNext(); )
					out.append(it.next() + (it.hasNext() ? "," : "</adjoining>\n"));
				// the army box goes on the cell deepest inside the country, of those the nearest to its middle
				double midX = 0, midY = 0, best = -Double.MAX_VALUE;
				int army = -1, cells = 0;
				for (int i=0; i<owner.length; i++)
					if (owner[i] == country) { midX += x(i); midY += y(i); cells++; }
				for (int i=0; i<owner.length; i++) {
					// The factor 1000 lets depth decide and distance to the middle only break
					// ties, while a country is under 1000 pixels across.
					double score = 1000 * depth[i] - Math.hypot(x(i) - midX / cells, y(i) - midY / cells);
					if (owner[i] == country && score > best) { army = i; best = score; }
				}
				out.append("<armylocation>" + Math.round(x(army)) + "," + Math.round(y(army)) + "</armylocation>\n");
				// the sides facing another country or water, corner to corner, joined into outlines
				TreeMap next = new TreeMap();
				for (int i=0; i<owner.length; i++)
					for (int s=0; owner[i] == country && s<6; s++) {
						int n = neighbour(i, s);
						// Each outer side is keyed by its start corner, going counterclockwise
						// round the cell, so following next walks the outline round.
						if (n == -1 || owner[n] != country) next.put(corner(i, s), corner(i, (s + 1) % 6));
					}
				while (!next.isEmpty()) {
					// Each pass takes one closed outline; a country with a hole or in two parts
					// gets more than one polygon.
					Object start = next.firstKey(), at = start;
					out.append("<polygon>");
					do {
						out.append(point((Integer) at) + " ");
						at = next.remove(at);
					} while (!start.equals(at));
					// Drops the trailing space.
					out.setLength(out.length() - 1);
					out.append("</polygon>\n");
				}
				out.append("</country>\n");
			}
			out.append("</continent>\n");
		}
		for (int i=0; i<seaLanes.size(); i++) {
			int[] lane = (int[]) seaLanes.get(i);
			out.append("<line><position>" + Math.round(x(lane[0])) + "," + Math.round(y(lane[0])) + " " + Math.round(x(lane[1])) + "," + Math.round(y(lane[1])) + "</position></line>\n");
		}
		return out.append("</luxboard>\n").toString();
	}

	/** per land cell, how many cells lie between it and its country's border **/
	private int[] depths() {
		int[] depth = new int[owner.length];
		Vector queue = new Vector();
		for (int i=0; i<owner.length; i++) {
			depth[i] = -1;
			// Cells touching another country, water or the map's edge start at 0, and a breadth
			// first search numbers the rest; water stays -1.
			for (int k=0; owner[i] != -1 && k<6; k++) {
				int n = neighbour(i, k);
				if (n == -1 || owner[n] != owner[i]) { depth[i] = 0; queue.add(i); break; }
			}
		}
		for (int q=0; q<queue.size(); q++) {
			int cell = (Integer) queue.get(q);
			for (int k=0; k<6; k++) {
				int n = neighbour(cell, k);
				if (n != -1 && owner[n] == owner[cell] && depth[n] == -1) { depth[n] = depth[cell] + 1; queue.add(n); }
			}
		}
		return depth;
	}
}
