package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mission hint table read from /bin/renwu.bin.
 */
public final class RoleInfo {
    String hint;
    RoleInfo[] missions;

    public RoleInfo() {
    }

    /**
     * Reads exactly 29 records in file order. Each record is two bytes and a UTF string that are
     * skipped, then the hint. A short file stops at the failing record, leaves later entries null,
     * and the exception is only logged.
     */
    public final void loadMissions() {
        if (this.missions == null) {
            this.missions = new RoleInfo[29];
        }

        InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/renwu.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);

        try {
            for (int i = 0; i < this.missions.length; ++i) {
                this.missions[i] = new RoleInfo();
                stream.readByte();
                stream.readByte();
                stream.readUTF();
                this.missions[i].hint = stream.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
