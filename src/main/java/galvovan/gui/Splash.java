package galvovan.gui;

/**
 * A splash shown while the program starts, with its progress in percent.
 */
public interface Splash {

    void show();

    void progress(int percent);

    void hide();
}
