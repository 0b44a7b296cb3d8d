package galvovan.gui.objectinfo;

/**
 * An entry in the InfoPanel corresponding to one type of tab contained within the
 * info panel each instance of this is either visible or hidden and has an order
 * represented as an integer from 0 and upwards with 0 being first
 *
 */
public class OrderedObjectTabType {
    
    /**
     * The available tab types within the info panel
     */
    public enum TabType {

        /**
         * Each constant carries the resource-bundle key for its tab label. Renaming a constant
         * does not change the key, but changing the string does.
         */
        Title("InfoPanel.title"), Documents("InfoPanel.documents"),
        Relationships("InfoPanel.relations"), Participates("InfoPanel.usedIn"),
        Permissions("InfoPanel.permissions"), Properties("InfoPanel.properties"),
        Revision("InfoPanel.revision"), ResponsibleFor("InfoPanel.responsibleFor"),
        Descriptions("InfoPanel.descriptions"), Lists("InfoPanel.customRelations");
        private String name;

        /**
         * Constructor
         *
         * @param name The name of this tab type
         */
        TabType(String name) {
            this.name = name;
        }

        /**
         * Returns the resource-bundle key for this type of tab
         *
         * @return The resource-bundle key for this type of tab
         */
        public String getResourceBundleKey() {
            return name;
        }
    }
    /**
     * Visibility and order are independent, so a hidden tab still keeps its position.
     */
    private boolean visible;
    /**
     * Nothing here checks that orders are unique or non-negative; callers must keep them
     * consistent.
     */
    private int order;
    private TabType type;

    /**
     * Constructor
     *
     * @param type The type of tab
     * @param visible Is this tab visible
     * @param order The order of this tab (0 being first)
     */
    public OrderedObjectTabType(TabType type, boolean visible, int order) {
        this.visible = visible;
        this.order = order;
        this.type = type;
    }

    /**
     * Returns the order of this tab with 0 being first
     *
     * @return The order of this tab
     */
    public int getOrder() {
        return order;
    }

    /**
     * Returns the type of tab 
     *
     * @return The type of tab this is
     */
    public TabType getType() {
        return type;
    }

    /**
     * Returns if this tab is visible
     *
     * @return <code>true</code> if this tab is visible, <code>false</code> otherwise
     */
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Sets the order of this tab
     * @param order The order of the tab starting with 0
     */
    public void setOrder(int order){
        // Changing one tab's order does not shift the other tabs; the caller has to renumber them.
        this.order=order;
    }
    
    /**
     * Sets the type of this tab
     * @param type The type of this tab
     */
    public void setType(TabType type){
        this.type=type;
    }
    
    /**
     * Sets the visibility of this tab
     * @param visible <code>true</code> if the tab should be visible <code>false</code> otherwise
     */
    public void setVisible(boolean visible){
        this.visible=visible;
    }
}
