package se.pelrabex.extensions.store;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * The program's one store: the open repository and the language the program works in. Opening or
 * closing a repository fires "connection".
 */
public class MTStore {

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private MTLocalRepositoryConnection connection;
    private MTRepository repository;
    private MTLanguage currentLanguage;

    /**
     * Opens the given repository in its default language, or closes the open one when null.
     */
    public void setDataSourceConnection(MTLocalRepositoryConnection newConnection) throws MTAccessException {
        MTLocalRepositoryConnection old;
        synchronized (this) {
            old = connection;
            MTRepository newRepository = newConnection == null ? null : newConnection.getRepository();
            MTLanguage language = null;
            if (newRepository != null) {
                for (MTLanguage lang : newRepository.getLanguages()) {
                    if (lang.isDefaultLanguage()) {
                        language = lang;
                    }
                }
            }
            connection = newConnection;
            repository = newRepository;
            currentLanguage = language;
        }
        changes.firePropertyChange("connection", old, newConnection);
    }

    public synchronized MTLocalRepositoryConnection getConnection() {
        return connection;
    }

    public synchronized MTRepository getCurrentRepository() {
        return repository;
    }

    /**
     * A new list of the open repository's languages, ordered by ID.
     */
    public List<MTLanguage> getCurrentLanguages() {
        try {
            return getCurrentRepository().getLanguages();
        } catch (MTAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    public synchronized void setCurrentLanguage(MTLanguage language) {
        currentLanguage = language;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }
}
