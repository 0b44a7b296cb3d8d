/*
 * Collects the fields for a new or edited language in a form and reports which button closed it.
 * The constructor fills the locale box with every available Locale and the copy-from box with the
 * given languages. showDialog or showDialogForEditing then sets the title, shows the form and
 * returns option, which close sets from the buttons. Callers read the entered values through the
 * getters after the show method returns; OK closes the form only when the trimmed name is
 * non-empty.
 */
package galvovan.language;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for a language's name, locale, hyphenation dictionary and, for a new language, the
 * language whose entries it starts with.
 */
public class CreateLanguageDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JTextField nameField = new JTextField(20);
    private final JComboBox<Locale> localeBox = new JComboBox<>();
    private final JCheckBox hyphenateBox = new JCheckBox();
    private final JTextField dictionaryField = new JTextField(20);
    private final JLabel copyFromLabel = new JLabel();
    private final JComboBox<MTLanguage> copyFromBox = new JComboBox<>();
    /**
     * Stays CANCEL_OPTION unless OK closes the dialog, so closing by the window's close button
     * also reports cancel.
     */
    private int option = JOptionPane.CANCEL_OPTION;

    public CreateLanguageDialog(Dialog parent, boolean modal, List<MTLanguage> languages) {
        super(parent, modal);
        Locale[] locales = Locale.getAvailableLocales();
        // Sorted by language tag so the list has a fixed order, for example "de" before "de-AT"
        // before "en".
        Arrays.sort(locales, Comparator.comparing(Locale::toLanguageTag));
        localeBox.setModel(new DefaultComboBoxModel<>(locales));
        // Preselects the JVM's default locale for a new language; showDialogForEditing replaces it
        // with the language's own locale.
        localeBox.setSelectedItem(Locale.getDefault());
        copyFromBox.setModel(new DefaultComboBoxModel<>(languages.toArray(new MTLanguage[0])));
        // The dictionary field is editable only while Hyphenate is ticked. It starts disabled to
        // match the unticked box.
        hyphenateBox.addActionListener(e -> dictionaryField.setEnabled(hyphenateBox.isSelected()));
        dictionaryField.setEnabled(false);
        initComponents();
    }

    public int showDialog() {
        setTitle(langBundle.getString("Create_new_language..."));
        // With a modal dialog, setVisible blocks until close or the close button disposes the
        // window, so the returned option is the choice the user made.
        setVisible(true);
        return option;
    }

    public int showDialogForEditing(MTLanguage language) {
        setTitle(langBundle.getString("Edit_language"));
        nameField.setText(language.getTitle());
        localeBox.setSelectedItem(language.getLocale().getLocale());
        // The box is ticked only when the language has a dictionary. The field's enabled state is
        // then set directly because setSelected fires no action event.
        hyphenateBox.setSelected(language.getHyphenationDictionary() != null);
        dictionaryField.setText(language.getHyphenationDictionary());
        dictionaryField.setEnabled(hyphenateBox.isSelected());
        // Copying entries applies only to a new language, so its label and box are hidden while
        // editing.
        copyFromLabel.setVisible(false);
        copyFromBox.setVisible(false);
        setVisible(true);
        return option;
    }

    public String getLanguageName() {
        // Trimmed, so a name made only of spaces counts as empty and the OK button ignores it.
        return nameField.getText().trim();
    }

    public MTLocale getLanguageLocale() {
        return new MTLocale((Locale) localeBox.getSelectedItem());
    }

    public boolean isHyphenated() {
        return hyphenateBox.isSelected();
    }

    public String getHyphenationDictionary() {
        // Returned even when Hyphenate is unticked; isHyphenated tells whether the value applies.
        return dictionaryField.getText().trim();
    }

    public MTLanguage getCopyFromLanguage() {
        // The first language unless the user picks another, or null when the constructor was given
        // an empty list.
        return (MTLanguage) copyFromBox.getSelectedItem();
    }

    private void close(int chosen) {
        // The choice is recorded before dispose, which ends the blocking setVisible in the show
        // methods.
        option = chosen;
        dispose();
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel nameLabel = new JLabel(langBundle.getString("Name"));
        JLabel localeLabel = new JLabel(langBundle.getString("Locale"));
        JLabel dictionaryLabel = new JLabel(langBundle.getString("Hyphenation_dictionary"));
        hyphenateBox.setText(langBundle.getString("Hyphenate"));
        copyFromLabel.setText(langBundle.getString("Copy_entries_from"));
        JButton okButton = new JButton(langBundle.getString("OK"));
        okButton.addActionListener(e -> {
            // An empty name leaves the dialog open and shows no message.
            if (!getLanguageName().isEmpty()) {
                close(JOptionPane.OK_OPTION);
            }
        });
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
        // Enter in any field presses OK, subject to the same name check.
        getRootPane().setDefaultButton(okButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels and fields form two columns, with the OK and Cancel pair aligned to the trailing
        // edge below them. The vertical group puts each label and its field on a shared baseline
        // row.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(nameLabel).addComponent(localeLabel).addComponent(hyphenateBox)
                                .addComponent(dictionaryLabel).addComponent(copyFromLabel))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(nameField).addComponent(localeBox).addComponent(dictionaryField)
                                .addComponent(copyFromBox)))
                .addGroup(layout.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createBaselineGroup(false, false).addComponent(nameLabel).addComponent(nameField))
                .addGroup(layout.createBaselineGroup(false, false).addComponent(localeLabel).addComponent(localeBox))
                .addComponent(hyphenateBox)
                .addGroup(layout.createBaselineGroup(false, false).addComponent(dictionaryLabel).addComponent(dictionaryField))
                .addGroup(layout.createBaselineGroup(false, false).addComponent(copyFromLabel).addComponent(copyFromBox))
                .addGroup(layout.createBaselineGroup(false, false).addComponent(okButton).addComponent(cancelButton)));
        pack();
    }
}
