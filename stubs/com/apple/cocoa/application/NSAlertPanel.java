// Stand-in for Cocoa's NSAlertPanel, over Swing: alerts are JOptionPane dialogs, modal for runAlert, or attached to a document window for the alert sheet, which calls back its modal delegate once answered.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.event.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import javax.swing.*;

public class NSAlertPanel {
    public static final int DefaultReturn = 1;
    public static final int AlternateReturn = 0;
    public static final int OtherReturn = -1;

    public static int runAlert(String title, String message, String defaultButton, String alternateButton, String otherButton) {
        NSWindow key = NSApplication.sharedApplication().keyWindow();
        if (SwingUtilities.isEventDispatchThread())
            return show(title, message, defaultButton, alternateButton, otherButton, key, null);
        // the one place a thread waits for the event thread: the caller needs the answer
        CompletableFuture<Integer> answer = new CompletableFuture<Integer>();
        SwingUtilities.invokeLater(() -> {
            try {
                answer.complete(show(title, message, defaultButton, alternateButton, otherButton, key, null));
            } catch (RuntimeException e) {
                answer.completeExceptionally(e);
            }
        });
        return answer.join();
    }

    public static void beginInformationalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector, NSSelector didDismissSelector, Object contextInfo, String message) {
        NSWindow sheet = new NSWindow(new NSRect(), 0, 0, false);
        SwingUtilities.invokeLater(() -> show(title, message, defaultButton, alternateButton, otherButton, docWindow, code -> {
            Object[] args = {sheet, Integer.valueOf(code), contextInfo};
            if (didEndSelector != null && didEndSelector.implementedByObject(modalDelegate)) didEndSelector.invoke(modalDelegate, args);
            if (didDismissSelector != null && didDismissSelector.implementedByObject(modalDelegate)) didDismissSelector.invoke(modalDelegate, args);
        }));
    }

    // Event thread: shows the alert over the window; with no callback it is modal and returns the answer, else it returns at once
    // and hands the answer to done. The buttons run other, alternate, default from left to right, as in Cocoa.
    private static int show(String title, String message, String def, String alt, String other, NSWindow over, IntConsumer done) {
        String[] labels = {other, alt, def == null ? "OK" : def};
        int[] codes = {OtherReturn, AlternateReturn, DefaultReturn};
        java.util.List<String> buttons = new java.util.ArrayList<String>();
        for (String l : labels) if (l != null) buttons.add(l);
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setSize(360, Short.MAX_VALUE);
        text.setPreferredSize(new Dimension(360, text.getPreferredSize().height));
        JOptionPane pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttons.toArray(), labels[2]);
        Window owner = over == null || !over.isVisible() ? null : over.win;
        JDialog d = new JDialog(owner, title, done == null ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        d.setContentPane(pane);
        d.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) { pane.selectInitialValue(); }
        });
        int[] answer = {DefaultReturn};
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            for (int i = 0; i < labels.length; i++)
                if (labels[i] != null && labels[i] == e.getNewValue()) {
                    answer[0] = codes[i];
                    d.dispose();
                    if (done != null) done.accept(codes[i]);
                    return;
                }
        });
        d.pack();
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
        return answer[0];
    }
}
