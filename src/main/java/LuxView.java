/*
 * Draws a game board of country shapes over a themed background, with filler pictures, connection
 * lines, continent outlines, owner-colored fills, army count boxes and a helper text box, plus
 * separate screens for loading, cards, continent bonuses and game over. Setup calls such as
 * setNumCountries, setNumContinents, setShapes, setColors and setCountryContinents fill parallel
 * arrays indexed by country or continent code, which drawRect and the mouse handlers read later.
 * Clicks become a country index passed to the game controller, or toggle a card highlight in card
 * mode. Redraw requests from other threads are queued as dirty rectangles and replayed on the main
 * run loop by a zero-delay timer, and chained one-shot timers drive the selected-country flash and
 * the game-over explosions.
 */
import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSGraphicsContext;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSTimer;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Random;
import java.util.Vector;

/**
 * Registers itself with the controller's view manager in the constructor, so nextPlayer,
 * resetPlayer, gameOver and the country setters can be called from there as well as directly.
 */
public class LuxView extends NSView implements LuxObserver {
        
    /**
     * Selector for flash(String), fired by the one-shot timers that scheduleFlash creates.
     */
    NSSelector flashMessage;

    /**
     * Both statics are read once, when the class is loaded, so the shared controller and its run
     * loop must already exist by then; setNeedsDisplay(boolean) rereads the controller's thread on
     * each call instead.
     */
    private static Thread mainThread = LuxController.shared().mainThread;
    private static NSRunLoop runLoop = LuxController.mainRunLoop;
    
    /**
     * Count of explosions still to fire in the game-over sequence: gameOver sets it to 13 and each
     * randomExplosion call uses one up.
     */
    private int explosionsLeft;
    private NSSelector randomExplosion;
    /**
     * Loaded once and shared by every instance; played by gameOver only when sound is turned on.
     */
    private static final NSSound gameOverSound = NSSound.soundNamed("gameOver");
    
        /**
         * Text of the helper box in the lower corner; lines are split on newlines, and null hides
         * the box.
         */
        String helperText=null;
    /**
     * Attribute dictionaries: a 12-point system font for helper text, centered paragraphs for card
     * names, and 32-point centered text whose color follows the theme for the game-over and
     * continent labels.
     */
    NSDictionary helperTextStyle;
    NSDictionary centeredText;
    NSDictionary bigText;
    private NSMutableParagraphStyle centeredParagraphStyle;
    /**
     * Cached copy of bounds(), refreshed by setFrame; many layout numbers below are taken from it.
     */
    private NSRect bounds;
        /**
         * The arrays below are parallel and indexed by country code; setNumCountries sizes them,
         * so it must run before setShapes, setCountryName or setArmyLocation.
         */
        private NSBezierPath[] shapes;
        private NSRect[] shapeBounds;
        /**
         * Continent code of each country, used as an index into contColors and contBounds.
         */
        private int[] contCodes;
        /**
         * Owning player of each country, an index into colors, or -1 when nobody owns it yet.
         */
        private int[] ownerCode;
        private int[] armies;
        private String[] countryNames;
        /**
         * Optional label position per country from setArmyLocation; when null, drawRect falls back
         * to getCenterOf.
         */
        private NSPoint[] armyLocation;
        
        GameController control;
        private NSImage background;
        private NSImage foreground;
        private NSColor linesColor;
        /**
         * When not null, drawRect draws this text over the board and stops before continent labels
         * and army boxes.
         */
        private String gameOverText;
        
        /**
         * The card arrays are parallel to cards; showCards creates them and hideCards drops them.
         */
        private boolean cardsMode;
        private Card[] cards;
        private NSAttributedString[] cardName;
        private NSPoint[] cardPoint;
        private NSRect[] cardRect;
        private boolean[] cardHighlight;
        private boolean[] wildCard;
        private boolean inCardsPhase;
        private NSImage[] normalCards;
        private NSImage[] hilightedCards;
        private NSDictionary[] playerText;
        
        /**
         * Country whose shape flashes, or -1 when none is selected.
         */
        private int selectedCountry;
        /**
         * Pending one-shot timer for the next flash; flash invalidates it before scheduling the
         * next one.
         */
        private NSTimer nstimer;
        private int whiteTime;
        /**
         * Delay in milliseconds between flashes of the selected country.
         */
        private int otherTime;
        /**
         * While true, drawRect only fills the selected shape white and returns; flash sets it for
         * a single synchronous draw.
         */
        private boolean selectedIsWhite;
        
        /**
         * Player colors, already made translucent by shapeAlpha in setColors; getColor returns
         * them opaque.
         */
        private NSColor colors[];
        private NSColor contColors[];
        /**
         * Cyan outline color at outlineAlpha, drawn as the widest and lowest of the three stroke
         * layers.
         */
        private NSColor contBorderColor;
        /**
         * Union of the shape bounds of each continent, filled in on first use by continentBounds.
         */
        private NSRect contBounds[];
    /**
     * Continent names, given by setContinentName or made up on first use by continentName.
     */
    private String[] contName;
        /**
         * Lines are drawn before the shape strokes and fills; aboveLines are drawn after the
         * fills, so they stay visible on top of countries.
         */
        private Vector lines;
        private Vector aboveLines;    
        
        /**
         * While not null, drawRect shows only this text on white and mouseAction ignores clicks;
         * filler pictures are not placed during loading.
         */
        private String loadText;
        
        /**
         * Army box sizes for one, two and three or more digits.
         */
        private NSSize oneDigitSize;
        private NSSize twoDigitSize;
        private NSSize threeDigitSize;
        
        /**
         * Offset added to each country index to seed made-up names; clearView picks a new one so
         * names change between games.
         */
        private int cardPlus;     
        
        /**
         * Alphas multiply a color's own alpha in transparent(): 0.71 for owner fills, 0.77 for
         * continent borders, 0.44 for the cyan outline.
         */
        private float shapeAlpha = (float) 0.71;
        private float borderAlpha = (float) 0.77;
        private float outlineAlpha = (float) 0.44;
        
        /**
         * Static, so a width change through setBorderWidth applies to every instance; with the
         * default border width of 7 the outline width works out to (int)(7 * 1.4285714285714286) =
         * 10.
         */
        private static int borderWidth = Prefs.getInt("countryBorderWidth", 7);
        private static int outlineWidth = (int) (borderWidth * 1.4285714285714286);

        /**
         * Filler pictures from the theme folder and their positions, index for index; a null
         * position means that picture is not drawn.
         */
        private NSImage[] fillerImages;
        private boolean placedFiller;
        /**
         * Random source for theme foreground, filler and wild card placement and explosions;
         * setNumContinents reseeds it with the board number, so the draws after that follow from
         * the board.
         */
        private NSPoint[] fillerPoints;
        private Random rand;
        
        private NSMenuItem themesMenu;
        private NSMenuItem usePicturesMenuItem;
        
    /**
     * Subview covering the whole board that shows explosions and plays their sound.
     */
    private AnimationView aniView;
        private String currentTheme;
        
        //Used when country and continent names are made up
        private static final String[] preModifiers = { "New ", "Old ", "Upper ", "Lower ", "Republic of ", "United ", "East ", "West ", "North ", "South ", "Free ", "Greater ", "Lesser ", "Dominion of ", "Far ", "Near ", "Funky " };
        private static final String[] starts =  { "Uz", "Cyp", "Can", "Lat", "Russ", "Mex", "Per", "Braz", "Slov", "Chin", "Jap", "Cauc", "Green", "Is", "Proc", "Ken", "Con", "Afr", "Aus", "Ore", "Ark", "Flon", "Vir", "Québ", "Rüt", "Sør", "Ital", "Spok", "Khaz", "Djib", "Chech", "Kol", "Mus", "Cthon", "Q", "El" };
        private static final String[] ends = { "ica", "aq", "ane", "é", "ubi", "go", "an", "a", "il", "land", "ya", "ia", "ico", "stan", "istan", "ada", "u", "us", "isis", "alia", "øn", "ük", "egon", "ypt", "emnos", "éc" };
        private static final String[] postModifiers = { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell", " Ojo" };
                
        /**
         * Largest free, roughly square area found by placeFillerImages, in view coordinates.
         */
        NSRect bigRect = null;
        
        /**
         * When true, countries are filled with their continent color and each continent shows its
         * name and bonus; the next click turns it off.
         */
        private boolean continentMode=false;
        
        /**
         * Menu item passed to showContinentBonuses; mouseAction clears its check mark when a click
         * leaves continent mode.
         */
        private NSMenuItem continentModeMenu;
    /**
     * Rectangles waiting to be redrawn on the main thread, guarded by the synchronized add and
     * next methods.
     */
    private Vector dirtyRects = new Vector();
    
    /**
     * One-shot timer that runs drawDirtyRects on the main run loop; a new one is made only when
     * none is still pending.
     */
    private NSTimer mainRedrawTimer;
    private NSSelector setNeedsDisplayRectSelector = new NSSelector("drawDirtyRects", new Class[]{});
    
        /**
         * Builds images, text styles and selectors, sizes the subview, loads the saved theme
         * (default Ocean) and finally registers as an observer, so the controller's view manager
         * must already exist.
         */
        public LuxView (NSRect frame, GameController con) {
                super(frame);
                control = con;
                // Cached before aniView is created, because the subview takes these bounds as its
                // frame.
                bounds = bounds();
                rand = new Random(); 
                selectedCountry = -1;
                selectedIsWhite = false;
                cardsMode = false;
                whiteTime = 50;
                otherTime = 1000;
                // Image slots 0 to 3 are soldier, tank, jet and wild; drawRect maps a card symbol
                // of -1 to slot 3.
                normalCards = new NSImage[4];
                hilightedCards = new NSImage[4];
        normalCards[0] = NSImage.imageNamed("card_soldier.png");
        hilightedCards[0] = NSImage.imageNamed("card_soldier_over.png");
        normalCards[1] = NSImage.imageNamed("card_tank.png");
        hilightedCards[1] = NSImage.imageNamed("card_tank_over.png");
        normalCards[2] = NSImage.imageNamed("card_jet.png");
        hilightedCards[2] = NSImage.imageNamed("card_jet_over.png");
        normalCards[3] = NSImage.imageNamed("card_wild.png");
        hilightedCards[3] = NSImage.imageNamed("card_wild_over.png");
        
                lines = new Vector();
                aboveLines = new Vector();
                
                // A non-null load text keeps the loading screen up and clicks ignored until
                // setLoadText(null) is called.
                loadText = "Creating The Game...";          
                        
        oneDigitSize = new NSSize(10, 13);
        twoDigitSize = new NSSize(18, 13);
        threeDigitSize = new NSSize(24, 13);
               
                // NSDictionary takes the values array first and the keys array second, so vals and
                // atts must stay in the same order.
                Object[] atts = {"NSFont"};
                Object[] vals = {NSFont.systemFontOfSize(12)};
                helperTextStyle = new NSDictionary(vals, atts);
                centeredParagraphStyle = new NSMutableParagraphStyle();
                centeredParagraphStyle.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
                // 2 = centered alignment
                centeredParagraphStyle.setAlignment(2);
                // Single-entry dictionary: the centered paragraph style under the NSParagraphStyle
                // key.
                centeredText = new NSDictionary(centeredParagraphStyle, "NSParagraphStyle");
                
                atts = new Object[] { "NSFont", "NSColor", "NSParagraphStyle" };
                vals = new Object[] { NSFont.systemFontOfSize(32), NSColor.whiteColor(), centeredParagraphStyle };
                bigText = new NSDictionary(vals, atts);
                
                // The selector is declared with one String argument, so the timer's user info
                // object is passed into flash as its argument.
                flashMessage = new NSSelector("flash", new Class[] { String.class });
                
        // One of two land images is picked at random and later drawn only inside country shapes by
        // drawForeground.
        if(rand.nextBoolean()) {
                        foreground = NSImage.imageNamed("land.jpg");
                } else{
                        foreground = NSImage.imageNamed("land2.jpg");
                }
                // Scaling must be on for the setSize calls in setFrame to stretch the image to the
                // view.
                foreground.setScalesWhenResized(true);
                
                linesColor = NSColor.whiteColor();
                
                randomExplosion = new NSSelector("randomExplosion", new Class[] { String.class });
                
                // The subview must exist before setFrame below, since setFrame resizes it.
                aniView = new AnimationView(bounds);
                addSubview(aniView);
                
                // Also sizes the foreground image; background is still null here, so that step is
                // skipped.
                setFrame(frame);
                
                // loadText is still set at this point, so loadTheme leaves filler placement to the
                // first draw.
                loadTheme(Prefs.get("theme","Ocean"));
                
                //Register with the ViewManager
                control.viewManager.addObserver(this);
        }
        
        String getTheme()
        {
                return currentTheme;
        }
        
        /**
         * Works like a radio group: every item in the sender's menu is unchecked, the sender is
         * checked, and its title is both loaded as the theme and saved as the preference.
         */
        void changeTheme(NSMenuItem sender)
        {
                NSMenu menu = sender.menu();
                for(int i=0; i<menu.numberOfItems(); i++)
                {
                        menu.itemAtIndex(i).setState(0);
                }
                sender.setState(1);
                loadTheme(sender.title());
                // Synced right away, so the choice is on disk without waiting for the preference
                // store's own write.
                Prefs.put("theme", sender.title());
        Prefs.sync();
        }
        
        /**
         * Resets the theme state to white lines and no background, then scans each theme folder
         * that exists for a file named black.color, files starting with background. and any other
         * file, which is tried as a filler picture.
         */
        void loadTheme(String named)
        {
                // A null name, such as a missing preference, is treated as Ocean.
                if(named == null) named = "Ocean";
                // Loading the same theme twice does nothing, so filler pictures are not reloaded
                // or moved.
                if(named.equals(currentTheme)) return;
                currentTheme = named;
                // Cleared so a theme without a background image falls back to the plain white fill
                // in drawRect.
                background = null;
                linesColor = NSColor.whiteColor();
                bigText = new NSDictionary(
                        new Object[] { NSFont.systemFontOfSize(32), NSColor.whiteColor(), centeredParagraphStyle },
                        new Object[] { "NSFont", "NSColor", "NSParagraphStyle" } );
                //We look in three locations for theme files:
                //1. The application bundle's Contents/Resources/Themes folder
                //2. /Library/Application Support/Lux/Themes
                //3. The Themes folder inside the Lux support folder
                String themeLocations[] = {
                        NSBundle.mainBundle().bundlePath()+"/Contents/Resources/Themes/"+named,
                        "/Library/Application Support/Lux/Themes"+File.separator+named,
                LuxController.supportFolderPath()+"Themes"+File.separator+named
                };
                
                // Pictures gathered from all folders that exist for this name; a later folder's
                // background replaces an earlier one.
                Vector fillerPicts = new Vector();
                boolean foundTheme = false;
                // All three locations are scanned, not just the first match, so files from several
                // folders are merged.
                for(int l=0; l<themeLocations.length; l++)
                {
            try{
                File themeDir = new File(themeLocations[l]);                
                // A location that is missing or is not a directory is skipped without counting as
                // found.
                if(themeDir == null || !themeDir.isDirectory()) continue;
                foundTheme = true;
                // listFiles order follows the file system, so the order of filler pictures depends
                // on the folder.
                File themeFiles[] = themeDir.listFiles();
                for(int i=0; i<themeFiles.length; i++)
                {
                // A marker file whose name alone switches lines and large text to black; its
                // contents are not read.
                if(themeFiles[i].getName().equalsIgnoreCase("black.color")){
                            linesColor = NSColor.blackColor();
                            bigText = new NSDictionary(
                                new Object[] { NSFont.systemFontOfSize(32), linesColor, centeredParagraphStyle },
                                new Object[] { "NSFont", "NSColor", "NSParagraphStyle" } );      
                }else if(themeFiles[i].getName().startsWith("background.")){
                                // The image is sized to the current bounds; setFrame keeps it in
                                // step when the view is resized.
                                background = new NSImage(themeFiles[i].getPath(), false);
                background.setScalesWhenResized(true);
                            background.setSize(bounds.size());
                }else{
                // Images are loaded lazily here, so a file that is not a picture may only fail
                // later, when it is drawn.
                try{
                                fillerPicts.add(new NSImage(themeFiles[i].getPath(),true));           
                            }catch(Throwable t) {
                                System.out.println(themeFiles[i].getName() + " could not be loaded as an image file");
                            }
                        }
        }
            }catch(Exception e) {}

                }
                // Falls back to Ocean when no folder was found; if Ocean itself is missing,
                // currentTheme is already Ocean, so the nested call returns at once and does not
                // recurse.
                if(!foundTheme) { debug("Lux -> Couldn't find the specified theme."); loadTheme("Ocean"); return; }
                
                // Positions start at null, so no picture is drawn until placeFillerImages chooses
                // a spot.
                fillerPoints = new NSPoint[fillerPicts.size()];
                fillerImages = new NSImage[fillerPicts.size()];
                for(int i=0; i<fillerPicts.size(); i++)
                {
                        fillerImages[i] = (NSImage)fillerPicts.get(i);
                        fillerPoints[i] = null;
                }
                // A false flag makes the next drawRect place the pictures, which covers themes
                // loaded during the loading screen.
                placedFiller = false;
                // Once the game has loaded, pictures are placed at once and the whole view is
                // redrawn.
                if(loadText == null) { placeFillerImages(); setNeedsDisplay(true); }
        }
    
        /**
         * Toggles filler pictures: turning them off clears every position so drawRect draws none;
         * turning them on records the preference and places a picture again.
         */
        void togglePictures(Object sender)
        {   
                // State 1 is the checked menu state.
                if(((NSMenuItem)sender).state() == 1)
                {
                        ((NSMenuItem)sender).setState(0);
                        // Positions are cleared instead of the images, so turning pictures back on
                        // reuses the loaded images.
                        for(int i=0; i<fillerPoints.length; i++)
                        {
                                fillerPoints[i] = null;
                        }
                } else{
                        ((NSMenuItem)sender).setState(1);
                        placedFiller = false;
                
            // Written before placeFillerImages, which reads this preference to decide whether to
            // place anything.
            Prefs.putInt("usePictures",((NSMenuItem)sender).state());

            placeFillerImages();
        }
        
        setNeedsDisplay(true);
        
                // Records the new state on both paths, including the path that turns pictures off.
                Prefs.putInt("usePictures",((NSMenuItem)sender).state());
        }        

        /**
         * Each color string becomes a player color with the fill alpha, plus a centered text style
         * in that color for highlighted card names; the array index is the player number used by
         * ownerCode.
         */
        void setColors(String[] newColors)
        {
                colors = new NSColor[newColors.length];
                playerText = new NSDictionary[newColors.length];
                NSMutableParagraphStyle para = new NSMutableParagraphStyle();
                para.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
                para.setAlignment(2);
                for( int i=0; i<newColors.length; i++ )
                {
        // The alpha is multiplied into the parsed color's own alpha, so an opaque color ends at
        // 0.71.
        colors[i] =  transparent(LuxController.colorFromString(newColors[i]), shapeAlpha);
        Object[] atts = { "NSColor", "NSParagraphStyle" };
                        Object vals[] = { colors[i], para };
                        playerText[i] = new NSDictionary( vals, atts );
                }
                // The bottom bar gets the same translucent colors.
                control.bottomBarView.setColors( colors );
        }
    
        /**
         * Returns the player's color at full alpha, not the translucent fill used on the board.
         */
        NSColor getColor( int player )
        {
                return solid(colors[player]);
        }
    
        void setCountryContinents( int[] codes )
        {
                contCodes = codes;
        }
    
     
    /**
     * Picks continent colors that stay the same for a given board: the random source is seeded
     * with the board number, up to ten colors come from the first palette without repeats, up to
     * six more from the second, and any further continents are drawn black.
     */
    void setNumContinents( int numContinents )
        {
                // Made here, so setNumContinents must run before drawRect draws outlines.
                contBorderColor = transparent(NSColor.cyanColor(), outlineAlpha);
                contColors = new NSColor[numContinents];
                contBounds = new NSRect[numContinents];
                contName = new String[numContinents];
                NSColor possibleContColors1[] = {
                        NSColor.colorWithCalibratedRGB( (float)0.5, 0, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, (float)0.5, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, 0, (float)0.5, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 1, 1, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 1, 0, (float)0.75, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, (float)0.75, 1, borderAlpha),
                        NSColor.colorWithCalibratedRGB( (float)0.5, 0, (float)0.5, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 1, (float)0.5, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, 0, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 1, 1, 1, borderAlpha) };
                NSColor possibleContColors2[] = {
                        NSColor.colorWithCalibratedRGB( 1, 0, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, 1, 0, borderAlpha),
                        NSColor.colorWithCalibratedRGB( 0, 0, 1, borderAlpha),
                        transparent(NSColor.darkGrayColor(), borderAlpha),
                        transparent(NSColor.lightGrayColor(), borderAlpha),
                        transparent(NSColor.brownColor(), borderAlpha) };
        // Reseeding the shared random source also fixes every later draw from it until the next
        // reseed.
        rand.setSeed(control.ops.boardNumber);
                int i=0;
        // Example with 12 continents: codes 0 to 9 take the ten first-palette colors in seeded
        // order and codes 10 and 11 take two colors from the second palette.
        for( ; i<contColors.length && i<possibleContColors1.length; i++ )
        {
        int choice;
        // Used colors are set to null and skipped; the loop ends because it only runs while a
        // first-palette color is still unused.
        do { choice = rand.nextInt(possibleContColors1.length); } while (possibleContColors1[choice] == null );
            contColors[i] = possibleContColors1[choice];
        possibleContColors1[choice] = null;
            }
        // Continues from where the first loop stopped.
        for( ; i<contColors.length; i++ )
        {
        // More than 16 continents run out of both palettes; the rest get translucent black and a
        // console message.
        if (i >= possibleContColors1.length + possibleContColors2.length){
           contColors[i] = transparent(NSColor.blackColor(), borderAlpha);
           System.out.println("LuxView.setContColors() -> not enough colors. using black.");
                }else{
            int choice;
            // Same draw without repeats as above, over the second palette.
            do { choice = rand.nextInt(possibleContColors2.length); } while (possibleContColors2[choice] == null );
            contColors[i] = possibleContColors2[choice];
            possibleContColors2[choice] = null;
                }
        }
        }
    
        /**
         * A null color leaves the color picked by setNumContinents in place.
         */
        void setContinentColor( int code, NSColor col )
        {
                if(col != null)
                {
                        contColors[code] = col;
                }
        }
        
        /**
         * The color is converted to calibrated RGB first so its components can be read; the given
         * alpha multiplies its existing alpha, so a player color at 0.71 dimmed with 0.5 ends at
         * 0.355.
         */
        private NSColor transparent(NSColor color, float alpha)
        {
                color = color.colorUsingColorSpaceName("NSCalibratedRGBColorSpace");
                return NSColor.colorWithCalibratedRGB(
            color.redComponent(),
            color.greenComponent(),
            color.blueComponent(),
            color.alphaComponent() * alpha);
        }
        
        /**
         * Same conversion as transparent(), with alpha forced to 1.
         */
        private NSColor solid(NSColor color)
        {
                color = color.colorUsingColorSpaceName("NSCalibratedRGBColorSpace");
        return NSColor.colorWithCalibratedRGB(
            color.redComponent(),
            color.greenComponent(),
            color.blueComponent(),
            (float)1);
        }

    /**
     * Resets all per-country arrays for n countries: every country starts unowned (-1) with 1 army
     * and no name or label position.
     */
    void setNumCountries( int n )
        {
                shapes = new NSBezierPath[n];
                shapeBounds = new NSRect[n];
                ownerCode = new int[n];
                armies = new int[n];
                countryNames = new String[n];
                armyLocation = new NSPoint[n];
                // With 1 army each, nothing shows while oneLessArmy is on, because the shown count
                // is armies minus one.
                for( int i=0; i<n; i++ )
                {
                        ownerCode[i] = -1;
                        armies[i] = 1;
                }
        }
    
        /**
         * Keeps the given array itself, not a copy; shapeBounds must already hold at least as many
         * slots, so setNumCountries comes first.
         */
        void setShapes( NSBezierPath[] newshapes )
        {
                shapes = newshapes;
                for( int i=0; i<shapes.length; i++ )
                {
                        shapeBounds[i] = shapes[i].bounds();
                }
        }
        
        /**
         * Converts each GeneralPath and caches its bounds for the cheap hit and redraw tests used
         * elsewhere.
         */
        void setShapes( GeneralPath[] newshapes )
        {
                shapes = new NSBezierPath[newshapes.length];
                for( int i=0; i<shapes.length; i++ )
                {
                        shapes[i] = generalPathToBezierPath(newshapes[i]);
                        shapeBounds[i] = shapes[i].bounds();
                }
        }
        
        /**
         * The type of the first element decides the path: Line2D elements are rebuilt as
         * ExtraLines with coordinates truncated to whole numbers, anything else is kept as it is.
         */
        void setLines( Vector linesNew )
        {
                // A Vector of Line2Ds is converted to ExtraLines; anything else is used as it is.
                try{
                        // Only used to raise ClassCastException when the elements are not Line2Ds.
                        Line2D castTest = (Line2D)linesNew.get(0);
                        lines = new Vector();
                        for (int i=0; i<linesNew.size(); i++)
                        {
                                Line2D line = (Line2D)linesNew.get(i);
                                lines.add( new ExtraLine(new NSPoint((int)line.getP1().getX(),(int)line.getP1().getY()), new NSPoint((int)line.getP2().getX(),(int)line.getP2().getY())));
                        }
                }catch(ClassCastException e){
                        // Keeps the caller's Vector, so later additions from addLineBetweenPoints
                        // go into it.
                        lines = linesNew;
                }
                // Lines drawn above the shapes are dropped on every call.
                aboveLines = new Vector();
        }
        
        /**
         * Resets the board for a new game: lines, card mode, game-over text, helper text and
         * selection are cleared, and filler is placed again on the next draw.
         */
        void clearView() {
                lines = new Vector();
                aboveLines = new Vector();
                cardsMode = false;
                // A new random offset changes the seed of every made-up country name.
                cardPlus = new Random().nextInt();
                gameOverText = null;
                placedFiller = false;
                helperText = null;
                // Clearing the selection also stops the flash timer chain, because flash only
                // reschedules while a country is selected.
                selectCountry(-1);
                control.bottomBarView.clearView();
        }
        
        /**
         * Like clearView, but it keeps lines, names and selection and only clears the overlays
         * before redrawing.
         */
        void clearViewForReuse()
        {
                cardsMode = false;
                gameOverText = null;
                placedFiller = false;
                helperText = null;
                setNeedsDisplay(true);
        }
            
        //Called when the view is resized.
        public void setFrame(NSRect frameRect)
        {
                // Bounds are cached again after the frame change, since drawing and layout read
                // the cached copy.
                super.setFrame(frameRect);
                bounds = bounds();
        // The explosion subview always covers the whole board.
        aniView.setFrame(bounds);
                if (background != null){ background.setSize(bounds.size()); }
        // Background and foreground are stretched to the view, so drawing from aRect lines up with
        // view coordinates.
        foreground.setSize(bounds.size());
                setNeedsDisplay(true);
        }        

        //Used to change the shape of a country after construction.
        void setShape( int j, NSBezierPath shape )
        {
                // Bounds are refreshed too, so hit tests and redraw areas follow the new shape.
                shapes[j] = shape;
                shapeBounds[j] = shape.bounds();
        }
        
        /**
         * Same as above, for a GeneralPath that is converted first.
         */
        void setShape( int j, GeneralPath shape )
        {
                shapes[j] = generalPathToBezierPath(shape);
                shapeBounds[j] = shapes[j].bounds();
        }
        
        /**
         * Parses an "x,y" string and stores it shifted by 5 left and 7 down, so "120,45" becomes
         * (115, 38); a null string leaves the old value, and a string without a comma or with
         * non-integer parts throws.
         */
        void setArmyLocation(int code, String loc)
        {
                if(loc==null) return;
                int commaLoc = loc.indexOf(",");
                // Both parts must parse as integers; surrounding spaces make parseInt throw.
                armyLocation[code] = new NSPoint(Integer.parseInt(loc.substring(0, commaLoc)) - 5, Integer.parseInt(loc.substring(commaLoc+1)) - 7);
        }
            
        // Copies a GeneralPath into an NSBezierPath.
        // Only move, line and close segments are handled.
        static NSBezierPath generalPathToBezierPath(GeneralPath path)
        {
                // Always starts with a moveTo at the first segment's point, whatever that
                // segment's type.
                NSBezierPath shape = new NSBezierPath();
                        // The identity transform leaves coordinates as they are.
                        PathIterator it = path.getPathIterator(new AffineTransform());
                        float[] point = new float[2];
            // Only the first two values are read, which is enough for move and line segments;
            // curve segments are reported through debug and dropped.
            int segType = it.currentSegment(point);
            shape.moveToPoint(new NSPoint(point[0], point[1]));
                        it.next();
            while (!it.isDone()) {
                    segType = it.currentSegment(point);
                                // Example: a square path of move, three lines and close becomes
                                // moveTo, three lineTos and closePath.
                                if(segType == PathIterator.SEG_LINETO) shape.lineToPoint(new NSPoint(point[0], point[1]));
                                else if(segType == PathIterator.SEG_MOVETO) shape.moveToPoint(new NSPoint(point[0], point[1]));
                                else if(segType == PathIterator.SEG_CLOSE) shape.closePath();
                                else debug("Lux -> unknown segType: " + segType);
                it.next();
            }
                        return shape;
        }



    /**
     * The three overloads add to the lines drawn below the shapes, except an ExtraLine marked
     * above, which goes to aboveLines.
     */
    void addLineBetweenPoints(NSPoint p1, NSPoint p2)
        {
                lines.addElement(new ExtraLine(p1, p2));
        }
        /**
         * Coordinates are truncated to whole numbers, as in setLines.
         */
        void addLineBetweenPoints(Point2D p1, Point2D p2)
        {
                lines.addElement(new ExtraLine(new NSPoint((int)p1.getX(),(int)p1.getY()),new NSPoint((int)p2.getX(),(int)p2.getY())));
        }
        void addLineBetweenPoints(ExtraLine line)
        {
                if (line.above) aboveLines.add(line);
                else lines.add(line);
        }

        void setCountryName(int code, String name)
        {
                if(name==null) return;
                countryNames[code] = name;
        }

    /**
     * Makes up a name on first use and caches it, so later draws show the same name; the unseeded
     * random source means the name differs from run to run.
     */
    private String continentName(int cont) {
        if (contName[cont] == null) {
            Random rand = new Random();
            String name=null;
            // Values below 50 of 0 to 99 give a prefix such as East before the start and end
            // parts, otherwise only start and end.
            int format = rand.nextInt(100);
            if (format < 50) {
                name = preModifiers[rand.nextInt(preModifiers.length)] + starts[rand.nextInt(starts.length)] + ends[rand.nextInt(ends.length)];
            } else {
                name = starts[rand.nextInt(starts.length)] + ends[rand.nextInt(ends.length)];
            }
            // Cached here and only replaced by setContinentName with a non-null name.
            contName[cont] = name;
        }
        return contName[cont];
    }
     
    void setContinentName(int cont, String name)
        {
        if (name != null){ contName[cont] = name; }
    }

        /**
         * Returns Wild Card for -1, a stored name when there is one, or a made-up name seeded by
         * index plus cardPoint offset, so the same country keeps the same name within a game.
         */
        private String shapeName(int index) 
        {
                if(index == -1) return "Wild Card";
            if(countryNames[index] != null) return countryNames[index];
                // Seeding from the index makes the choice repeatable: the same index and cardPlus
                // give the same name.
                Random rand = new Random(index + cardPlus);
                String name=null;
                // With format 37, for example, 37 is not below 30 but is below 45, so the name
                // gets a suffix such as Valley.
                int format = rand.nextInt(100);
                if(format <  30)//30
                name = preModifiers[rand.nextInt(preModifiers.length)] + starts[rand.nextInt(starts.length)] + ends[rand.nextInt(ends.length)];
                else if(format <  45)//15
                    name = starts[rand.nextInt(starts.length)] + ends[rand.nextInt(ends.length)] + postModifiers[rand.nextInt(postModifiers.length)];
                else//55
                    name = starts[rand.nextInt(starts.length)] + ends[rand.nextInt(ends.length)];
                // Stored in countryNames, so the name also sticks for later cards.
                countryNames[index] = name;
                return name;
        }

        /**
         * Setting null ends the loading screen; the next draw then places filler pictures.
         */
        void setLoadText( String text )
        {
                loadText = text;
                setNeedsDisplay(true);
        }

        /**
         * Null means the current player's turn text; the strip redrawn is as tall as the old or
         * new text, whichever has more lines, so shrinking text clears leftover lines.
         */
        void setHelperText(String text)
        {
                if(text == null) text = control.ops.playerNames[control.world.currentPlayer] + "'s turn";
                if(!text.equals(helperText))
                {
                        // Example: going from 3 lines to 1 redraws a strip 2 + 17 * 3 = 53 points
                        // tall starting at y = 9.
                        setNeedsDisplay( new NSRect( 10, 9, bounds.width(), 2 + 17*Math.max(countLines(text),countLines(helperText)) ) );
                        helperText = text;
                }
        }
        
        /**
         * Adds a line below the current helper text, or starts it when there is none.
         */
        void addHelperText(String text)
        {
                if (helperText==null) helperText = text;
                else helperText += ("\n"+text);
                // Only the area covering all helper lines is redrawn.
                setNeedsDisplay( new NSRect( 10, 10, bounds.width(), 17*countLines (helperText) ) );
        }
        
        /**
         * Draws in layers, bottom to top: background, foreground inside shapes, lower lines,
         * filler pictures, then either the card screen or the stroke and fill layers, upper lines,
         * and finally game-over text, continent labels or army boxes with the helper box.
         */
        public void drawRect( NSRect aRect )
        {
                // Flash path: flash draws once with this set and once without, so only the white
                // fill happens here and the next draw paints the normal board again.
                if (selectedCountry != -1 && selectedIsWhite ) {
                NSColor.whiteColor().set();
                    shapes[selectedCountry].fill();
            return;
        }
        
        // Loading screen: white fill and the text a third of the way across and halfway up.
        if(loadText != null) {
                NSColor.whiteColor().set();
            NSBezierPath.fillRect(aRect);
                    NSAttributedString str = new NSAttributedString(loadText);
                    NSPoint drawAt = new NSPoint (bounds.width()/3, bounds.height()/2);
                    NSGraphics.drawAttributedString(str, drawAt);
            return;
        }
    
            // 2 = source-over compositing
            if (background != null) {
                    // Copies the background from the same rectangle, which works because setFrame
                    // sized the image to the view.
                    background.compositeToPointFromRect(aRect.origin(), aRect, 2);
            } else {
                    NSColor.whiteColor().set();
                NSBezierPath.fillRect(aRect);
        }
            
                // The foreground image shows through inside country shapes only.
                drawForeground(aRect);
                drawLines(lines);
                
                // Filler is placed lazily on the first draw after the flag is cleared, then drawn
                // at every stored position.
                if(fillerPoints!=null) {
                        if(!placedFiller) {
                                placeFillerImages();
                                placedFiller = true;
                        }
                        for(int f=0; f<fillerPoints.length; f++) {
                                if(fillerPoints[f] != null)
                                        fillerImages[f].compositeToPoint(fillerPoints[f], 2);
                        }
                }
                
                // Card screen: every country is dimmed, then the carded countries are drawn at
                // full strength in three passes, outline, border and fill, so all outlines sit
                // under all borders, and the cards with their names go on top.
                if( cardsMode )
                {
                        // Fills here use each country's owner color, so every country must have an
                        // owner while cards are shown.
                        dimmedShapes( (float)0.5 );
            // Wild cards have code -1 and no country to draw.
            for( int i = 0; i < cards.length; i++ )
            {
                int code = cards[i].getCode();
                if (code != -1) {
                            contBorderColor.set();
                shapes[code].setLineWidth( outlineWidth );
                shapes[code].stroke();
                }
            }
            for( int i = 0; i < cards.length; i++ )
            {
                int code = cards[i].getCode();
                if (code != -1) {
                            contColors[contCodes[code]].set();
                shapes[code].setLineWidth( borderWidth );
                shapes[code].stroke();
                }
            }
            // Filled opaque so carded countries stand out from the dimmed ones.
            for( int i = 0; i < cards.length; i++ )
            {
                int code = cards[i].getCode();
                if (code != -1) {
                            solid( colors[ownerCode[code]] ).set();
                    shapes[code].fill();
                }
            }
            for( int i = 0; i < cards.length; i++ )
            {
                int code = cards[i].getCode();
                int symbol = cards[i].getSymbol();
                // A wild card symbol of -1 uses image slot 3.
                if (symbol == -1) symbol = 3;
                if( cardHighlight[i] )
                    hilightedCards[symbol].compositeToPoint( cardPoint[i], 2 );
                else
                    normalCards[symbol].compositeToPoint( cardPoint[i], 2 );
                // The name goes 82 points above the card origin in a strip 170 wide and 16 tall.
                NSRect drawInRect = new NSRect( cardPoint[i].x(), cardPoint[i].y() + 82, 170, 16 );
                NSGraphics.drawAttributedString(cardName[i], drawInRect);
                        }
            drawHelperText();
                        return;
        }
    
                //Each country shape gets a colored border, each continent gets a colored outline.
                //These are drawn now in three layers...
                NSRect interRect = aRect.rectByInsettingRect(-4.0f,-4.0f);
                // The test rectangle is grown by 4 on each side, so strokes that reach past a
                // shape's bounds are redrawn when a nearby area is dirty.
                for( int i = 0; i < shapes.length; i++ ) 
                        if(shapeBounds[i].intersectsRect(interRect)) {
                                // 1 = round line joins
                                shapes[i].setLineJoinStyle(1);
                        contBorderColor.set();
                shapes[i].setLineWidth( outlineWidth );
                shapes[i].stroke();
                }
                // Continent border layer, narrower than the outline and drawn over it.
                for( int i = 0; i < shapes.length; i++ ) 
                if(shapeBounds[i].intersectsRect(interRect)) {
                        contColors[contCodes[i]].set();
            shapes[i].setLineWidth( borderWidth );
                        shapes[i].stroke();
                }
                // Fills use the plain dirty rectangle, since a fill never reaches past the shape's
                // bounds.
                for( int i = 0; i < shapes.length; i++ ) 
                if(shapeBounds[i].intersectsRect(aRect)) {
                        // Continent mode uses continent colors; otherwise owners get their player
                        // color and unowned countries a 0.75-alpha white.
                        if( continentMode )
                            contColors[contCodes[i]].set();
                        else if (ownerCode[i] != -1)
                            colors[ ownerCode[i] ].set();
                        else
                            transparent(NSColor.whiteColor(),(float)0.75).set();
                    shapes[i].fill();
                }
                
                // Drawn after the fills so these lines stay visible over countries.
                drawLines(aboveLines);
            // The game-over text is drawn in a box inset 40 from the sides and three quarters of
            // the view's height, and nothing else is drawn after it.
            if( gameOverText != null ) {
                NSGraphics.drawAttributedString(new NSAttributedString(gameOverText, bigText),
                                new NSRect(40,0,bounds().width()-80,bounds().height()*3/4));
                        return;
                }
    
            // Continent mode shows a name and bonus label at the middle of each continent's bounds
            // instead of army boxes.
            if (continentMode) {
                    for( int cont = 0; cont < contColors.length; cont++ )
                {
                                // The bonus comes from the controller's board for the same
                                // continent code.
                                NSAttributedString str = new NSAttributedString(continentName(cont)+"\nbonus: " + control.world.getBoard().getContinentBonus(cont), bigText);
                                NSSize strSize = NSGraphics.sizeOfAttributedString(str);
                                // The label box is the text size plus 40 points of width, centered
                                // on the continent.
                                NSRect bonusLabelRect = new NSRect(continentBounds(cont).midX() - 20 - strSize.width()/2, continentBounds(cont).midY() - strSize.height()/2, strSize.width() + 40, strSize.height());
                    // A translucent fill in black or white, picked against the continent color,
                    // keeps the label readable.
                    transparent(contrastingColor(contColors[cont]),(float)0.4).set();
                    NSBezierPath.fillRect(bonusLabelRect);
                    contColors[cont].set();
                    NSBezierPath.strokeRect(bonusLabelRect);
                                NSGraphics.drawAttributedString(str, bonusLabelRect);
                        }
                        return;
        }
    
                // Resets the default stroke width before the army boxes are outlined.
                NSBezierPath.setDefaultLineWidth((float)1.0);
                // Draw Army squares...
        for( int i=0; i < shapes.length; i++ )
        {
            // With oneLessArmy on, a box shows only for more than 1 army, and the shown count is
            // one less; otherwise any positive count shows.
            if( (armies[i] > 1) || continentMode || (armies[i]>0 && !LuxOptions.oneLessArmy) )
            {
                NSPoint centerOf;
                if(armyLocation[i] == null)
                    centerOf = getCenterOf(i);
                else
                    centerOf = armyLocation[i];
                // The box starts 2 left of and 1 above the label point, so the number sits inside
                // it.
                NSPoint textBoxPoint = new NSPoint( centerOf.x() - 2, centerOf.y() + 1 );
                int showNum;
                // Example: 42 armies with oneLessArmy shows 41, which picks the two-digit size of
                // 18 by 13.
                if (LuxOptions.oneLessArmy) showNum = armies[i]-1; else showNum = armies[i];
                NSRect textBox;
                if( showNum < 10 )
                    textBox = new NSRect( textBoxPoint, oneDigitSize );
                else if( showNum < 100 )
                    textBox = new NSRect( textBoxPoint, twoDigitSize );
                else
                    textBox = new NSRect( textBoxPoint, threeDigitSize );
                NSColor.blackColor().set();
                NSBezierPath.strokeRect(textBox);
                NSColor.whiteColor().set();
            NSBezierPath.fillRect(textBox);
                    NSAttributedString str = new NSAttributedString("" + showNum);
                    NSGraphics.drawAttributedString(str, centerOf);
            }
        }                
            
        drawHelperText();
        }    

        /**
         * Returns the union of the bounds of all countries in the continent, computed once and
         * cached.
         */
        private NSRect continentBounds(int cont)
        {
                if (contBounds[cont] == null)
                {
                        NSRect result = new NSRect();
                    for( int i=0; i < contCodes.length; i++ )
                    {
                    if( contCodes[i] == cont )
                    {
                            result = result.rectByUnioningRect(shapeBounds[i]);                                 
            }
        }
            contBounds[cont] = result;
                }
                return contBounds[cont];
        }
        
        /**
         * Black for colors brighter than 0.5, white otherwise.
         */
        private NSColor contrastingColor(NSColor color)
        {
            if( color.brightnessComponent() > 0.5 )
            return NSColor.blackColor();
            else
            return NSColor.whiteColor();
        }
        private NSDictionary contrastingText(NSColor color)
        {
                NSColor contrast = contrastingColor(color);
                Object[] atts = {"NSColor"};
                Object[] vals = {contrast};
                return new NSDictionary(vals,atts);
        }

        /**
         * For each shape in the dirty area, clips to the shape, fills white so transparent parts
         * of the image read as white, and copies the foreground from the same rectangle.
         */
        private void drawForeground(NSRect aRect)
        {
                if (foreground != null) {
                    for (int i=0; i < shapes.length; i++){
                        if(shapeBounds[i].intersectsRect(aRect)) 
                        {
                            // The clip is undone by restoreGraphicsState, so each shape starts
                            // from the unclipped state.
                            NSGraphicsContext.currentContext().saveGraphicsState();
                            shapes[i].addClip();
                        NSColor.whiteColor().set();
                            NSBezierPath.fillRect(aRect);
                            foreground.compositeToPointFromRect(aRect.origin(), aRect, 2);                     
                        NSGraphicsContext.currentContext().restoreGraphicsState();
                        }
                    }
            }
            else return;
        }
        
        /**
         * Each line draws in its own color when it has one, otherwise in the theme's line color.
         */
        private void drawLines( Vector lines )
        {
        for(int i=0; i<lines.size(); i++)
            {
                ExtraLine line = (ExtraLine)lines.get(i);
                if( line.color != null )
                   line.color.set();
                else
                    linesColor.set();
                line.draw();
            }
        }
    
        /**
         * The box is 10 points wider than the text and 17 points tall per line, at (10, 10), with
         * a 0.75-alpha white fill.
         */
        private void drawHelperText()
        {    
                if(helperText==null) return;
        NSAttributedString helper = new NSAttributedString(helperText,helperTextStyle);
                int numlines = countLines(helperText);
                NSRect helperBox = new NSRect(10,10,NSGraphics.sizeOfAttributedString(helper).width()+10,17 * numlines);
        NSColor.blackColor().set();
        NSBezierPath.strokeRect(helperBox);
        transparent(NSColor.whiteColor(), (float)0.75).set();
        NSBezierPath.fillRect(helperBox);
                NSPoint drawAt = new NSPoint(15,12);
                NSGraphics.drawAttributedString(helper,drawAt);
        }
    
        /**
         * Counts newline characters plus one: "a\nb\n" counts 3 and "" counts 1, while null counts
         * 0.
         */
        private int countLines(String text)
        {
                if (text == null) return 0;
                // After each match the index jumps to the newline and the loop's increment steps
                // past it, so each newline is counted once.
                int numlines=1;
                for(int i=0; i<text.length(); i++){
                        i = text.indexOf('\n',i);
                        if (i==-1) break;
                        numlines++;
                }
                return numlines;
        }


        /**
         * Draws the whole board with alphas reduced by the given factor, borders by a further 0.6,
         * as the backdrop for the card screen.
         */
        private void dimmedShapes( float dimmedAlpha )
        {
                for( int i = 0; i < shapes.length; i++ ) {
                transparent(contBorderColor, dimmedAlpha).set();
                        shapes[i].setLineWidth( outlineWidth );
            shapes[i].stroke();
                }
        for( int i = 0; i < shapes.length; i++ ) {
                // With a factor of 0.5, a continent color at 0.77 becomes 0.77 * 0.3 = 0.231.
                transparent(contColors[contCodes[i]], dimmedAlpha * (float)0.6).set();
                shapes[i].setLineWidth( borderWidth );
            shapes[i].stroke();
        }
            // Every country is filled with its owner's color, so an owner of -1 here would index
            // outside colors.
            for( int i = 0; i < shapes.length; i++ ) {
                transparent( colors[ownerCode[i]], dimmedAlpha ).set();
                shapes[i].fill();
        }
        }
        
        /**
         * Starts the flash chain for a newly selected country and redraws the old one; choosing
         * the same country again does nothing.
         */
        public synchronized void selectCountry( int country )
        {
                if(selectedCountry == country) return;
                // Redraws the old country without the flash.
                if(selectedCountry != -1) setNeedsDisplay(shapeBounds[selectedCountry]);
                selectedCountry = country;
                // A zero delay makes the first flash happen on the next pass of the run loop.
                if(selectedCountry != -1) { selectedIsWhite = false; scheduleFlash(0);}
        }
            
        /**
         * Converts milliseconds to seconds and adds a one-shot timer that calls flash on the main
         * run loop.
         */
        private void scheduleFlash( int delayInMillis )
        {
                nstimer = new NSTimer(delayInMillis/1000.0, this, flashMessage, this, false);
                runLoop.addTimerForMode(nstimer, "NSDefaultRunLoopMode");
        }
        
        /**
         * Redraws the selected country synchronously, first white and then normal, and schedules
         * the next flash after otherTime; the chain stops once the selection is -1.
         */
        synchronized void flash(String dummy)
        {    
                // In card mode no flash is drawn, but the timer keeps running until the selection
                // is cleared.
                if (selectedCountry != -1) {
                        if( !cardsMode ) {
                                selectedIsWhite = true;
                        // displayRect draws at once, so the white frame appears before the normal
                        // redraw covers it.
                        displayRect( shapeBounds[selectedCountry] );
                        selectedIsWhite = false;
                        displayRect( shapeBounds[selectedCountry] );
                        }
                
                // Invalidates the timer that has just fired before a new one is made.
                nstimer.invalidate();
                scheduleFlash( otherTime );
                }
        }
    
        /**
         * Both observer callbacks refresh the bottom bar and reset the helper text to the current
         * player's turn.
         */
        public void nextPlayer()
        {
                control.bottomBarView.nextPlayer();
                setHelperText(null);
                
        }
        public void resetPlayer()
        {
                control.bottomBarView.resetPlayer();
                setHelperText(null);
                
        }
    
        /**
         * Tries the middle of the shape's bounds, then points a quarter in from the left and
         * right, then a quarter in from the top and bottom edges, returning the first one inside
         * the shape; if none is inside, it returns the middle anyway.
         */
        private NSPoint getCenterOf(int s)
        {
                NSRect bounds = shapeBounds[s];
                NSPoint center = new NSPoint( bounds.x() + bounds.width()/2.0f, bounds.y() + bounds.height()/2.0f );
                if( shapes[s].containsPoint(center) ) return center;
                center = new NSPoint( bounds.x() + bounds.width()/4.0f, bounds.y() + bounds.height()/2.0f );
                if( shapes[s].containsPoint(center) ) return center;
                center  =new NSPoint( bounds.x() + bounds.width()*3.0f/4.0f, bounds.y() + bounds.height()/2.0f );
                if( shapes[s].containsPoint(center) ) return center;
                center  =new NSPoint( bounds.x() + bounds.width()/2.0f, bounds.y() + bounds.height()/4.0f );
                if( shapes[s].containsPoint(center) ) return center;
                center  =new NSPoint( bounds.x() + bounds.width()/2.0f, bounds.y() + bounds.height()*3.0f/4.0f );
                if( shapes[s].containsPoint(center) ) return center;
                return new NSPoint( bounds.x() + bounds.width()/2.0f, bounds.y() + bounds.height()/2.0f );
        }
    
        /**
         * Drops the controller link; later calls that reach control would throw.
         */
        void kill()
        {
                control=null;
        }
        
        /**
         * A right click counts as the shifted action.
         */
        public void rightMouseDown(NSEvent e) {
        mouseAction(e,true);
        }
        
        /**
         * Shift or Control with a click also counts as the shifted action.
         */
        public void mouseDown(NSEvent e) {
        if ((e.modifierFlags() & NSEvent.ShiftKeyMask)==0 && (e.modifierFlags() & NSEvent.ControlKeyMask)==0) mouseAction(e,false);
        else mouseAction(e,true);
        }
        
        /**
         * Handles a click: ignored while loading, ends continent mode, toggles a card in card
         * mode, or otherwise finds the clicked country and passes it to the controller with the
         * modifier flags and army count.
         */
        public void mouseAction(NSEvent e, boolean shiftPressed) {
                // No clicks while the loading screen is up.
                if(loadText!=null) return;
                
        // A click in continent mode only leaves that mode; it does not select a country.
        if(continentMode) {
                        continentMode = false;
            continentModeMenu.setState(0);
                setNeedsDisplay(true);
                        return;
                }
        
        // A null view converts from window coordinates into this view's coordinates.
        NSPoint loc = convertPointFromView( e.locationInWindow(), null );

        // Cards are tested from last to first, so the card drawn last, which lies on top, gets the
        // click.
        if( cardsMode )
        {
                for( int i = cards.length - 1; i > -1; i-- )
                {
            if( cardRect[i].containsPoint( loc, false ) )
            {
                // A highlighted country card shows its name in the owner's color; an unhighlighted
                // or wild card shows centered plain text.
                cardHighlight[i] = !cardHighlight[i];
                if (cardHighlight[i] && cards[i].getCode() != -1){
                                        cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),playerText[ownerCode[cards[i].getCode()]]);
                    } else {
                    cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),centeredText);
                    }
                    setNeedsDisplay(cardRect[i]);
                return;
            }
        }
            return;
            }
        
                        // Defaults to the count chosen on the bottom bar.
                        int selectedArmies = control.bottomBarView.getNumberSelectedArmies();
                        
                // Passed on so the controller can tell a Command click apart.
                boolean commandPressed = ((e.modifierFlags() & NSEvent.CommandKeyMask) != 0);
                if (!shiftPressed) {                    
                
                // Without the shifted action, Command caps the count at 5 and Option at 10, Option
                // winning when both are held: with 7 flux armies Option gives 7 and Command gives
                // 5.
                if ((e.modifierFlags() & NSEvent.CommandKeyMask) != 0) selectedArmies = Math.min(5,control.bottomBarView.getFluxArmies());
                if ((e.modifierFlags() & NSEvent.AlternateKeyMask) != 0) selectedArmies = Math.min(10,control.bottomBarView.getFluxArmies());
                }
            
                //The search order over the shapes is chosen at random.
                if(Math.random() > 0.5){
                        // The cheap bounds test runs before the path test; when shapes overlap,
                        // the coin flip decides whether the lowest or highest index wins.
                        for( int i = 0; i < shapes.length; i++ )
                        if( shapeBounds[i].containsPoint(loc, false) && shapes[i].containsPoint( loc ) )
                        {
                                control.countryClicked( i, shiftPressed, commandPressed, selectedArmies );
                                        return;
                        }
                        return;
                }
                // Same search from the other end.
                for( int i = shapes.length-1; i > -1; i-- )
                if( shapeBounds[i].containsPoint(loc, false) && shapes[i].containsPoint( loc ) )
        {
                                control.countryClicked( i, shiftPressed, commandPressed, selectedArmies );
            return;
        }
        }

        int getFluxArmies() {
        return control.bottomBarView.getFluxArmies();
        }
        
        /**
         * Accepts country codes within the shapes and owners from -1 to the last player index;
         * anything else only prints a console message.
         */
        public void setCountryOwner( int country, int owner )
        {
                if( country >= 0 && owner >= -1 && country < shapes.length && owner < colors.length )
                {
                        ownerCode[country] = owner;
                // Redraws the country and the bottom bar, which is also told to redraw.
                setNeedsDisplay(shapeBounds[country]);
            control.bottomBarView.setNeedsDisplay(true);
                }
        else
        {
            System.out.println( "Lux -> luxView.setCountryOwner(" + country + ", " + owner + ") bad call" );
        }
        }
    
        /**
         * Any country in range with a non-negative count is accepted; others only print a message.
         */
        public void setCountryArmies( int country, int newArmies )
        {
                if( country >= 0 && newArmies >= 0 && country < shapes.length )
                {
                        armies[country] = newArmies;
                setNeedsDisplay(shapeBounds[country]);
            control.bottomBarView.setNeedsDisplay(true);
        }
        else
        {
            System.out.println( "Lux -> luxView.setCountryArmies(" + country + ", " + newArmies + ") bad call" );
        }
        }

        /**
         * Sets up card mode: each country card is placed centered on its country, each wild card
         * at a random free spot, the given selection is highlighted, and the bottom bar shows the
         * count and the next set's value.
         */
        void showCards( Card[] thecards, boolean inPhase, Card[] selected )
        {
                inCardsPhase = inPhase;
                cards = thecards;
        cardRect = new NSRect[cards.length];
        cardName = new NSAttributedString[cards.length];
        cardPoint = new NSPoint[cards.length];
        cardHighlight = new boolean[cards.length];
        wildCard = new boolean[cards.length];
        // Country cards are placed 85 left and 60 below the middle of the country's bounds; wild
        // cards wait for the second pass, with a null point so they are skipped by the overlap
        // test.
        for( int i = 0; i < cards.length; i++ )
        {
                        cardHighlight[i] = false;
            if(cards[i].getCode() == -1) {
                                wildCard[i] = true;
                                cardPoint[i] = null;
                        cardName[i] = new NSAttributedString("Wild Card", centeredText);
            } else {
                            wildCard[i] = false;
                            cardPoint[i] = new NSPoint(shapeBounds[cards[i].getCode()].midX() - 85, shapeBounds[cards[i].getCode()].midY() - 60 );
                            cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()), centeredText);
                            cardRect[i] = new NSRect( cardPoint[i], normalCards[0].size() );
        }
        }
        // For each wild card, picks a random origin within width minus 200 and height minus 150,
        // so the view must be larger than that, then slides it right past any overlapping card
        // until it fits or leaves the view.
        for( int i = 0; i < cards.length; i++ )
                if(wildCard[i]) {
                        boolean placedCard = false;
                        int tries = 0;
                        while(!placedCard)
                        {
                                NSRect placerRect = new NSRect(new NSPoint(rand.nextInt((int)(bounds.width() - 200)), rand.nextInt((int)(bounds.height() - 150))), normalCards[0].size());
                                // Inner loop: ends when the card is placed or its right edge
                                // passes the view's edge.
                                while(placerRect.maxX() < bounds.maxX() && !placedCard)
                                {
                                        boolean conflicted = false;
                                        for(int c=0; c<cards.length; c++) {
                                                if(cardPoint[c] != null) {
                                                        if(placerRect.intersectsRect(cardRect[c])) {
                                                                // Moves the candidate so its left edge sits at the
                                                                // overlapping card's right edge.
                                                                placerRect = placerRect.rectByOffsettingRect(cardRect[c].maxX() - placerRect.x(), 0);
                                                                conflicted = true;
                                                        }
                                                }
                                        }
                                        // After more than 30 random starts, an overlapping spot is
                                        // accepted as it is.
                                        if(conflicted && tries <=30) continue;
                                        cardPoint[i] = placerRect.origin();
                                        cardRect[i] = placerRect;
                                        placedCard = true;
                                }
                                // Counts random starts, not slides.
                                tries++;
                        }
                }
                
                //Check if we need to do the initial selection of cards.
                if( inPhase && selected != null )
                {
                        // Cards are matched by identity against the first three entries, so
                        // selected must hold at least three.
                        for( int k = 0; k < cards.length; k++ )
                {
                    if( cards[k] == selected[0] || cards[k] == selected[1] || cards[k] == selected[2] )
                    {
                        cardHighlight[k] = true;
                                        if(cards[k].getCode() != -1) cardName[k] = new NSAttributedString(shapeName(cards[k].getCode()),playerText[ownerCode[cards[k].getCode()]]);
                                }
                        }
                }
                
        // Set after all arrays are filled, so drawRect never sees card mode with missing arrays.
        cardsMode = true;
                setNeedsDisplay(true);
        // The next set value comes from the controller.
        control.bottomBarView.showCards( cards.length , control.getNextCardSetValue() );
        }

        /**
         * Leaves card mode and drops the card arrays; getSelectedCards must not be called after
         * this.
         */
        void hideCards()
        {
                cardsMode = false;
                cards = null;
                cardRect = null;
                cardName = null;
                cardPoint = null;
                cardHighlight = null;
            setNeedsDisplay(true);
        control.bottomBarView.hideCards();
        }

        /**
         * Returns the highlighted cards in card order; only valid while cards are shown.
         */
        Vector getSelectedCards()
        {
        Vector selected = new Vector();
                for( int i = 0; i < cards.length; i++ )
        {
            if( cardHighlight[i] )
            {
                selected.add( cards[i] );
            }
        }
            return selected;
        }
        
        boolean cardsMode()
        {
                return cardsMode;
        }
        
        /**
         * Places at most one filler picture: finds the largest free, near-square block of a
         * 20-point grid that lies outside all shapes, centers a picture on it starting from a
         * random one, and keeps the first that clears everything.
         */
        private void placeFillerImages()
        {
        // All positions are cleared first, so a call never adds to pictures placed before.
        for(int f=0; f<fillerImages.length; f++) fillerPoints[f] = null;
            // The usePictures preference defaults to true when missing.
            if(!Prefs.getBoolean("usePictures", true)) return;
            if(fillerImages.length == 0) return;
        
            // Grid size in 20-point cells: an 805-point-wide view gives 40 columns.
            int topX = (int)(bounds.width()/20);
            int topY = (int)(bounds.height()/20);
            
        bigRect = null; // a rectangle from an earlier layout is not used again
        // A cell is free when its corner point lies in no shape.
        boolean[][] free = new boolean[topX][topY];
        for(int x=0; x<topX; x++) {
                for(int y=0; y<topY; y++) {
                    if (isInShapes(new NSPoint(x*20,y*20)) == -1) free[x][y] = true;
                    else free[x][y] = false;
                }
            }
        // For each free cell, the block is grown down one cell at a time; at each height the width
        // counts columns from x whose cells y through y + height - 1 are all free.
        int bigArea = 0;
        for(int x=0; x<topX; x++) {
                for(int y=0; y<topY; y++) {
                    if(free[x][y]) {
                    int height = 0;
                            while(height+y+1 < topY && free[x][y+height+1])
                                { height++;
                                int width = 0;
                                boolean stillGrowingWidth = true; 
                                while(stillGrowingWidth && x+width < topX) {
                                for(int h=0; h<height && stillGrowingWidth; h++)      
                                            if(!free[x+width][y+h]) stillGrowingWidth = false;
                                    if(stillGrowingWidth) width++;
                            }
                            // Area in points: 6 columns by 4 cells is 6 * 4 * 400 = 9600.
                            int area = width*height*20*20;
                                // Keeps only blocks at most twice as wide as tall and twice as
                                // tall as wide: 6 by 4 passes since 6 <= 8 and 4 <= 12.
                                if(area > bigArea && width <= 2*height && height <= 2* width) {
                                    bigArea = area;
                                    bigRect = new NSRect(x*20, y*20, width*20, height*20);
                                }
                            }
                    }
                }
            }
        // No free block means no picture.
        if(bigRect == null) return; // no free rectangle, so no room for a picture
        boolean placedImage = false;
            // Starting at a random index and wrapping around tries every picture once.
            int start = rand.nextInt(fillerImages.length);
            for(int fi=0; fi<fillerImages.length && !placedImage; fi++)
            {
                int f = (fi+start) % fillerImages.length;
            if(fillerPoints[f] == null) {
                    // The picture is centered on the block, so it may reach past the block's
                    // edges.
                    NSRect fillerRect = new NSRect(new NSPoint(bigRect.midX() - fillerImages[f].size().width()/2, bigRect.midY() - fillerImages[f].size().height()/2), fillerImages[f].size());
                        // Placed only when it touches no shape's bounds or other picture and its
                        // origin is above zero on both axes.
                        if(rectIsClearOfStuff(fillerRect) && fillerRect.x() > 0 && fillerRect.y() > 0)
                    {
                        fillerPoints[f] = fillerRect.origin();
                        placedImage = true;
                    }
                }
                }
        }
        
        /**
         * Returns the first country containing the point, or -1.
         */
        private int isInShapes(NSPoint p)
        {
                for(int i=0; i<shapes.length; i++)
                {
                        if(shapeBounds[i].containsPoint(p, false) && shapes[i].containsPoint(p)) return i;
                }
                return -1;
        }
        
        /**
         * True when the rectangle touches no country's bounds and no placed filler picture.
         */
        private boolean rectIsClearOfStuff(NSRect r) {
                for(int i=0; i<shapes.length; i++)
            {
                if(r.intersectsRect(shapeBounds[i])) return false;
            }
            for(int f=0; f<fillerImages.length; f++) {
                if(fillerPoints[f] != null) {
                   if(r.intersectsRect(new NSRect(fillerPoints[f],fillerImages[f].size()))) return false;                            
                }
            }
            return true;
        }
        
        /**
         * Tests a rectangle three times as wide and as tall, centered on the given one, against
         * the placed filler pictures.
         */
        private boolean conflictsWithFiller(NSRect placerRect) {
            NSRect bufferRect = new NSRect(placerRect.x() -placerRect.width(), placerRect.y()-placerRect.height(), placerRect.width()*3, placerRect.height()*3);
            for(int f=0; f<fillerImages.length; f++) {
                if(fillerPoints[f] != null)
                {
                    if(bufferRect.intersectsRect(new NSRect(fillerPoints[f],fillerImages[f].size()))) return true;                            
                }
            }
                return false;
        }
    
        /**
         * Shows the end text, clears the selection, plays the sound if enabled and starts a chain
         * of 13 explosions.
         */
        public void gameOver( String endText )
        {
                gameOverText = endText;
                selectCountry(-1);
                if( LuxOptions.useSound )
                        gameOverSound.play();
                // randomExplosion uses one per call.
                explosionsLeft = 13;
        // A zero-delay one-shot timer runs the first explosion on the main run loop.
        runLoop.addTimerForMode( new NSTimer( 0.0, this, randomExplosion, this, false ), "NSDefaultRunLoopMode" );
                setNeedsDisplay(true);
        }
        
        /**
         * Explodes a random country and, while any remain, schedules the next explosion 0.1
         * seconds later, so 13 explosions take about 1.3 seconds.
         */
        void randomExplosion(String dummy) 
        {
                if( explosionsLeft <= 0 ) return;
                
                        explode( rand.nextInt(shapes.length) );
                explosionsLeft--;
                runLoop.addTimerForMode( new NSTimer( 0.1, this, randomExplosion, this, false ), "NSDefaultRunLoopMode" );
        }
        
        /**
         * Returning true tells Cocoa that nothing behind this view needs drawing first.
         */
        public boolean isOpaque()
        {
                return true;
        }
        
        /**
         * Changes the static widths shared by every instance; a width of 14 gives an outline of
         * 20.
         */
        public void setBorderWidth( int width )
        {
                borderWidth = width;
                outlineWidth = (int)(width*1.4285714285714286);
                setNeedsDisplay(true);
        }
        
        /**
         * Flushed so messages show up right away in the console.
         */
        static void debug( Object text )
        {
                System.out.println(text);
                System.out.flush();
        }
        
        /**
         * Toggles continent mode and keeps the sender so mouseAction can clear its check mark
         * later.
         */
        public void showContinentBonuses(Object sender) {
                continentModeMenu = (NSMenuItem)sender;
                continentMode=!continentMode;
            continentModeMenu.setState(continentMode ? 1 : 0 );
                setNeedsDisplay(true);
        }
        
        /**
         * The explosion setting decides the count per call: 1 gives one half the time, 3 gives one
         * or two, 4 gives two, and other values give one; with a setting of 0 nothing happens
         * unless poofs are on, which gives one.
         */
        public void explode(int code) {
        if( LuxOptions.explosions!=0 || LuxOptions.usePoofs )
        {
                // Example: setting 3 always orders one, then a coin flip may add a second.
                switch( LuxOptions.explosions )
        {
            case 3:
                orderExplosion(code);
                if( rand.nextBoolean() ) orderExplosion(code);
                break;
            case 4:
                orderExplosion(code);
                orderExplosion(code);
                break;
            case 1:
                if( rand.nextBoolean() ) orderExplosion(code);
                break;
            default:
                orderExplosion(code);
                break;
        }
        }
        // The sound plays whenever sound is on, even when no explosion was ordered.
        if( LuxOptions.useSound ) aniView.explosionSound();
        }
                

        /**
         * Picks a random point at least 10 points inside the country's bounds; max(1, ...) keeps
         * nextInt's bound positive, so a shape 15 wide puts the point 10 from its left edge.
         */
        private void orderExplosion( int code )
        {
                NSPoint loc = new NSPoint( shapeBounds[code].x() + 10    + rand.nextInt( Math.max(1,(int)shapeBounds[code].width() - 20 ) ),
                                 shapeBounds[code].y() + 10 + rand.nextInt( Math.max(1,(int)shapeBounds[code].height() - 20) ) );
        aniView.explosionCenteredAt(loc);
        }
        
        public boolean acceptsFirstMouse(NSEvent theEvent){
                return true;
        }
        
        public boolean acceptsFirstResponder() {
                return true;
        }
        
        /**
         * Keys c, f and e go to the controller's card, fortify and end-turn actions; any other key
         * is passed to the window.
         */
        public void keyDown(NSEvent e) {
                String key = e.characters();
                if(key.equals("c")) control.buttonCards(this);
                else if(key.equals("f")) control.buttonFortify(this);
                else if(key.equals("e")) control.buttonEndTurn(this);
                else window().keyDown(e);
        }
    
    // Methods to enqueue and dequeue rectangles to redraw when a redraw is
        // requested from a thread other than the main thread.
        synchronized void addDirtyRect(NSRect rect)
        {
        dirtyRects.add(rect);
        }
        
        /**
         * Returns the oldest queued rectangle, or null when the queue is empty.
         */
        synchronized NSRect nextDirtyRect()
        {
                if(dirtyRects.size() == 0) return null;
        return (NSRect)dirtyRects.remove(0);
        }
        
        /**
         * On the main thread this marks the view directly; from any other thread it queues the
         * whole bounds and makes sure a zero-delay timer will replay the queue on the main run
         * loop.
         */
        public void setNeedsDisplay(boolean flag)
        {
            if ( Thread.currentThread() == LuxController.shared().mainThread) super.setNeedsDisplay(flag);
        else {
        addDirtyRect(bounds);
        // A timer that has not fired yet is still valid, so requests that arrive before it fires
        // share it.
        if(mainRedrawTimer == null || !mainRedrawTimer.isValid())
                {
        mainRedrawTimer = new NSTimer(0.0, this, setNeedsDisplayRectSelector, null, false);
            runLoop.addTimerForMode(mainRedrawTimer, "NSDefaultRunLoopMode");
        }
        }
        }
        
        /**
         * Same as above, for one rectangle; here the static copy of the main thread is compared.
         */
        public void setNeedsDisplay(NSRect rect)
        {
            if ( Thread.currentThread() == mainThread) super.setNeedsDisplay(rect);
        else {
                addDirtyRect(rect);
                if(mainRedrawTimer == null || !mainRedrawTimer.isValid())
                {
            mainRedrawTimer = new NSTimer(0.0, this, setNeedsDisplayRectSelector, null, false);
            runLoop.addTimerForMode(mainRedrawTimer, "NSDefaultRunLoopMode");
        }
        }
        } 
        
        /**
         * Runs on the main run loop, so each setNeedsDisplay(rect) call here takes the direct path
         * and drains the queue.
         */
        public void drawDirtyRects()
        {
                NSRect rect;
                while( (rect = nextDirtyRect()) != null )
        {
            setNeedsDisplay(rect);
        }
        }
}
