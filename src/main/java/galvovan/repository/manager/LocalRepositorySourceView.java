/*
 * Local-store repository view that keeps the shared actions' enabled state in step with the
 * selection, the current view and whether folders are shown. Changes to its own "selection"
 * property and to the model's "showFolders" both lead to updateActions, which acts only while the
 * view is active; dispose removes both listeners. activate clears the store's data source
 * connection on a worker thread. When that finishes, it activates the base view, enables the
 * actions this view always offers and refreshes the selection-dependent ones. Templates are off
 * here and no extra views are created.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.mt.ui.UIToolBar;

public class LocalRepositorySourceView extends RepositorySourceView {
  private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  /**
   * Both listeners are kept in fields so that dispose can remove the exact instances that were
   * added.
   */
  private final PropertyChangeListener selectionListener;
  private final PropertyChangeListener foldersListener;

  public LocalRepositorySourceView(LocalRepositorySourceModel model,
          RepositoryActions actions) {

    super(model, actions);

    addPropertyChangeListener("selection",
        selectionListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            updateActions((Selection) evt.getNewValue());
          }
        });

    // Toggling folder display changes which actions apply even when the selection stays the same,
    // so the current selection is evaluated again.
    model.addPropertyChangeListener("showFolders",
        foldersListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            updateActions(getSelection());
          }
        });

  }

  @Override
  boolean isTemplatesEnabled() {
    return false;
  }

  @Override
  boolean canCreateTemplate() {
    return false;
  }

  @Override
  public LocalRepositorySourceModel getModel() {
    return (LocalRepositorySourceModel) super.getModel();
  }

  @Override
  String getTitle() {
    return langBundle.getString("galvovan.repository.viewer.localTab");
  }

  @Override
  void activate() {
    // doInBackground runs off the event thread, so clearing the connection does not block the UI;
    // done then runs on the event thread.
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        if (getModel().getStore().getConnection() != null) {
          getModel().getStore().setDataSourceConnection(null);
        }
        return null;
      }

      @Override
      protected void done() {
        // get() rethrows any background failure, which is wrapped and thrown. The finally block
        // still activates the view and enables its actions first.
        try {
          get();
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        } finally {
          LocalRepositorySourceView.super.activate();
          // These six actions are enabled whatever the selection. The selection-dependent ones are
          // set by updateActions below, which runs only after super.activate.
          getActions().getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES).setEnabled(true);
          getActions().getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES).setEnabled(true);
          getActions().getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY).setEnabled(true);
          getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS).setEnabled(true);
          getActions().getAction(RepositoryActions.ActionID.REFRESH).setEnabled(true);
          getActions().getAction(RepositoryActions.ActionID.DOWNGRADE_LOCAL_50_REPOSITORIES).setEnabled(true);
          
          updateActions(getSelection());
          createOnActivate();
          openOnActivate();
        }
      }
    }.execute();
  }

  /**
   * Removes the listeners added in the constructor, so neither the view nor the model calls
   * updateActions after disposal.
   */
  @Override
  void dispose() {
    super.dispose();
    removePropertyChangeListener("selection", selectionListener);
    getModel().removePropertyChangeListener(
        "showFolders", foldersListener);
  }

  /**
   * Switching views changes the "tree" test in updateActions, so enablement must be recomputed.
   */
  @Override
  void setCurrentView(String view) {
    super.setCurrentView(view);
    updateActions(getSelection());
  }

  @Override
  Map<JComponent, String> createViews() {
    return new HashMap<>();
  }

  /**
   * Items follow the current selection. Nothing selected gives new repository, plus new folder
   * when folders are shown. One folder gives new repository and new, rename and remove folder. One
   * repository gives open, rename and remove, then workspaces after a separator. Several
   * repositories give remove only.
   */
  @Override
  JPopupMenu getPopupMenu(Selection selection) {
    JPopupMenu menu = new JPopupMenu();

    if (getSelection().isEmpty()) {
      menu.add(getActions().getAction(
          RepositoryActions.ActionID.NEW_REPOSITORY));
      if (getModel().isShowFolders()) {
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.NEW_FOLDER));
      }
    } else {

      if (getSelection().isSingleFolder()) {
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.NEW_REPOSITORY));
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.NEW_FOLDER));
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.RENAME_FOLDER));
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.REMOVE_FOLDER));
      } else if (getSelection().isSingleRepository()) {
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.OPEN_REPOSITORY));
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.RENAME_REPOSITORY));
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        menu.addSeparator();
        menu.add(getActions().getAction(RepositoryActions.ActionID.WORKSPACES));
      } else if (getSelection().isRepositories()) {
        menu.add(getActions().getAction(
            RepositoryActions.ActionID.REMOVE_REPOSITORIES));
      }
    }

    return menu;
  }

  @Override
  void backupRepositories() {
    BackupDialog.showBackupDialog(getParentFrame(), getModel().getAllRepositories());
  }

  @Override
  void restoreDemoRepository() {
    getModel().restoreDemoRepository();
  }

  @Override
  void restoreRepositories() {
    // The names of the root repositories go to the restore dialog together with the source
    // directory's absolute path.
    List<String> existing = new ArrayList<>();
    for (MTLocalRepositoryConnection rep : getModel().getRootRepositories()) {
      existing.add(rep.getName());
    }
    RestoreDialog.showRestoreDialog(getParentFrame(), getModel(),
        getModel().getSourceDirectory().getAbsolutePath(),
        existing);
  }

  @Override
  UIToolBar createToolBar() {
    UIToolBar bar = super.createToolBar();
    bar.setFloatable(false);

    bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
    bar.addLeft(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
    bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
    bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));

    // The folder buttons and the toggle appear only when the model enables folders. The toggle's
    // selected state is seeded from isShowFolders, and updateActions keeps it current.
    if (getModel().isFoldersEnabled()) {
      bar.addSeparatorLeft();
      bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
      bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
      bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));

      Action toggleFoldersAction =
          getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS);
      bar.addLeft(new JToggleButton(toggleFoldersAction));
      toggleFoldersAction.putValue(Action.SELECTED_KEY,
              getModel().isShowFolders() ? true : null);
    }

    bar.addSeparatorLeft();
    bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REFRESH));

    return bar;
  }

  @Override
  void debugSQL() {
    // Does nothing unless exactly one repository is selected. It assumes the window ancestor is a
    // JFrame and the data source a LocalDataSource; otherwise the casts throw.
    if (getSelection().isSingleRepository()) {
      SQLEditor editor = ExtensionFramework.getService(SQLEditor.class);
      JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
      LocalDataSource dataSource = (LocalDataSource)
              getSelection().getRepositories().get(0).getRepository().getDataSource();
      editor.show(parent, true, dataSource);
    }
  }

  /**
   * Does nothing while inactive. Example: tree view, folders shown, one repository selected. Open,
   * rename, remove and workspaces are enabled. New repository, new folder, and folder rename and
   * remove are disabled, because they need an empty selection or a single folder.
   */
  private void updateActions(Selection selection) {
    if(isActive()) {
      // Any view other than "tree" disables every action set in this method.
      boolean isRepoView = "tree".equals(getCurrentView());

      // With folders hidden, new repository is allowed for any selection; with folders shown, it
      // needs a single folder or an empty selection.
      getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY).setEnabled(
          isRepoView &&
          (!getModel().isShowFolders() ||
         selection.isSingleFolder() ||
         selection.isEmpty()
          )
      );
      
      getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY).setEnabled(
          isRepoView && selection.isSingleRepository());
        getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY).setEnabled(
            isRepoView && selection.isSingleRepository());
        getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES).setEnabled(isRepoView && selection.isRepositories());
        getActions().getAction(RepositoryActions.ActionID.WORKSPACES).setEnabled(isRepoView && selection.isSingleRepository());

    getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER)
        .setEnabled(isRepoView &&
                       getModel().isShowFolders() &&
                       (selection.isSingleFolder() || selection.isEmpty()));
    
    // Short-circuiting means getFolders().get(0) is read only when exactly one folder is selected.
    // The root folder can be neither renamed nor removed.
    boolean isNonRootFolder = (selection.isSingleFolder() && 
                               !selection.getFolders().get(0).getFolder().isRoot());
    
    getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER).
        setEnabled(isRepoView && isNonRootFolder);
    getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER).
        setEnabled(isRepoView && isNonRootFolder);

    getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS).
        putValue(Action.SELECTED_KEY, getModel().isShowFolders() ? true : null);
    }
  }
}
