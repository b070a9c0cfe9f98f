// Stand-in for the Bukkit API: something that can be op.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
