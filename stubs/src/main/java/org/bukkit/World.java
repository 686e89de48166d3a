// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit;

import java.io.File;

public interface World {

    String getName();

    File getWorldFolder();

    void save();

    void setAutoSave(boolean value);
}
