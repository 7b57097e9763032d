/*
 * Reads a Lux board file wholly into memory as text, then builds the game board through a
 * GameController by handing country counts, continent membership and bonuses, adjacency, polygon
 * outlines and extra lines to its world and view. Two layouts are handled: a first line of exactly
 * "luxboard-1.0" marks the older line-based format, parsed by loadVersion1 with a private read
 * cursor, and anything else is read as tagged XML through XML.extract. Every constructor resolves
 * a path and calls createFromPath, so contents is filled before load, saveCustom or saveResized
 * read it. saveCustom writes the stored text back out unchanged, and saveResized writes a scaled
 * XML copy.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
* boardfile allows transparent reading and writing of the board files used by lux,
* whether in xml or not.
*/
public class BoardFile implements Serializable
{
  /**
   * Bare file name with its extension, set by createFromPath; shown in load messages and used as
   * the default name by pathCustom and saveCustom.
   */
  private String filename;
  /**
   * Whole file text with every line ending in "\n"; both parsers and both save methods read from
   * this, never from the file again.
   */
  private String contents;
  /**
   * Set only when the first line equals "luxboard-1.0"; load uses it to pick loadVersion1.
   */
  private boolean version1 = false;
  
  /**
   * Random boards live at Boards/Random/<boardSize><boardNumber>.luxb, so "small" and 3 give
   * "small3.luxb"; when that file is absent LoadBoard.saveRandomBoard is called first so the read
   * that follows can find it.
   */
  public BoardFile(String boardSize, int boardNumber) throws Exception {
    String path =
    LuxController.supportFolderPath() +
    "Boards" + File.separator + "Random" +
    File.separator + boardSize + boardNumber + ".luxb";
    if (!(new File(path).exists())) LoadBoard.saveRandomBoard(boardSize, boardNumber);
    createFromPath(path);
  }
  
  public BoardFile(String path) throws Exception {
    createFromPath(path);
  }
  
  /**
   * The custom flag is never read; this form looks in Boards/Saved and appends ".luxb" to the name
   * given.
   */
  public BoardFile(String filename, boolean custom) throws Exception {
    createFromPath(
      LuxController.supportFolderPath() +
      "Boards" + File.separator + "Saved" +
      File.separator + filename + ".luxb");
  }

  private void createFromPath(String path) throws Exception {
    // Keeps the part after the last separator. The ".luxb" extension stays, which pathCustom and
    // saveCustom rely on.
    filename = new File(path).getName();
    // A missing or unreadable file throws out of the constructor, as nothing here catches it.
    BufferedReader in = new BufferedReader(new FileReader(path));
    StringBuffer inputBuffer = new StringBuffer();
    // The first line is read apart so it can be tested for the version marker; on an empty file
    // readLine gives null and StringBuffer.append writes the text "null".
    String temp = in.readLine();
    inputBuffer.append(temp);
    inputBuffer.append("\n");
    if ("luxboard-1.0".equals(temp)) version1 = true;

    while((temp = in.readLine()) != null) {
      inputBuffer.append(temp);
      inputBuffer.append("\n");
    }
    in.close();
    contents = inputBuffer.toString();
  }
  
  /** load the data from this boardfile into control.
  world and luxview are just used for their data structures.*/
  void load(GameController control) throws Exception {
    // The XML path reads width and height first so setBoardSize can run, then theme, title and
    // counts, then each continent with its countries, then continent assignments, bonuses and
    // extra lines.
    control.luxView.setLoadText("loading file " + filename);
    if (version1) loadVersion1(control);
    else {
      LuxWorld luxWorld = control.world;
      LuxView luxView = control.luxView;
      luxView.setLoadText("initializing general parameters");
      control.ops.width = Integer.parseInt(XML.extract("width", contents));
      control.ops.height = Integer.parseInt(XML.extract("height", contents));
      control.setBoardSize();
      String theme = XML.extract("theme", contents);
      if (theme != null) control.luxView.loadTheme(theme);
      control.setBoardName(XML.extract("title", contents));
      // The country count sizes contCodes, and ids read later index it, so each id must lie in
      // 0..numCountries-1 or the load stops with ArrayIndexOutOfBoundsException.
      int numCountries = XML.count("country", contents);
      luxWorld.setNumCountries(numCountries);
      luxView.setNumCountries(numCountries);
      luxView.setLoadText("absorbing the data for " + numCountries + " countries");
      int [] contCodes = new int[numCountries];
      int maxCont = XML.count ("continent", contents);
      luxView.setNumContinents(maxCont);
      int [] contBonus = new int[maxCont];
      // Each loop runs until XML.extract returns null for the next index, so continents are
      // numbered 0, 1, 2... in document order.
      for (int cont=0; true; cont++) {
        String continentXml = XML.extract("continent", contents, cont);
        if (continentXml == null) break;
        contBonus[cont] = Integer.parseInt(XML.extract("bonus", continentXml));
        String colorString = XML.extract("color", continentXml);
        if (colorString != null) luxView.setContinentColor (cont, LuxController.colorFromString(colorString));
        luxView.setContinentName (cont, XML.extract ("continentname", continentXml));
        for (int c=0; true; c++) {
          String countryXml = XML.extract("country", continentXml, c);
          if (countryXml == null) break;
          int code = Integer.parseInt(XML.extract("id", countryXml));
          // A country's continent is the index of the continent element it sits inside, not a
          // value stored with the country.
          contCodes[code] = cont;
          luxView.setCountryName (code, XML.extract("name", countryXml));
          // The adjoining tag is a comma list, so "2,5,7" makes three addCountryAdjoining calls
          // from this country.
          StringTokenizer tok = new StringTokenizer(XML.extract("adjoining", countryXml), ",");
          while(tok.hasMoreTokens()) {
            int newCode = Integer.parseInt(tok.nextToken());
            luxWorld.addCountryAdjoining(code, newCode);
          }
          // One GeneralPath collects every polygon of the country as a separate closed subpath, so
          // a country may be made of several pieces.
          GeneralPath shape = new GeneralPath();
          for (int polygonIndex=0; true; polygonIndex++) {
            String polygonXml = XML.extract("polygon", countryXml, polygonIndex);
            if (polygonXml == null) break;
  	    // Splitting on both spaces and commas reads "10,20 30,40 50,60" as the pairs (10,20),
  	    // (30,40), (50,60); an odd count of numbers throws NoSuchElementException in the lineTo
  	    // loop.
  	    tok = new StringTokenizer(polygonXml, " ,");
  	    int firstX = Integer.parseInt(tok.nextToken());
  	    int firstY = Integer.parseInt(tok.nextToken());
  	
  	    shape.moveTo(firstX, firstY);
  	
  	    while (tok.hasMoreTokens()) shape.lineTo(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
  	
              shape.lineTo(firstX, firstY);
  	    shape.closePath();
          }
          luxView.setShape(code, shape);
          // The raw armylocation text is passed on and is null when the tag is absent.
          luxView.setArmyLocation(code, XML.extract ("armylocation", countryXml));
        }
      }
      luxView.setLoadText("it's all in the details (doing them now)");
      // Assignments are handed over only after all countries are read, since contCodes is filled
      // by id from every continent.
      luxWorld.setCountryContinents(contCodes);
      luxView.setCountryContinents(contCodes);
      luxWorld.setContBonusValues(contBonus);
      // Each line element's text goes whole to ExtraLine, which does its own parsing.
      for (int h=0; true; h++) {
        String temp = XML.extract("line", contents, h);
        if (temp == null) break;
        luxView.addLineBetweenPoints(new ExtraLine(temp));
      }
      luxView.setLoadText("the board is ready to go");
    }
  }

  /**
   * The older format has fixed sections in this order, each behind a one-line header that is read
   * and dropped: country count, one continent code per country, one adjacency list per country,
   * one bonus per continent, one shape per country, then extra lines to the end.
   */
  void loadVersion1(GameController control) throws Exception {
    int j;
    // Board size comes from the options, as this format stores no width or height.
    control.ops.setBoardSize();
    control.setBoardSize();
    LuxWorld luxWorld = control.world;
    LuxView luxView = control.luxView;
    String input;

    // The cursor starts at 0, so this re-reads the first line that createFromPath already tested.
    input = readLine();
    if (!"luxboard-1.0".equals(input)) {
      // The cursor is reset before throwing so a later read starts from the top.
      close();
      System.out.println("Lux -> bad version in the board file in " +
                        "loadFromFileNonXML() with file  '" + filename + "'");
      throw new Exception ("Bad version in a non-XML boardFile");
    }

    input = readLine(); // next line is # of countries
    int numCountries = Integer.parseInt(input);
    luxWorld.setNumCountries(numCountries);
    luxView.setNumCountries(numCountries);
    luxView.setLoadText("loading " + numCountries + " countries");

    input = readLine(); // skip the section header, then read countries to continents
    int [] contCodes = new int[numCountries];
    for (j=0; j<numCountries; j++) {
      input = readLine();
      contCodes[j] = Integer.parseInt(input);
    }
    luxWorld.setCountryContinents(contCodes);
    luxView.setCountryContinents(contCodes);
    luxView.setLoadText("resolving the web");

    input = readLine(); // skip the section header, then read adjoining lists
    for (j=0; j<numCountries; j++) {
      input = readLine();

      StringTokenizer tok = new StringTokenizer(input, ",");
      while(tok.hasMoreTokens()) {
        int newCode = Integer.parseInt(tok.nextToken());
        luxWorld.addCountryAdjoining(j, newCode);
      }
    }

    luxView.setLoadText("adding super-happy bonus values");
    int maxCont=0;
    // The continent count is the highest code plus one, so codes {0,2,1,2} give 3 continents and
    // the bonus section must then hold exactly 3 lines.
    for (int i=0; i<numCountries; i++) maxCont = Math.max(maxCont, contCodes[i]);
    maxCont++;

    luxView.setNumContinents(maxCont);

    input = readLine();  // skip the section header, then read continent bonuses
    int [] contBonus = new int[maxCont];
    for (j=0; j<maxCont; j++) {
      input = readLine();
      contBonus[j] = Integer.parseInt(input);
    }
    luxWorld.setContBonusValues(contBonus);
    luxView.setLoadText("connecting the dots");

    input = readLine(); // skip the section header, then read country shapes

    // Each shape line is a single polygon; closePath joins the last point back to the first, so
    // the first point need not repeat.
    for (j=0; j<numCountries; j++) {
      input = readLine();
      StringTokenizer tok = new StringTokenizer(input, " ,");

      GeneralPath shape = new GeneralPath();
      shape.moveTo(Integer.parseInt(tok.nextToken()),
                   Integer.parseInt(tok.nextToken()));

      while(tok.hasMoreTokens()) {
	shape.lineTo(Integer.parseInt(tok.nextToken()),
		     Integer.parseInt(tok.nextToken()));
      }

      shape.closePath();
      luxView.setShape(j, shape);
    }

    luxView.setLoadText("adding the naughty bits");
    input = readLine();  // skip the section header, then read extra lines

    // Reads until readLine returns null at the end of contents; each line needs at least four
    // numbers, parsed into p1 and p2, while ExtraLine is given the raw line.
    while ((input = readLine()) != null) {
      StringTokenizer tok = new StringTokenizer (input, " ,");
      Point2D p1 = new  Point2D.Double (Integer.parseInt (tok.nextToken()), Integer.parseInt (tok.nextToken()));
      Point2D p2 = new  Point2D.Double (Integer.parseInt (tok.nextToken()), Integer.parseInt (tok.nextToken()));
      luxView.addLineBetweenPoints(new ExtraLine(input, true));
    }

    close();

  }

  /** use these for parsing individual non-xml lines **/
  // not sent with the options, so a client's copy reads from the top even while the host reads
  private transient int mark = 0;

  /**
   * Returns the text from mark up to the next '\n' and moves mark past it; since every line in
   * contents ends with "\n", the last line is returned normally and the following call returns
   * null and rewinds mark to 0.
   */
  private String readLine() {
    int nextMark = contents.indexOf('\n', mark);
    if (nextMark == -1) { 
      mark = 0;
      return null;
    }
    String line = contents.substring(mark, nextMark);
    mark = nextMark + 1;
    return line;
  }

  /** this just resets the mark. **/
  private void close() {
    mark = 0;
  }


  
  /** returns the path to the lux board file in our custom dir **/
  String pathCustom() {
    return LuxController.supportFolderPath() + "Boards" +
      File.separator + "Saved" + File.separator + filename; }

  /** save to the local custom directory.  if filename is null, use the same filename as originally passed in **/
  void saveCustom(String withFilename) {
    // A null name falls back to filename, which still carries ".luxb".
    if (withFilename == null) withFilename = filename;
    File file = new File(LuxController.supportFolderPath() + "Boards" +
      File.separator + "Saved" + File.separator + withFilename);

    // An existing file is left as it is, and the caller is not told that nothing was written.
    if (!file.exists()) {  // only save if it doesn't exist yet
      try {
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        String line;
        while ((line = readLine()) != null) out.println(line);
        out.close();
      } catch (Throwable e) {
        System.out.println("Lux -> error in BoardFile.saveCustom().");
        e.printStackTrace();
      }
    }
  }

  /** does the path exist? **/
  boolean existsCustom() { return (new File(pathCustom()).exists()); }



  void debug(Object text) {
    System.out.println(text);
    System.out.flush();
  }

  

  /** saves a copy of this board scaled by percent to "withFilename" in the custom dir.
  if that file exists, a numbered variant of the name is used instead.
  **/
  public void saveResized(float percent, String withFilename) {
    /** the tags copied from the source board **/
    String [] boardRequired = {"version"};
    // Optional tags are copied only when present; required tags are always written, and a missing
    // one comes out as the text "null" through string concatenation.
    String [] boardOptional = {"theme", "title", "author", "email", "webpage"};
    String [] continentRequired = {"bonus"};
    String [] continentOptional = {"color",  "continentname"};
    String [] countryRequired = {"id", "adjoining"};
    String [] countryOptional = {"name"};
    String [] lineOptional = {"color", "width", "above"};


    StringBuffer result = new StringBuffer("<luxboard>\n");

    for (int i=0;i<boardRequired.length; i++)
      result.append("<" + boardRequired[i] + ">" + XML.extract(boardRequired[i], contents) + "</" + boardRequired[i] + ">\n");
    // percent is a factor, so 1.0 keeps the size; the int cast truncates, so 0.5 on a height of
    // 601 gives 300.
    result.append("<height>" + (int)(percent * Integer.parseInt(XML.extract("height", contents))) + "</height>\n");
    result.append("<width>" + (int)(percent * Integer.parseInt(XML.extract("width", contents))) + "</width>\n");
    String temp;
    for (int i=0;i<boardOptional.length; i++) {
      temp = XML.extract(boardOptional[i], contents);
      if (temp != null) result.append("<" + boardOptional[i] + ">" + temp + "</" + boardOptional[i] + ">\n"); 
    }
    for (int cont=0; true; cont++) {
      String continentXml = XML.extract("continent", contents, cont);
      if (continentXml == null) break;
      result.append("<continent>\n");
      for (int i=0;i<continentRequired.length; i++)
        result.append("<" + continentRequired[i] + ">" + XML.extract(continentRequired[i], continentXml) + "</" + continentRequired[i] + ">\n");
      for (int i=0;i<continentOptional.length; i++) {
        temp = XML.extract(continentOptional[i], continentXml);
        if (temp != null) result.append("<" + continentOptional[i] + ">" + temp + "</" + continentOptional[i] + ">\n");
      }
      
      for (int c=0; true; c++) {
        String countryXml = XML.extract("country", continentXml, c);
        if (countryXml == null) break;

        result.append("<country>\n");
          for (int i=0;i<countryRequired.length; i++)
            result.append("<" + countryRequired[i] + ">" + XML.extract(countryRequired[i], countryXml) + "</" + countryRequired[i] + ">\n");
          for (int i=0;i<countryOptional.length; i++) {
            temp = XML.extract(countryOptional[i], countryXml);
            if (temp != null)  result.append("<" + countryOptional[i] + ">" + temp + "</" + countryOptional[i] + ">\n");
          }
          // The "x,y" text is split at its first comma, so "100,45" at 0.5 becomes "50,22".
          temp = XML.extract ("armylocation", countryXml);
          if (temp != null) {
            int divideAt = temp.indexOf(",");
            int x = Integer.parseInt(temp.substring(0, divideAt));
            int y = Integer.parseInt(temp.substring(divideAt+1));
            result.append("<armylocation>" + (int)(x * percent) + "," + (int)(y*percent) + "</armylocation>\n");
          }

          for (int polygonIndex=0; true; polygonIndex++) {
  	    String polygonXml = XML.extract("polygon", countryXml, polygonIndex);
  	    if (polygonXml == null) break;

  	    result.append("<polygon>");
          // The do-while always reads at least one pair and writes each scaled pair as "x,y " with
          // a trailing space.
          StringTokenizer tok = new StringTokenizer(polygonXml, " ,");
          do {
            int x = Integer.parseInt(tok.nextToken());
            int y = Integer.parseInt(tok.nextToken());
            result.append((int)(x*percent) + "," + (int)(percent*y) + " ");
          } while (tok.hasMoreTokens());
  	  result.append("</polygon>\n");
  	  }
  	
        result.append("</country>\n");
      }
      result.append("</continent>\n");
    }
    for (int h=0; true; h++) {
      String lineXml = XML.extract("line", contents, h);
      if (lineXml == null) break;
      result.append("<line>");
      for (int i=0;i<lineOptional.length; i++) {
        temp = XML.extract(lineOptional[i], lineXml);
        if (temp != null) result.append("<" + lineOptional[i] + ">" + temp + "</" + lineOptional[i] + ">\n");
      }
      
      // Unlike the optional line tags, position is always read and its coordinates are scaled like
      // polygon points.
      String pos = XML.extract("position", lineXml);
      result.append("<position>");
      StringTokenizer tok = new StringTokenizer(pos, " ,");
      do {
        int x = Integer.parseInt(tok.nextToken());
        int y = Integer.parseInt(tok.nextToken());
        result.append((int)(x*percent) + "," + (int)(percent*y) + " ");
      } while (tok.hasMoreTokens());

  	  result.append("</position>\n");
    	  
      result.append("</line>\n");
    }


    result.append("</luxboard>\n");
    File file = new File(LuxController.supportFolderPath() + "Boards" +
      File.separator + "Saved" + File.separator + withFilename);
    // On a name clash the last five characters (the ".luxb") are cut and numbered names are tried
    // until one is free, so an existing "map.luxb" leads to "map.1.luxb", then "map.2.luxb".
    if (file.exists()) {
      String base = LuxController.supportFolderPath() + "Boards" +
      File.separator + "Saved" + File.separator + withFilename.substring(0, withFilename.length()-5);
      int count = 1;
      do file = new File(base + "." + (count++) + ".luxb"); while (file.exists());
    }
    // Write errors are printed and swallowed, so the caller cannot tell whether the copy was
    // saved.
    try {
      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      out.print(result);
      out.close();
    } catch (Throwable e) {
      System.out.println("Lux -> error in BoardFile.saveCustom().");
      e.printStackTrace();
    }
  }

}
