/*
 * Builds one Swing Action for each ActionID and keeps them in an EnumMap that views query through
 * getAction. Each action looks up manager.getCurrentView() only when it fires, so the same
 * instances serve whichever repository view is current. Every action gets its localized label as
 * both name and tooltip and an optional icon, and starts disabled; the views enable them.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryActions {
  
  /**
   * Keys of the action map; the constructor stores an action for every constant.
   */
  public enum ActionID {
    NEW_REPOSITORY,
    NEW_FOLDER,
    OPEN_REPOSITORY,
    CONVERT_TO_TEMPLATE,
    CONVERT_TO_REPOSITORY,
    RENAME_REPOSITORY,
    RENAME_FOLDER,
    REMOVE_REPOSITORIES,
    REMOVE_FOLDER,    
    TOGGLE_FOLDERS,
    REFRESH,
    WORKSPACES,
    BACKUP_REPOSITORIES,
    RESTORE_REPOSITORIES,
    RESTORE_DEMO_REPOSITORY,
    DOWNGRADE_LOCAL_50_REPOSITORIES
  }

  /**
   * Loaded once when the class initializes and shared by all instances.
   */
  private static final ResourceBundle langBundle =
          Babel.getInstance().getLanguageBundle();

  /**
   * Filled once in the constructor with an action for each of the 16 ids, so getAction never
   * returns null for a valid id.
   */
  private Map<ActionID, Action> map =
      new EnumMap<ActionID, Action>(ActionID.class);

  public RepositoryActions(final RepositoryManager manager) {

    // Each action follows one pattern: an anonymous AbstractAction that delegates to the current
    // view, labelled by setActionProperties, then stored under its id. The local variable is
    // reused for each in turn.
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().createRepository();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.new"),
        "plus.png", false);
    map.put(ActionID.NEW_REPOSITORY, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().createFolder();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.newFolder"),
        "folder_add.png", false);
    map.put(ActionID.NEW_FOLDER, action);


    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().openRepository();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.open"),
        "magnifying_glass.png",false);
    map.put(ActionID.OPEN_REPOSITORY, action);


    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().renameRepository();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.rename"),
        "pencil.png",false);
    map.put(ActionID.RENAME_REPOSITORY, action);

    // Both conversion actions call setTemplate, with true for CONVERT_TO_TEMPLATE and false for
    // CONVERT_TO_REPOSITORY, and they share one icon.
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().setTemplate(true);
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.convertRepository"),
        "objects_exchange.png",false);
    map.put(ActionID.CONVERT_TO_TEMPLATE, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().setTemplate(false);
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.convertTemplate"),
        "objects_exchange.png",false);
    map.put(ActionID.CONVERT_TO_REPOSITORY, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().renameFolder();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.renameFolder"),
        "folder_edit.png",false);
    map.put(ActionID.RENAME_FOLDER, action);


    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().removeRepositories();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.remove"),
        "delete.png",false);
    map.put(ActionID.REMOVE_REPOSITORIES, action);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().removeFolder();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.removeFolder"),
        "folder_delete.png",false);
    map.put(ActionID.REMOVE_FOLDER, action);


    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {

        // Refresh depends on the current view's subview: "dashboard" reloads the dashboard, and
        // any other value reloads the view.
        if ("dashboard".equals(manager.getCurrentView().getCurrentView())) {
          manager.getCurrentView().reloadDashboard();
        } else {
          manager.getCurrentView().reload();
        }
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.refreshView"),
        "refresh.png",false);
    map.put(ActionID.REFRESH, action);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().editWorkspaces();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"),
        "clock.png",false);
    map.put(ActionID.WORKSPACES, action);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().backupRepositories();
      }
    };
    // A null icon leaves SMALL_ICON unset, so backup, restore, restore-demo and downgrade have no
    // icon.
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.backup"),
        null, false);
    map.put(ActionID.BACKUP_REPOSITORIES, action);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().restoreRepositories();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.restore"),
        null, false);
    map.put(ActionID.RESTORE_REPOSITORIES, action);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        manager.getCurrentView().restoreDemoRepository();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"),
        null, false);
    map.put(ActionID.RESTORE_DEMO_REPOSITORY, action);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        // Only forwards to the view; the toggle's SELECTED_KEY is kept in step by the local view.
        manager.getCurrentView().toggleFolderView();
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.viewer.menu.switchLocalView"),
        "folders.png", false);
    map.put(ActionID.TOGGLE_FOLDERS, action);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        // The confirmation dialog is parented to the current view. Only YES runs the downgrade; NO
        // or closing the dialog does nothing.
        int response = JOptionPane.showConfirmDialog(manager.getCurrentView(), 
            langBundle.getString("galvovan.repository.update.createdWithNewerVersion"),
            langBundle.getString("galvovan.repository.update.downgrade"), JOptionPane.YES_NO_OPTION); 
        
        if (response == JOptionPane.YES_OPTION) {
          // The first getInstance call scans the repository folders. The downgrade then runs in
          // the calling thread, before the refresh.
          Downgrader downgrader = Downgrader.getInstance();
          downgrader.downgradeAll50Repositories();
          // Calls the REFRESH action's handler directly, and that handler ignores its event, so
          // null is passed. This bypasses the action's enabled state.
          map.get(ActionID.REFRESH).actionPerformed(null);
        }
      }
    };
    setActionProperties(action,
        langBundle.getString("galvovan.repository.update.downgrade"),
        null, false);
    map.put(ActionID.DOWNGRADE_LOCAL_50_REPOSITORIES, action);
  }

  /**
   * Returns the shared instance, so enabling it in one place changes every button and menu item
   * built from it.
   */
  public Action getAction(ActionID id) {
    return map.get(id);
  }

  private void setActionProperties(
    Action action,
    String title,
    String icon,
    boolean enabled) {

    action.putValue(AbstractAction.NAME, title);
    action.putValue(AbstractAction.SHORT_DESCRIPTION, title);
    if (icon != null) {
      try {
        // Icons are loaded through the "icon:" URL scheme with the t24/ prefix, so plus.png gives
        // icon:t24/plus.png. new URL throws MalformedURLException when no handler for that scheme
        // is installed, and the action then simply has no icon.
        action.putValue(AbstractAction.SMALL_ICON,
          new HiDpiIcon(new URL("icon:t24/" + icon)));
      } catch (MalformedURLException e)  {
        // should never happen
      }
    }

    action.setEnabled(enabled);
  }
}
