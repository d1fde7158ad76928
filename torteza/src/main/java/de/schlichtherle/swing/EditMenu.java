/*
 * Builds an Edit menu whose cut, copy and paste items pass their events to Swing's
 * DefaultEditorKit text actions. Each nested action is a ResourceBundleAction looked up under the
 * EditMenu class name with its own key, and each adds a Ctrl-key accelerator.
 */
package de.schlichtherle.swing;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

/**
 * A menu with hard wired actions for cut, copy and paste.
 */
public class EditMenu extends JMenu {

    /**
     * All nested actions use this one name, so they share a lookup base and differ only by key.
     */
    private static final String CLASS_NAME = EditMenu.class.getName();

    public EditMenu() {
        // The menu takes its label and other properties from this action, and items appear in the
        // order they are added.
        super(new EditMenuAction());
        add(new CutAction());
        add(new CopyAction());
        add(new PasteAction());
    }

    public static class EditMenuAction extends ResourceBundleAction {

        public EditMenuAction() {
            // Passes the EditMenu class name, its class loader and the key "editMenu" to the
            // superclass.
            super(CLASS_NAME,
                  EditMenu.class.getClassLoader(), "editMenu");
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        }

        /**
         * Does nothing, since the menu uses this action only for its properties.
         */
        public void actionPerformed(ActionEvent ev) {
        }
    }

    public static class PasteAction extends ResourceBundleAction {

        /**
         * One static editor-kit action is shared by all instances, because it finds its target
         * text component from each event when it runs.
         */
        private static final Action action
                = new DefaultEditorKit.PasteAction();

        public PasteAction() {
            super(CLASS_NAME,
                  EditMenu.class.getClassLoader(), "paste");
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent ev) {
            // DefaultEditorKit pastes into the event's text component, or else the focused one.
            action.actionPerformed(ev);
        }
    }

    public static class CopyAction extends ResourceBundleAction {

        private static final Action action
                = new DefaultEditorKit.CopyAction();

        public CopyAction() {
            super(CLASS_NAME,
                  EditMenu.class.getClassLoader(), "copy");
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent ev) {
            action.actionPerformed(ev);
        }
    }

    public static class CutAction extends ResourceBundleAction {

        private static final Action action
                = new DefaultEditorKit.CutAction();

        public CutAction() {
            super(CLASS_NAME,
                  EditMenu.class.getClassLoader(), "cut");
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent ev) {
            action.actionPerformed(ev);
        }
    }
}
