// Stand-in for the Bukkit API, written for this plug-in: only the type it uses.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {

    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
