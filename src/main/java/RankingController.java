/*
 * Shows a table of win statistics read from the user defaults, grouped either by player name or by
 * agent. setupData scans the defaults for keys starting with nameGamesPlayed_ or agentGamesPlayed_
 * and builds one row per match from that key's companion keys, filling rows and numberRows. The
 * table view reads these rows through the data source methods. reorder sorts rows in place
 * whenever a column is selected and saves that column to Prefs. switchRankings flips between the
 * two groupings and rebuilds the data, while clearRankings asks for confirmation in a sheet and
 * sheetDidEnd deletes the keys of the current grouping.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.Enumeration;
import java.util.Vector;

public class RankingController {

    private NSWindow rankingsWindow;
    private NSTableView rankingsTableView;
    /**
     * Count of entries in rows, kept in step by setupData; the sort loops and the table's row
     * count use it rather than rows.size().
     */
    private int numberRows;
    private Vector rows;
    private static RankingController singleton;
    /**
     * Identifier of the column that rows are currently sorted by; null makes the next reorder do a
     * full sort instead of a reversal.
     */
    String lastId;
    private NSButton switchButton;
    private NSButton clearButton;
    /**
     * True when rows are keyed by player name and false when keyed by agent.
     */
    private boolean byName = true;

    public static void show() {
        if (singleton == null) {
            singleton = new RankingController();
        }
        singleton.showRankings(singleton);
    }

    private RankingController() {
        NSApplication.loadNibNamed("Rankings", this);
        rankingsTableView.setTarget(this);
        // Clicking the table sends reorder; its String argument is not used.
        rankingsTableView.setAction(new NSSelector("reorder", new Class[]{String.class}));
        // Selects the saved sort column, defaulting to Percentage, then sorts by it; reorder
        // returns at once if no column ends up selected.
        rankingsTableView.selectColumn(rankingsTableView.columnWithIdentifier(Prefs.get("rankingSort", "Percentage")), false);
        reorder("foo");
    }

    public void reorder(String dummy) {
        if (rankingsTableView.selectedColumn() == -1) {
            return;
        }
        // The column identifiers double as the keys of each row dictionary.
        String id = (String) ((NSTableColumn) (rankingsTableView.tableColumns().objectAtIndex(rankingsTableView.selectedColumn()))).identifier();
        if (id.equals(lastId)) {
            // Same column selected again: reverse the current order
            for (int i = 0; i < numberRows / 2; i++) {
                // Each pass swaps the i-th row from each end, so rows a,b,c,d become d,b,c,a after
                // pass 0 and d,c,b,a after pass 1; with an odd count the middle row stays put.
                rows.add(i, rows.remove(numberRows - (i + 1)));
                rows.add(numberRows - (i + 1), rows.remove(i + 1));
            }
        } else {
            // Bubble sort that repeats full passes until a pass makes no swap. Name and Agent sort
            // A to Z ignoring case, and every other column is parsed as a float and sorted highest
            // first.
            boolean madeChange = true;
            while (madeChange) {
                madeChange = false;
                for (int i = 0; i < numberRows - 1; i++) {
                    if (id.equals("Name") || id.equals("Agent")) {
                        if (((String) ((NSDictionary) rows.get(i)).objectForKey(id)).compareToIgnoreCase((String) ((NSDictionary) rows.get(i + 1)).objectForKey(id)) > 0) {
                            rows.add(i, rows.remove(i + 1));
                            madeChange = true;
                        }
                    } else {
                        if (Float.parseFloat((String) ((NSDictionary) rows.get(i)).objectForKey(id)) < Float.parseFloat((String) ((NSDictionary) rows.get(i + 1)).objectForKey(id))) {
                            rows.add(i, rows.remove(i + 1));
                            madeChange = true;
                        }
                    }
                }
            }
        }
        // Place is shown ascending: reverse the descending sort once
        if (!"Place".equals(lastId) && "Place".equals(id)) {
            // Setting lastId to Place before the recursive call makes that call take the reversal
            // branch, which turns the descending result into ascending order.
            lastId = id;
            reorder("foo");
        }
        lastId = id;
        rankingsTableView.reloadData();
        // Saved so that the constructor can select the same column next time.
        Prefs.put("rankingSort", id);
    }

    public void showRankings(Object sender) {
        lastId = null;
        // Stored as the opposite value because switchRankings flips it, so it ends on the saved
        // choice and writes that choice back.
        byName = !Prefs.getBoolean("rankByName", false);
        switchRankings(this);
        // Resizes the window to fit the number of rows just loaded.
        rankingsWindow.setFrame(windowWillUseStandardFrame(rankingsWindow, null), false);
        rankingsWindow.makeKeyAndOrderFront(this);
        LuxController.shared().addMe(rankingsWindow);
    }

    private void setupData() {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        NSDictionary d = defs.dictionaryRepresentation();
        java.util.Enumeration e = d.keyEnumerator();
        rows = new Vector();
        numberRows = 0;
        if (byName) {
            Object[] columns = {"Name", "Played", "Won", "Lost", "Percentage", "Rounds", "Place"};
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                // The text after the prefix builds the companion keys, so an entry called Bob is
                // read from nameGamesWon_Bob, nameRoundsTotal_Bob and so on.
                if (k.startsWith("nameGamesPlayed_")) {
                    String n = k.substring("nameGamesPlayed_".length());
                    int p = Prefs.getInt(k, 0);
                    int w = Prefs.getInt("nameGamesWon_" + n, 0);
                    int l = p - w;
                    // With 8 played and 3 won, Lost is 5 and Percentage is 37.5. Rounds and Place
                    // are totals divided by the recorded games count, which is 1 when that key is
                    // missing.
                    float pct = (((float) (100 * w)) / (float) p);
                    float nsgr = (float) Prefs.getInt("nameNewStatsGamesRecorded_" + n, 1);
                    float rnds = ((float) Prefs.getInt("nameRoundsTotal_" + n, 0)) / nsgr;
                    float plac = ((float) Prefs.getInt("namePlacementTotal_" + n, 0)) / nsgr;
                    numberRows++;
                    // Every value is stored as a string, so reorder parses the numeric columns
                    // back with Float.parseFloat.
                    Object[] rowData = {n, "" + p, "" + w, "" + l, nice(pct), nice(rnds), nice(plac)};
                    rows.add(new NSDictionary(rowData, columns));
                }
            }
        } else {
            Object[] columns = {"Agent", "Played", "Won", "Lost", "Percentage", "Rounds", "Place"};
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                if (k.startsWith("agentGamesPlayed_")) {
                    String n = k.substring("agentGamesPlayed_".length());
                    int p = Prefs.getInt(k, 0);
                    int w = Prefs.getInt("agentGamesWon_" + n, 0);
                    int l = p - w;
                    float pct = (((float) (100 * w)) / (float) p);
                    float nsgr = (float) Prefs.getInt("agentNewStatsGamesRecorded_" + n, 1);
                    float rnds = ((float) Prefs.getInt("agentRoundsTotal_" + n, 0)) / nsgr;
                    float plac = ((float) Prefs.getInt("agentPlacementTotal_" + n, 0)) / nsgr;
                    Object[] rowData = {n, "" + p, "" + w, "" + l, nice(pct), nice(rnds), nice(plac)};
                    rows.add(new NSDictionary(rowData, columns));
                    numberRows++;
                }
            }
        }
    }

    public void switchRankings(Object sender) {
        // Flipping the grouping and clearing lastId come first, so setupData reads the new
        // grouping and reorder does a full sort instead of a reversal.
        byName = !byName;
        lastId = null;
        Prefs.putBoolean("rankByName", byName);
        // Column 0 gets the grouping's identifier as well as its title, because reorder and
        // tableViewObjectValueForLocation both look up row values by column identifier.
        if (byName) {
            ((NSTableColumn) (rankingsTableView.tableColumns().objectAtIndex(0))).setIdentifier("Name");
            ((NSTableColumn) (rankingsTableView.tableColumns().objectAtIndex(0))).headerCell().setStringValue("Name");
            switchButton.setTitle("View By Agent");
            clearButton.setTitle("Clear Name Rankings");
        } else {
            ((NSTableColumn) (rankingsTableView.tableColumns().objectAtIndex(0))).setIdentifier("Agent");
            ((NSTableColumn) (rankingsTableView.tableColumns().objectAtIndex(0))).headerCell().setStringValue("Agent");
            switchButton.setTitle("View By Name");
            clearButton.setTitle("Clear Agent Rankings");
        }
        setupData();
        // After a switch, the table is always sorted by column 4, whatever column was saved.
        rankingsTableView.selectColumn(4, false);
        reorder("dummy");
        rankingsTableView.reloadData();
    }

    public void clearRankings(Object sender) {
        String msg;
        if (byName) {
            msg = "Are you sure you want to clear all name-based rankings?";
        } else {
            msg = "Are you sure you want to clear all agent-based rankings?";
        }
        NSAlertPanel.beginInformationalAlertSheet("Clear Rankings", "Yes", "Cancel", null, rankingsWindow, this, new NSSelector("sheetDidEnd", new Class[]{NSWindow.class, int.class, Object.class}), null, null, msg);
    }

    public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
        // Only the Yes button, which is the default return, clears anything; Cancel leaves the
        // defaults untouched.
        if (returnCode == NSAlertPanel.DefaultReturn) {
            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            NSDictionary d = defs.dictionaryRepresentation();
            java.util.Enumeration e = d.keyEnumerator();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                // For each played key of the current grouping, the four companion keys with the
                // same suffix are removed too, so no partial stats remain.
                if (byName && k.startsWith("nameGamesPlayed_")) {
                    String n = k.substring("nameGamesPlayed_".length());
                    defs.removeObjectForKey(k);
                    defs.removeObjectForKey("nameGamesWon_" + n);
                    defs.removeObjectForKey("nameNewStatsGamesRecorded_" + n);
                    defs.removeObjectForKey("nameRoundsTotal_" + n);
                    defs.removeObjectForKey("namePlacementTotal_" + n);
                } else if (!byName && k.startsWith("agentGamesPlayed_")) {
                    String n = k.substring("agentGamesPlayed_".length());
                    defs.removeObjectForKey(k);
                    defs.removeObjectForKey("agentGamesWon_" + n);
                    defs.removeObjectForKey("agentNewStatsGamesRecorded_" + n);
                    defs.removeObjectForKey("agentRoundsTotal_" + n);
                    defs.removeObjectForKey("agentPlacementTotal_" + n);
                }
            }
            // Rebuilding from the defaults finds no keys left for the cleared grouping, so the
            // table shows no rows.
            setupData();
            rankingsTableView.reloadData();
        }
    }

    String nice(float f) {
        // Whole values print without a decimal and others are rounded to one place: 3.0 gives 3,
        // and 3.46 gives 34.6, which rounds to 35 and becomes 3.5.
        int n = Math.round(f);
        if (n == f) {
            return "" + n;
        } else {
            return "" + (Math.round(10 * f) / 10f);
        }
    }

    public int numberOfRowsInTableView(NSTableView aTableView) {
        return numberRows;
    }

    public Object tableViewObjectValueForLocation(NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) {
        // Looks up the cell in the row's dictionary by column identifier, so the displayed order
        // is whatever order reorder left in rows.
        return ((NSDictionary) rows.get(rowIndex)).objectForKey(aTableColumn.identifier());
    }

    /**
     * Left empty, and paired with controlTextShouldBeginEditing returning false, so the table
     * cannot be edited.
     */
    public void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex) {
    }

    public boolean controlTextShouldBeginEditing(NSControl control, NSText fieldEditor) {
        return false;
    }

    public NSRect windowWillUseStandardFrame(NSWindow sender, NSRect defaultFrame) {
        NSRect frame = rankingsWindow.frame();
        // Width is fixed at 573 and height grows with the rows: 10 rows of height 17 give 170 +
        // 165 = 335.
        return new NSRect(frame.x(), frame.y(), 573, (rankingsTableView.rowHeight() * numberRows) + 165);
    }

    public boolean windowShouldClose(NSWindow sender) {
        // Unregisters the window from LuxController before letting it close.
        LuxController.shared().killMe(sender);
        return true;
    }
}
