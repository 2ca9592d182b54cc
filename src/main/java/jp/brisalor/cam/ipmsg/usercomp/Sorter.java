/*
 * Base for user orderings: subclasses implement compare for two User objects and carry a name and
 * an order flag.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import jp.brisalor.cam.ipmsg.User;

public abstract class Sorter {

    protected String name;

    // 1: 昇順, -1: 降順
    protected int isAsc = 1;

    public abstract int compare(final User u1, final User u2);


    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getIsAsc() {
        return isAsc;
    }

    /**
     * Per the field's comment, pass 1 for ascending or -1 for descending.
     */
    public void setIsAsc(final int type) {
        this.isAsc = type;
    }
}
