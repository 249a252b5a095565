/*
 * Base model for one row of a list. It holds a title, an integer id, header and selectable flags,
 * and an optional stable id, depth, badge count, trailing icon and image resource. Constructors
 * set fields through the setters, and the header-only constructor leaves id at 0 and selectable
 * true. Subclasses may override open to act on the row.
 */
package app.list;

import android.content.Context;

public abstract class ListItem {
    private int id;
    private String title;
    private boolean header = false;
    private boolean selectable = true;
    /**
     * -1 marks stableId, badgeCount, trailingIcon and imageRes as unset; the adapter hides the
     * icon when imageRes is -1.
     */
    private long stableId = -1L;
    private int depth = 0;
    private int badgeCount = -1;
    private int trailingIcon = -1;
    private int imageRes = -1;

    public ListItem(final String title, final int id, final boolean selectable) {
        // The title starts as the empty string, then setTitle stores the argument as given, null
        // included.
        this.title = "";
        setTitle(title);
        setId(id);
        setSelectable(selectable);
    }

    public ListItem(final String title, final int id, final boolean selectable,
                    final long stableId, final int depth, final int imageRes) {
        this.title = "";
        setTitle(title);
        setId(id);
        setSelectable(selectable);
        setStableId(stableId);
        setDepth(depth);
        this.imageRes = imageRes;
    }

    public ListItem(final boolean header) {
        this.title = "";
        setHeader(header);
    }

    /**
     * Ignores the context and returns the stored count, which is -1 if never set.
     */
    public int getBadgeCount(final Context context) {
        return badgeCount;
    }

    public int getImageRes() {
        return this.imageRes;
    }

    public int getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }

    public long getStableId() {
        return stableId;
    }

    public int getTrailingIcon(final Context context) {
        return trailingIcon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Simply the inverse of isSelectable; there is no separate disabled flag.
     */
    public boolean isDisabled() {
        return !isSelectable();
    }

    /** Opens the item; plain rows do nothing. */
    public void open(final Context context) {
    }

    public void setBadgeCount(final int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setHeader(final boolean header) {
        this.header = header;
    }

    public void setDepth(final int depth) {
        this.depth = depth;
    }

    public void setStableId(final long stableId) {
        this.stableId = stableId;
    }

    public void setTrailingIcon(final int trailingIcon) {
        this.trailingIcon = trailingIcon;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
