/*
 * Renders an MTLanguage table cell as its title followed by its locale in parentheses.
 */
package galvovan.language;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Shows a language as its title and locale.
 */
public class LanguageTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Calling super first keeps the default colours, font and border for selection and focus;
        // only the text is replaced afterwards.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        MTLanguage language = (MTLanguage) value;
        setText(language.getTitle() + " (" + language.getLocale() + ")");
        return this;
    }
}
