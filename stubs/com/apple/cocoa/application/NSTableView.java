// Stand-in for Cocoa's NSTableView, over Swing: a read-only JTable in a JScrollPane whose rows come from the data source and whose cells the delegate may colour, all called by method name; a click on a column header selects that column and sends the action.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.event.*;
import java.util.Vector;
import javax.swing.*;
import javax.swing.table.*;

public class NSTableView extends NSControl {
    private final Vector columns = new Vector();
    private volatile int selectedColumn = -1;
    private volatile Object dataSource, delegate;
    private final JTable table;

    public NSTableView() { this(new NSRect()); }
    public NSTableView(NSRect frame) {
        super(frame, new JScrollPane());
        table = new JTable(new AbstractTableModel() {
            public int getRowCount() {
                Object n = ask(dataSource, "numberOfRowsInTableView");
                return n instanceof Number ? ((Number) n).intValue() : 0;
            }
            public int getColumnCount() { return columns.size(); }
            public Object getValueAt(int row, int column) {
                Object v = ask(dataSource, "tableViewObjectValueForLocation", columns.get(column), row);
                return v == null || v == NSApplication.MISSING ? "" : v;
            }
        });
        table.setAutoCreateColumnsFromModel(false);
        table.setRowHeight(19); // Cocoa's 17 and the 2 between rows
        // Rows can't be selected here, unlike Cocoa's NSTableView, where a click selects a row by
        // default.
        table.setRowSelectionAllowed(false);
        table.setFocusable(false);
        table.setTableHeader(new JTableHeader(table.getColumnModel()) {
            public Dimension getPreferredSize() { return new Dimension(super.getPreferredSize().width, 17); }
        });
        // Columns can't be dragged into a new order here, whereas Cocoa's NSTableView allows
        // column reordering by default.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int c = table.getTableHeader().columnAtPoint(e.getPoint());
                if (c < 0) return;
                selectedColumn = c;
                sendAction();
            }
        });
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int column) {
                setForeground(null);
                setBackground(null);
                super.getTableCellRendererComponent(t, v, sel, focus, row, column);
                NSTextFieldCell cell = new NSTextFieldCell();
                cell.setStringValue(getText());
                ask(delegate, "tableViewWillDisplayCell", cell, columns.get(column), row);
                if (cell.textColor != null) setForeground(cell.textColor.awtColor());
                if (cell.drawsBackground && cell.background != null) setBackground(cell.background.awtColor());
                setText(cell.stringValue());
                return this;
            }
        });
        JScrollPane scroll = (JScrollPane) control;
        scroll.setBorder(BorderFactory.createEmptyBorder()); // not null: JTable would put its own border back
        scroll.setViewportView(table);
    }

    // Event thread: asks the data source or delegate, with this table first; a failure counts as no answer.
    private Object ask(Object o, String method, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = this;
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            return NSApplication.call(o, method, all);
        } catch (RuntimeException e) {
            System.out.println("Lux -> table " + method + ": " + e);
            return null;
        }
    }

    public void addTableColumn(NSTableColumn column) {
        column.table = this;
        columns.add(column);
        update();
    }
    public NSArray tableColumns() { return new NSArray(columns.toArray()); }
    public int columnWithIdentifier(Object identifier) {
        for (int i = 0; i < columns.size(); i++)
            if (identifier != null && identifier.equals(((NSTableColumn) columns.get(i)).identifier())) return i;
        return -1;
    }
    /**
     * The extend flag is ignored, so only one column is ever selected; in Cocoa, passing true adds
     * the column to the current selection.
     */
    public void selectColumn(int column, boolean extend) { selectedColumn = column; }
    public int selectedColumn() { return selectedColumn; }
    public float rowHeight() { return 17; }
    public void setDataSource(Object source) { dataSource = source; reloadData(); }
    public void setDelegate(Object delegate) { this.delegate = delegate; reloadData(); }
    public void reloadData() { NSApplication.edt(((AbstractTableModel) table.getModel())::fireTableDataChanged); }

    // Event thread: the Swing columns follow the NSTableColumns (titles, widths).
    void sync() {
        super.sync();
        TableColumnModel m = table.getColumnModel();
        while (m.getColumnCount() > 0) m.removeColumn(m.getColumn(0));
        Object[] all = columns.toArray();
        for (int i = 0; i < all.length; i++) {
            TableColumn c = new TableColumn(i, Math.round(((NSTableColumn) all[i]).width));
            c.setHeaderValue(((NSTableColumn) all[i]).headerCell().stringValue());
            m.addColumn(c);
        }
        table.getTableHeader().repaint();
    }
}
