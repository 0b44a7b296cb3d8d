package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * A service that lets the user run SQL statements on a repository's database.
 */
public interface SQLEditor {

    void show(JFrame parent, boolean modal, LocalDataSource dataSource);
}
